/*
 * Runs a live one-to-one question session on the student side. onCreate builds the first
 * whiteboard page, creates the empty stroke-record file and the voice file path, and then starts
 * two threads. One thread reads the microphone and hands 160-sample buffers to the encoder. The
 * other registers with the relay server over UDP and feeds received 20-byte frames to the decoder.
 * Both loops run while the static isAnswer is true, so endAnswer or onDestroy stops them by
 * clearing it. Pages are created on demand through svs, and each page keeps its own tool selection
 * in recordTool, keyed by page number.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.galranex.speex.encode.SpeexEncodeThread;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.AnswerAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.audio.AudioDecode;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.sketchpad.SketchpadView;
import com.veldelor.udp.UDPSendHelper;
import com.veldelor.utils.DateUtil;
import com.veldelor.utils.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一对一答疑：老师接受后由 ConnectService 打开。老师的笔迹画在白板页上并记录到 recordingPath，
 * 双方语音经 UDP 往来并录音；学生或老师结束后进入评价老师
 */
public class AnswerActivity extends Activity {
	public static boolean isAnswer; // 正在答疑
	public static int page; // 当前页
	public static long beginTimeMS; // 笔迹记录按它计时
	public static String recordingPath; // 笔迹记录文件，学习记录里的一条
	public boolean isOtherOut; // 老师结束了答疑
	public UDPSendHelper udpSend;
	// 白板页：老师画到或翻到哪页才建哪页
	public List<SketchpadView> svs = new ArrayList<SketchpadView>() {
		@Override
		public SketchpadView get(int index) {
			while (size() <= index) {
				addPage();
			}
			return super.get(index);
		}
	};

	private static final int[] TOOLS = { android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_delete };
	/**
	 * Indexed by tool list position, so it must stay the same length as TOOLS.
	 */
	private static final int[] STROKE_TYPES = { 6, 9 }; // 直线、橡皮
	private static final int frequency = 8000;
	@ViewInject(R.id.answer_title_tv1)
	private TextView tvTitle;
	@ViewInject(R.id.answer_page_text)
	private TextView tvPage;
	@ViewInject(R.id.add_page_Ll)
	private FrameLayout pageLayout;
	@ViewInject(R.id.answer_tool_lv)
	private ListView toolListView;
	/**
	 * Maps a page number, as a string, to one flag per tool, with true for the selected tool.
	 * addPage seeds [true, false], so a new page starts with the first tool selected.
	 */
	private Map<String, List<Boolean>> recordTool = new HashMap<String, List<Boolean>>();
	private AnswerAdapter toolAdapter;
	private String teacherId;
	private String myId;
	private String speechPath;
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	/**
	 * Set once endAnswer has run, so the back button and the key handler cannot end the session
	 * twice.
	 */
	private boolean isEnd;
	/**
	 * Time of the last back key press. Starting at 0 makes the first press always show the
	 * warning.
	 */
	private long firstTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		UserInfoApplication application = (UserInfoApplication) getApplicationContext();
		teacherId = getIntent().getStringExtra("teacherId");
		myId = application.getsUserId();
		tvTitle.setText(UserInfoApplication.answerTeaHeadName != null ? UserInfoApplication.answerTeaHeadName : "答疑中");

		// page and isDraw are static, so values left over from an earlier session are reset here
		// before the first page is built.
		page = 0;
		SketchpadView.isDraw = false;
		UserInfoApplication.sv = svs.get(0);
		UserInfoApplication.sv.setVisibility(View.VISIBLE);
		toolAdapter = new AnswerAdapter(this, TOOLS, recordTool);
		toolListView.setAdapter(toolAdapter);
		toolListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks only the clicked position as selected on the current page, then switches
				// that page's stroke type to match.
				List<Boolean> tools = recordTool.get(String.valueOf(page));
				for (int i = 0; i < tools.size(); i++) {
					tools.set(i, i == position);
				}
				svs.get(page).setStrokeType(STROKE_TYPES[position]);
				toolAdapter.notifyDataSetChanged();
			}
		});
		showPage();

		// 学习记录按“时间_学科_老师[_老师ID_头像名]”列出
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Atutor/" + application.getUserPhone() + "/";
		beginTimeMS = System.currentTimeMillis();
		String time = DateUtil.getStringDateTime2(beginTimeMS);
		String name = time + "_" + UserInfoApplication.answer_phasesname + "_"
				+ (UserInfoApplication.answerTeaHeadName != null ? UserInfoApplication.answerTeaHeadName : teacherId);
		String head = UserInfoApplication.answerTeaHeadImgUrl;
		// For a head image such as .../upLoadImg/a_b.png, this appends _<teacherId>_a-b.
		// Underscores are replaced so that the name still splits on '_' into the same fields.
		if (head != null && head.contains("upLoadImg/") && head.endsWith(".png")) {
			name += "_" + teacherId + "_" + head.substring(head.lastIndexOf('/') + 1, head.length() - 4).replace("_", "-");
		}
		recordingPath = dir + name + ".mp4";
		// Creates the record file empty before any stroke is appended to it.
		FileUtil.writeFile(recordingPath, "");
		// 自己的声音录到 speech_2_，老师的声音由 AudioDecode 录到 speech_1_
		speechPath = dir + "speech_2_" + time + "_" + UserInfoApplication.answer_phasesname + ".pcm";

		// isAnswer must be true before the threads start, since both loops exit at once when it is
		// false.
		isAnswer = true;
		isOtherOut = false;
		UserInfoApplication.answerActivity = this;
		udpSend = new UDPSendHelper(getString(R.string.tcpIp), 18888);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT));
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(frequency, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
		new Thread(sendSpeech).start();
		new Thread(receiveSpeech).start();
	}

	/** 发送语音：麦克风 -> SpeexEncodeThread -> UDP(22) 给老师 */
	private Runnable sendSpeech = new Runnable() {
		public void run() {
			SpeexEncodeThread encoder = new SpeexEncodeThread(speechPath, myId, Integer.parseInt(teacherId));
			encoder.setRecording(true);
			Thread encodeThread = new Thread(encoder);
			encodeThread.start();
			// 160 samples is one 20 ms frame at 8 kHz, the frame size the Speex codec class works
			// in.
			short[] buffer = new short[160];
			try {
				audioRecord.startRecording();
				while (isAnswer) {
					int size = audioRecord.read(buffer, 0, buffer.length);
					// read returns 0 or a negative error code when nothing was read, so only
					// positive counts are passed on.
					if (size > 0) {
						encoder.putData(buffer, size);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stops the encoder and waits for it to finish before the shared references below are
			// cleared.
			encoder.setRecording(false);
			try {
				encodeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 编码线程发送前要读 answerActivity，它停了才放开
			if (UserInfoApplication.answerActivity == AnswerActivity.this) {
				UserInfoApplication.answerActivity = null;
				UserInfoApplication.sv = null;
			}
		}
	};

	/** 接收语音：UDP -> AudioDecode -> 扬声器 */
	private Runnable receiveSpeech = new Runnable() {
		public void run() {
			audioTrack.play();
			AudioDecode decoder = new AudioDecode(audioTrack);
			decoder.setRecording(true);
			new Thread(decoder).start();
			// 向中转服务器报到，之后老师的语音转到这里
			udpSend.UDPSend(CommandHeader.GetMessageString((byte) 0x52, myId, 0, ""));
			byte[] speech = new byte[20];
			while (isAnswer) {
				byte[] data = udpSend.UDPReceive();
				// A null from UDPReceive ends the loop even while the session is still on.
				if (data == null) {
					break;
				}
				// Only packets that start with 0xFF and hold at least 48 bytes are used. The
				// 20-byte voice frame sits at offset 28, after the header.
				if (data[0] != (byte) 0xFF || data.length < 28 + speech.length) {
					continue;
				}
				System.arraycopy(data, 28, speech, 0, speech.length);
				decoder.putData(speech, speech.length);
			}
			// Lets the decoder thread finish once the receive loop exits.
			decoder.setRecording(false);
		}
	};

	// 学生在当前页上画一笔（按下到抬起），期间到来的老师笔迹排队，画完再画
	private View.OnTouchListener drawListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			SketchpadView sv = (SketchpadView) v;
			// Only down and up are handled, and every event is consumed, so each stroke runs from
			// the down point straight to the up point.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				SketchpadView.isDraw = true;
				sv.m_curTool.touchDown(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				sv.m_curTool.touchUp(event.getX(), event.getY());
				// The finished tool goes on the undo stack and is drawn onto the page's canvas
				// before the view is invalidated.
				sv.m_undoStack.push(sv.m_curTool);
				sv.m_curTool.draw(sv.m_canvas);
				sv.setStrokeType(sv.m_strokeType);
				sv.invalidate();
				// isDraw is cleared before paintbrushDraw is called, so teacher strokes held back
				// during the touch can now be drawn.
				SketchpadView.isDraw = false;
				if (UserInfoApplication.connectService != null) {
					UserInfoApplication.connectService.paintbrushDraw();
				}
			}
			return true;
		}
	};

	private void addPage() {
		SketchpadView sv = (SketchpadView) getLayoutInflater().inflate(R.layout.answer_page, pageLayout, false);
		sv.setStrokeType(STROKE_TYPES[0]);
		sv.setVisibility(View.INVISIBLE);
		sv.setOnTouchListener(drawListener);
		pageLayout.addView(sv);
		// The key is taken before svs.add, so it equals the index of the page being added.
		recordTool.put(String.valueOf(svs.size()), new ArrayList<Boolean>(Arrays.asList(true, false)));
		svs.add(sv);
	}

	/** 老师翻页 */
	public void page(int p) {
		// Hides the current page first; svs.get(p) then creates any pages up to p.
		svs.get(page).setVisibility(View.INVISIBLE);
		page = p;
		UserInfoApplication.sv = svs.get(p);
		UserInfoApplication.sv.setVisibility(View.VISIBLE);
		showPage();
	}

	private void showPage() {
		tvPage.setText("第" + (page + 1) + "页");
		toolAdapter.notifyDataSetChanged();
	}

	/** 结束答疑（学生结束时通知老师），然后评价老师 */
	public void endAnswer() {
		if (isEnd) {
			return;
		}
		isEnd = true;
		isAnswer = false;
		// The teacher is notified only when the student ends the session; if the teacher ended it,
		// isOtherOut is set and nothing is sent back. The send runs off the main thread.
		if (!isOtherOut) {
			new Thread() {
				public void run() {
					if (UserInfoApplication.sendChat != null) {
						UserInfoApplication.sendChat.sendDataWrap(CommandHeader.GetMessageString((byte) 49, myId,
								Long.parseLong(teacherId), ""));
					}
				}
			}.start();
		}
		startActivity(new Intent(this, EvaluationTeacherActivity.class));
		finish();
	}

	@OnClick(R.id.answer_back_btn)
	private void onClick(View view) {
		endAnswer();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// Two presses within 2000 ms end the session. A press at 10000 followed by one at
			// 11500 gives 1500, which ends it; a later second press only restarts the window.
			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次结束答疑", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
			} else {
				endAnswer();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cleared again here in case the activity is destroyed without endAnswer, so the audio
		// loops stop before the recorder and track are released.
		isAnswer = false;
		udpSend.UDPClientStop();
		audioRecord.release();
		audioTrack.release();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
