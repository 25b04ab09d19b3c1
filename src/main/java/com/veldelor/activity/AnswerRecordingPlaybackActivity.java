/*
 * Replays a recorded question session. onCreate picks the record and voice files from either the
 * download folder or the user's own folder, starts one playback thread per voice file, and starts
 * a reader thread for the stroke record. The reader schedules each stroke on playHandler at
 * startTime plus the stroke's recorded offset, so strokes and voice run against the same start
 * time. totalMS, the larger of the last stroke time and the longest voice file, bounds the
 * elapsed-time display.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.sketchpad.SketchpadView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 播放答疑录屏：按记录的时间把笔迹重画到白板上，同时播放该次答疑的语音(speech_1_/speech_2_)。
 * "录屏"是下载到 Atutor/DownLoad/ 的，"摇一摇"是 Atutor/<手机号>/ 下自己的学习记录
 */
public class AnswerRecordingPlaybackActivity extends Activity {
	private static final int DRAW = 1;
	private static final int TIME = 2;
	@ViewInject(R.id.answer_play_dp)
	private SketchpadView sv;
	@ViewInject(R.id.begin_date)
	private TextView tvBeginDate;
	@ViewInject(R.id.end_date)
	private TextView tvEndDate;
	private long startTime;
	private long totalMS;
	/**
	 * Read by the voice threads; onDestroy clears it so they stop writing to tracks that are being
	 * released.
	 */
	private volatile boolean isPlaying = true;
	private List<AudioTrack> tracks = new ArrayList<AudioTrack>();

	@SuppressLint("HandlerLeak")
	private Handler playHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DRAW:
				drawRecord(((String) msg.obj).split("\\[\\]"));
				break;
			case TIME:
				// Elapsed time is capped at totalMS, and the one-second ticks stop once it is
				// reached. For example, 125000 ms shows as 02:05.
				long now = Math.min(SystemClock.uptimeMillis() - startTime, totalMS);
				tvBeginDate.setText(formatTime(now));
				tvEndDate.setText(formatTime(totalMS));
				if (now < totalMS) {
					sendEmptyMessageDelayed(TIME, 1000);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answer_recording_play_page);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		String videoName = getIntent().getStringExtra("videoName");
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Atutor/"
				+ ("录屏".equals(getIntent().getStringExtra("video")) ? "DownLoad"
						: ((UserInfoApplication) getApplicationContext()).getUserPhone()) + "/";
		startTime = SystemClock.uptimeMillis();
		// Record names begin with the time and the subject, as in time_subject_teacher, so
		// parts[0] and parts[1] select the matching voice files.
		String[] parts = videoName.split("_");
		String[] names = new File(dir).list();
		if (parts.length > 1 && names != null) {
			Arrays.sort(names);
			// AudioDecode/AudioEncode 开始时按自己的时钟命名语音，常比记录晚一秒：各取记录时间起同学科最早的一个
			for (String who : new String[] { "speech_1_", "speech_2_" }) {
				for (String name : names) {
					if (name.startsWith(who) && name.endsWith("_" + parts[1] + ".pcm")
							&& name.substring(who.length()).compareTo(parts[0]) >= 0) {
						File speech = new File(dir + name);
						// There are 16 bytes per millisecond, since each second holds 8000 samples
						// of 2 bytes. A 160000-byte file lasts 10000 ms.
						totalMS = Math.max(totalMS, speech.length() / 16); // 8kHz 16位单声道
						playSpeech(speech);
						break;
					}
				}
			}
		}
		readRecord(new File(dir + videoName + ".mp4"));
	}

	// 读出记录，每笔按它的时间发给 playHandler
	private void readRecord(final File record) {
		new Thread() {
			public void run() {
				try {
					byte[] data = new byte[(int) record.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(record));
					in.readFully(data);
					in.close();
					for (String entry : new String(data, "UTF-8").split("<split>")) {
						int mid = entry.indexOf("<mid>");
						// Each entry has the form ms<mid>fields. Entries with no time before <mid>
						// are skipped, including an empty tail after the last <split>.
						if (mid > 0) {
							long ms = Long.parseLong(entry.substring(0, mid).trim());
							totalMS = Math.max(totalMS, ms);
							// Times are in the uptimeMillis clock, so an entry at 3500 ms is drawn
							// 3.5 s after onCreate. Times already past are delivered at once.
							playHandler.sendMessageAtTime(playHandler.obtainMessage(DRAW, entry.substring(mid + 5)),
									startTime + ms);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent only after every stroke is scheduled, so totalMS already includes the last
				// stroke time when the display starts.
				playHandler.sendEmptyMessage(TIME);
			}
		}.start();
	}

	/** 画一条记录：0 笔迹、5 文字、9 清屏（格式见 ConnectService 的记录） */
	private void drawRecord(String[] f) {
		// Fields are separated by []. f[1] is the stroke type, f[2] the pen size, f[3] the color,
		// and f[4] to f[7] the start and end points. Text entries add f[8] to f[13] for the text
		// and its style values.
		if ("9".equals(f[0])) {
			sv.clearAllStrokes();
			sv.invalidate();
			return;
		}
		SketchpadView.m_penSize = Integer.parseInt(f[2]);
		SketchpadView.m_strokeColor = Integer.parseInt(f[3]);
		float startx = Float.parseFloat(f[4]);
		float starty = Float.parseFloat(f[5]);
		float endx = Float.parseFloat(f[6]);
		float endy = Float.parseFloat(f[7]);
		sv.setStrokeType(Integer.parseInt(f[1]));
		if ("5".equals(f[0])) {
			SketchpadView.TEXT = f[8];
			SketchpadView.zitiSize = Integer.parseInt(f[9]);
			SketchpadView.cuti = Integer.parseInt(f[10]);
			SketchpadView.xieti = Integer.parseInt(f[11]);
			SketchpadView.xiehuaxian = Integer.parseInt(f[12]);
			SketchpadView.shanchuxian = Integer.parseInt(f[13]);
			// Text needs no down event; after touchUp, the start and end points are set directly.
			sv.m_curTool.touchUp(endx, endy);
			sv.m_curTool.setStartx(startx);
			sv.m_curTool.setStarty(starty);
			sv.m_curTool.setEndx(endx);
			sv.m_curTool.setEndy(endy);
		} else {
			sv.m_curTool.touchDown(startx, starty);
			sv.m_curTool.touchUp(endx, endy);
		}
		sv.m_undoStack.push(sv.m_curTool);
		sv.m_curTool.draw(sv.m_canvas);
		sv.invalidate();
	}

	private void playSpeech(final File speech) {
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
		tracks.add(track);
		new Thread() {
			public void run() {
				try {
					FileInputStream in = new FileInputStream(speech);
					track.play();
					// 320 bytes is 160 16-bit samples, which is 20 ms of voice.
					byte[] buf = new byte[320];
					int size;
					while (isPlaying && (size = in.read(buf)) > 0) {
						track.write(buf, 0, size);
					}
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private String formatTime(long ms) {
		return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
	}

	@OnClick(R.id.answer_back_btn)
	private void onClick(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		isPlaying = false;
		// Drops pending stroke and tick messages so nothing is drawn after the activity is gone.
		playHandler.removeCallbacksAndMessages(null);
		for (AudioTrack track : tracks) {
			track.release();
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
