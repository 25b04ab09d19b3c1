/*
 * Shows a live lesson to a student. The video stream plays on a SurfaceView. Voice goes both ways
 * over UDP, classroom commands go over a shared TCP chat connection, and barrage text floats over
 * the picture. onCreate reads the intent extras, sends an opening command and calls joinGroup,
 * which builds the UDP helper and the audio objects, starts the voice-receiving thread and
 * registers the surface callback. Playback only starts once surfaceCreated fires. Background
 * threads are steered by the flags isShowing, isRecoding and isVoiceOnOff, and onDestroy clears
 * those flags to end the loops before releasing the audio objects.
 */
package com.veldelor.video.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LanSoSdk.Play.MediaPlayer;
import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.VideoRatioListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.audio.AudioDecode;
import com.veldelor.audio.AudioEncode;
import com.veldelor.barrage.BarrageView;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.NumberUtil;
import com.veldelor.service.SendAndReceiveChat;
import com.veldelor.udp.UDPSendHelper;
import com.veldelor.utils.Utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own video-size, hardware-error and surface callback, so the player and the
 * SurfaceHolder report straight back into this activity.
 */
public class VideoShow extends Activity implements MediaPlayer.onVideoSizeChangedListener,MediaPlayer.onHardwareAccelerationErrorListener,SurfaceHolder.Callback
{
	/**发送语音*/
	Runnable sendSpeechThread = new Runnable() {
		public void run() {
			// create encode
			AudioEncode encoder = new AudioEncode(userid, Integer.parseInt(videoShowInfo.getId()), audioUDP);
			Thread encodeThread = new Thread(encoder);
			// The flag is raised before the worker thread starts, so the worker sees recording as
			// active from its first check.
			encoder.setRecording(true);

			encodeThread.start();

			int bufferReadResult=0;
			try {
				if (audioUDP == null)
					audioUDP = new UDPSendHelper(getString(R.string.tcpIp), 18888); // udp发送实例
				// Holds 160 16-bit samples, which is 20 ms of audio at the 8000 Hz mono rate
				// configured below.
				short[] buffer = new short[4*40];
				if(audioRecord != null)// 开始录音
					audioRecord.startRecording();
				//显示“取消发言”
				handler.sendEmptyMessage(1);
				// Only the isRecoding flag ends this loop; stopAudio, the cancel clicks and
				// onDestroy all clear it.
				while (isRecoding) {// 判断是否正在录音
					if(audioRecord != null)// 从麦克风录取数据
						bufferReadResult = audioRecord.read(buffer, 0, 4*40);
					// send buf
					if (bufferReadResult > 0) {
						encoder.putData(buffer, bufferReadResult);
					}
				}	
				// Reached only after a normal exit from the loop; message 0 shows the cancelled
				// toast and restores the request icon.
				handler.sendEmptyMessage(0);
				if(audioRecord != null)// 停止录音，下次发言时重新开始
					audioRecord.stop();
			} catch (Exception e) {				
				e.printStackTrace();
				encoder.setRecording(false);
			}
			// The encoder is stopped on both the normal path and the exception path, so its thread
			// does not keep waiting for data.
			encoder.setRecording(false);
		}
	};

	//接收语音
	Runnable receiveSpeechThread = new Runnable() {
		public void run() {
			if (audioTrack != null) {
				audioTrack.play();
			}

			byte[] bSpeechData = new byte[20];
			AudioDecode decoder= new AudioDecode(audioTrack);
			Thread decoderThread = new Thread(decoder);
			decoder.setRecording(true);
			decoderThread.start();
			// recevie buf
			String uid = userid;
			// Sends the same command packet twice before listening starts; command 82 carries only
			// the user id, with zero and an empty body.
			audioUDP.UDPSend(CommandHeader.GetMessageString((byte) 82, uid, 0, ""));//握手
			audioUDP.UDPSend(CommandHeader.GetMessageString((byte) 82, uid, 0, ""));//握手

			// The loop runs until onDestroy clears isShowing, but it also returns early when a
			// receive yields null or audioRecord is missing.
			while (isShowing) {
				byte[] bHandle=new byte[8];
				try {
					// While sound is switched off or the video is paused, the loop skips receiving
					// entirely, so no packets are read or decoded.
					if(!isVoiceOnOff){
						continue;
					}
					if (audioUDP == null)
						audioUDP = new UDPSendHelper(getString(R.string.tcpIp), 18888); // udp发送实例
					if(audioRecord != null){
						byte[] bdata = audioUDP.UDPReceive(); // recevie buf
						if(bdata==null){
							return;
						}
						// Packets whose first byte is not 0xFF are dropped.
						if(bdata[0] != (byte)0xFF) // 是否有效
						{
							continue;
						}
						// Layout used here: bytes 20 to 27 are copied into bHandle and bytes 28 to
						// 47 hold the 20-byte speech frame, so any packet shorter than 48 bytes
						// makes arraycopy throw, which the catch below handles.
						System.arraycopy(bdata, 20, bHandle, 0, bHandle.length);
						System.arraycopy(bdata, 28, bSpeechData, 0, bSpeechData.length);
						decoder.putData(bSpeechData, bSpeechData.length);
						continue;
					}
					return;

				}catch(Exception ex){
					ex.printStackTrace();
					decoder.setRecording(false);
				}
			}
			// Only a normal loop exit reaches this release; the early returns above leave the
			// decoder and the track to onDestroy.
			decoder.setRecording(false);
			if (audioTrack != null) {
				
				audioTrack.release();
				
			}
		}
	};

	// ***************音频处理********************
// 是否正在录音
	public static boolean isRecoding = false;
	private boolean isCamearRun;
	private UserInfoApplication application;
	// 录制采样率(8000Hz,S16bit)
	private static final int frequency = 8000;
	// 录制的独白方式（单声道）
	private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	// 编码方式
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	// 录音和播放的缓冲区大小
	private int recBufSize;
	private int playBufSize;
	// AudioRecord audioRecord
	private AudioRecord audioRecord;
	public AudioTrack audioTrack;


	private Thread tSendSpeech;
	private Thread tReceiveSpeech;
	private SendAndReceiveChat TCPClient;
	// *****************************************

	private CommonLoading commonLoading;
	/**
	 * Set to false while a viewer-count request is running and set back to true when the handler
	 * shows a result, so overlapping queries are skipped.
	 */
	private boolean isGetJoinNum = true;

	//请求发言
	@ViewInject(R.id.video_request)
	private ImageView request;
	//talking back
	@ViewInject(R.id.video_back)
	private ImageView back;
	//播放暂停
	@ViewInject(R.id.video_stop)
	private ImageView video_stop;

	@ViewInject(R.id.video_surface)
	private SurfaceView surfaceView = null;

	private SurfaceHolder surfaceHolder = null;

	private static final int SURFACE_SIZE = 3;

	private boolean mDisabledHardwareAcceleration = false;
	private int mPreviousHardwareAccelerationMode;

	private String TAG = "VideoShow";

	private Uri mUri;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSarNum;
	private int mSarDen;

	/**
	 * True while the side bars are visible; the auto-hide thread polls it and stops counting as
	 * soon as it turns false.
	 */
	private boolean isSideBarShow = true;
	@ViewInject(R.id.left_side_bar)
	private RelativeLayout left_side_bar;
	@ViewInject(R.id.top_side_bar)
	private LinearLayout topSideBar;

	@ViewInject(R.id.right_side_bar)
	private RelativeLayout rightSideBar;

	@ViewInject(R.id.bottom_side_bar)
	private RelativeLayout bottom_side_bar;
	//视频质量
	@ViewInject(R.id.video_quality)
	private TextView videoQuality;
	//视频直播状态
	@ViewInject(R.id.tv_live_status)
	private TextView tv_live_status;
	// 课程名称标题
	@ViewInject(R.id.video_titel)
	private TextView title;
	private boolean isFriend;

	private boolean isAddFriends;
	//老师姓名
	@ViewInject(R.id.video_teacher_name)
	private TextView teacherName;

	//视频观看人数
	@ViewInject(R.id.video_join_nums)
	private TextView joinNums;
	//音频播放设置
	private boolean isVoiceOnOff=true; //开关
	private TextView voice;
	//音频开关ui
	@ViewInject(R.id.voice_on_off_img)
	private ImageView voiceOnOffImg;

	//发表设备开关
	@ViewInject(R.id.video_camera)
	private ImageView videoCamera;
	//右上角设置
	@ViewInject(R.id.ivVideoSetting)
	private ImageView ivVideoSetting;
	//设置栏目
	@ViewInject(R.id.right_setting_bar)
	private RelativeLayout right_setting_bar;
	//是否锁屏
	private boolean isLockScreen;
	@ViewInject(R.id.ivLockScreen)
	private ImageView ivLockScreen;
	//传递过来的课程
	private VideoShowInfo videoShowInfo;
	/**
	 * Cleared only in onDestroy, which is what ends the receiving loop.
	 */
	private boolean isShowing=true;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Acquires the wake lock created in onCreate; onPause releases it, so each resume is paired
	 * with one release.
	 */
	private int mUiVisibility = -1;
	@Override
	protected void onResume() {
		super.onResume();
		// Also turns barrage display back on, because the barrage switch and pause share the
		// isOnPause flag.
		isOnPause = false;
		Log.i("AnswerActivity", "------------onResume-----------");
		wakeLock.acquire();
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//屏幕常亮
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");

		setContentView(R.layout.video_show);
		ViewUtils.inject(this);
		application =  (UserInfoApplication) getApplicationContext();
		pathUri = getIntent().getStringExtra("path");
		UserInfoApplication.videoShowActivity=this;
		videoShowInfo= (VideoShowInfo) getIntent().getSerializableExtra("info");
		initViewData();
		pathIsExist();
		userid=application.getsUserId();
		sendRequest((byte) 0x41); //接收视频处理
		joinGroup();
		// Starts with ratioIndex 0, so "auto" is the first selected ratio.
		videoRatioListAdapter = new VideoRatioListAdapter(this, ratioLists, ratioIndex);
		lvVideoRatioList.setAdapter(videoRatioListAdapter);
		commonLoading = new CommonLoading();
		commonLoading.createLoading(this, "加载中");
		commonLoading.setCancelable(true);
		hideSelectTab();
		//画面比例选择
		lvVideoRatioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The fixed ratios keep the full decor width and scale the decor height by the
				// factor from NumberUtil.div, while "auto" refits to the last reported video size.
				int dw = getWindow().getDecorView().getWidth();
				int dh = getWindow().getDecorView().getHeight();
				System.out.println("-----------dw-----" + dw);
				System.out.println("-----------dh-----" + dh);
				ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
				double b;
				switch (position) {
				case 0: //自动
					// videoW and videoH stay 0 until onVideoSizeChanged runs, and
					// changeSurfaceLayout rejects a zero size and logs it.
					changeSurfaceLayout(videoW, videoH);
					break;
				case 1: //16:9
					b = NumberUtil.div(9.0, 16.0, 2);
					dh = (int) (dh * b);
					lp.width = dw;
					lp.height = dh;
					surfaceView.setLayoutParams(lp);
					break;
				case 2: //4:3
					b = NumberUtil.div(3.0, 4.0, 2);
					dh = (int) (dh * b);
					lp.width = dw;
					lp.height = dh;
					surfaceView.setLayoutParams(lp);
					break;
				case 3: //全屏
					lp.width = dw;
					lp.height = dh;
					surfaceView.setLayoutParams(lp);
					break;
				default:
					break;
				}
				// Marks the chosen row in the adapter so the list can show the current choice.
				videoRatioListAdapter.setiTool(null, position);
			}
		});
		//播放暂停按钮
		video_stop.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press, only the icon changes to show the pressed state. The release does the
				// real work: it toggles playback and mutes or unmutes received voice at the same
				// time.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mMediaPlayer.isPlaying()) {
						video_stop.setImageResource(R.drawable.icon_pause_0);
					} else {
						video_stop.setImageResource(R.drawable.icon_blue_play_triangle);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mMediaPlayer.isPlaying()) {
						video_stop.setImageResource(R.drawable.icon_while_play);
						mMediaPlayer.pause();
						isVoiceOnOff = false;
					} else {
						video_stop.setImageResource(R.drawable.icon_pause_1);
						mMediaPlayer.play();
						isVoiceOnOff = true;
					}
					break;
				default:
					break;
				}
				// Returning true consumes the event, so the view gets no click.
				return true;
			}
		});
		IntentFilter controlFilter = new IntentFilter();
		controlFilter.addAction(BARRAGE_ACTION);
		registerReceiver(controlReceiver, controlFilter);
		//初始化弹幕
		startBarrage();
		findisFriend();
		etBarrageText.clearFocus();
	}

	/**
	 * 3秒种后隐藏侧边栏
	 */
	private void hideSelectTab() {
		// Polls every 300 ms for up to 10 rounds, about 3 seconds, then asks the handler to hide
		// the bars. If the bars are hidden earlier, the loop ends with count below 10 and sends
		// nothing. Each tap that shows the bars starts a new thread with its own count.
		new Thread() {
			@Override
			public void run() {
				try {
					int count = 0;
					while (isSideBarShow) {
						Thread.sleep(300);
						count++;
						if (count == 10) {
							break;
						}
					}
					if (count == 10) {
						handler.sendEmptyMessage(5); // 关闭侧边栏
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}


	private String[] ratioLists=new String[]{"自动","16:9","  4:3","全屏"};
	@ViewInject(R.id.lvVideoRatioList)
	private ListView lvVideoRatioList;
	private VideoRatioListAdapter videoRatioListAdapter;
	private int ratioIndex=0;
	private boolean mCanSeek;
	private Runnable barrageRunnable;
	private Handler handlerBarrage;
	private String pathUri;
	private int videoW;
	private int videoH;

	/**
	 * Builds a new player every time it is called, because stopPlayback releases the old one;
	 * reconnection depends on this pairing.
	 */
	private void startPlayback() {
		isVoiceOnOff=true;
		mUri =null;
		// The path is read from the intent again on each call, so a refresh always reopens the URI
		// the activity was started with.
		pathUri=getIntent().getStringExtra("path");
		mUri =  Uri.parse(pathUri);
		System.out.println("-----------pathUri-----------------"+pathUri);
		// An extra set to true plays with the software decoder; when the extra is absent, the
		// default call to setDataSource is used.
		boolean isSwCodec = getIntent().getBooleanExtra(PLAY_IS_SOFTWARE_CODEC, false);
		Log.i("sno", (isSwCodec ? "using SOFTWARE CODEC" : "using FULL CODEC"));

		// Nothing in the shown code reads this value after setting it.
		mCanSeek = false;

		if (mUri != null) {
			mMediaPlayer = new MediaPlayer(this);
			mMediaPlayer.setVideoView(surfaceView);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			surfaceView.setKeepScreenOn(true);

			if (isSwCodec)
				mMediaPlayer.setDataSource(mUri, true);
			else
				mMediaPlayer.setDataSource(mUri);

			mMediaPlayer.setEventListener(mMediaPlayerListener);
			mMediaPlayer.setOnHardwareAccelerationErrorListener(this);
			mMediaPlayer.play();
		}
	}

	private void stopPlayback() {
		if (mMediaPlayer != null) {
			// Listeners are removed before stop and release, so no size or end events reach the
			// activity while the player shuts down.
			mMediaPlayer.removeOnVideoSizeChangedListener();
			mMediaPlayer.setEventListener(null);
			surfaceView.setKeepScreenOn(false);
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}

	
	private MediaPlayer mMediaPlayer;
	/**
	 * Holds the last value passed to setLiveStatus. It decides what end-of-stream means: 2 ends
	 * the activity, 3 waits, and the initial 1 or any other value reconnects.
	 */
	private int lessonstate = 1;
	private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
		public void onEvent(MediaPlayer.Event event) {
			// The numeric cases match the event names written in each log line; other event types
			// are ignored.
			switch (event.type) {
			case 259:				
				Log.i(TAG, "MediaPlayer.Event.Buffering" + event.getBuffering());
				break;
			case 260:
				
				Log.i(TAG, "MediaPlayer.Event.Playing");
				break;
			case 261:
				
				Log.i(TAG, "MediaPlayer.Event.Paused");
				break;
			case 262:
				
				Log.i(TAG, "MediaPlayer.Event.Stopped");
				break;
			case 265:
				Log.i(TAG, "MediaPlayer.Event.EndReached");
				// State 2 shows a dialog that closes the activity, and state 3 shows a dialog that
				// only dismisses itself. Any other state restarts the stream at once through
				// reconnection.
				if(lessonstate == 2)
				{
					AlertDialog endReach = new AlertDialog.Builder(VideoShow.this).setTitle("提示信息").setMessage("视频连接错误，请退出后重试")
					.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).create();
					endReach.setCanceledOnTouchOutside(false);
					endReach.show();
				}else if(lessonstate == 3){
					AlertDialog endReach = new AlertDialog.Builder(VideoShow.this).setTitle("提示信息").setMessage("视频暂停,请稍候刷新.")
							.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					endReach.setCanceledOnTouchOutside(false);
					endReach.show();
				}else{
					reconnection();
				}
				break;

			case 266:
				Log.i(TAG, "MediaPlayer.Event.EncounteredError");
				// A playback error always ends in finish once the dialog button is pressed; the
				// dialog cannot be dismissed by touching outside it.
				AlertDialog dialog = new AlertDialog.Builder(VideoShow.this).setTitle("提示信息").setMessage("该课程尚未开始，请退出后重试")
						.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;

			default:
				break;
			}
		}
	};

	//0 取消发言、1 发言中、2 显示人数、3 加入课程、4 发言被老师取消、5 隐藏侧边栏
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			switch (msg.what) {
			case 0:
				Toast.makeText(VideoShow.this, "你已经取消了发言", Toast.LENGTH_SHORT).show();
				videoQuality.setText("");
				BackgroundManager.changeImageSrc(request, R.drawable.video_request);
				break;

			case 1:
				videoQuality.setText("取消发言");

				break;
			case 2:
				try {
					// The reply must be a JSON object with a "num" field; on a parse error the
					// count is left as it was and isGetJoinNum stays false.
					JSONObject result=new JSONObject(msg.getData().getString("str"));
					joinNums.setText(result.getString("num")+"人观看");
					isGetJoinNum=true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 3: //加入课程房间
				joinGroup();
				break;
			case 4:
				Toast.makeText(VideoShow.this, "你的发言被老师取消", Toast.LENGTH_SHORT).show();
				videoQuality.setText("");
				break;
			case 5:

				if (isSideBarShow) {
					// Hiding is skipped while the barrage text field has focus, so the input row
					// does not disappear under the user's typing.
					if(!etBarrageText.hasFocus()) {
						isSideBarShow = false;
						rightSideBar.setVisibility(View.INVISIBLE);
						topSideBar.setVisibility(View.INVISIBLE);
						left_side_bar.setVisibility(View.INVISIBLE);
						bottom_side_bar.setVisibility(View.INVISIBLE);
						if (right_setting_bar.getVisibility() == View.VISIBLE) {
							right_setting_bar.setVisibility(View.GONE);
							ivVideoSetting.setImageResource(R.drawable.icon_voide_setting_0);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};
	public void sendAudio() {
		// The flag must be true before the thread starts, or the send loop would end on its first
		// check.
		isRecoding=true;
		tSendSpeech = new Thread(sendSpeechThread);
		tSendSpeech.start();
	}

	public void stopAudio() {
		// Ends the send loop. Message 4 shows the toast saying the teacher cancelled speaking, and
		// the loop's own exit then posts message 0.
		isRecoding = false;
		handler.sendEmptyMessage(4);
	}

	public void receiveAudio() {
		tReceiveSpeech = new Thread(receiveSpeechThread);
		tReceiveSpeech.start();
	}

	@OnClick({R.id.video_surface,R.id.ivLockScreen,R.id.video_back,R.id.ivVideoSetting,R.id.ivVideoCollection,
			R.id.tvSendBarrageBtn,R.id.ivBarrageSwitch,R.id.right_setting_bar,
			R.id.video_quality,R.id.voice_on_off_img,R.id.video_camera,
			R.id.video_request,R.id.video_reconnection})
	public void OnClick(View view) {
		// Shared click handler wired to all listed views through the OnClick annotation; each case
		// only flips local UI state or starts one of the request helpers.
		switch (view.getId()) {
			case R.id.video_surface:
				etBarrageText.clearFocus();
				Utils.closeSoftInput(this);
				// Showing the bars restarts the 3-second auto-hide timer. The right, top and
				// bottom bars stay hidden while the screen is locked.
				if (!isSideBarShow) {
					isSideBarShow = true;
					hideSelectTab();
					if(!isLockScreen) {
						bottom_side_bar.setVisibility(View.VISIBLE);
						rightSideBar.setVisibility(View.VISIBLE);
						topSideBar.setVisibility(View.VISIBLE);
					}
					left_side_bar.setVisibility(View.VISIBLE);

				} else {
					isSideBarShow = false;
					rightSideBar.setVisibility(View.INVISIBLE);
					topSideBar.setVisibility(View.INVISIBLE);
					left_side_bar.setVisibility(View.INVISIBLE);
					bottom_side_bar.setVisibility(View.INVISIBLE);
					if (right_setting_bar.getVisibility() == View.VISIBLE) {
						right_setting_bar.setVisibility(View.GONE);
						ivVideoSetting.setImageResource(R.drawable.icon_voide_setting_0);
					}
				}

				break;

			case R.id.ivLockScreen:

				if(isLockScreen){
					isLockScreen=false;
					ivLockScreen.setImageResource(R.drawable.icon_lock_screen_0);
					bottom_side_bar.setVisibility(View.VISIBLE);
					rightSideBar.setVisibility(View.VISIBLE);
					topSideBar.setVisibility(View.VISIBLE);
				}else{
					isLockScreen=true;
					isSideBarShow = false;
					ivLockScreen.setImageResource(R.drawable.icon_lock_screen_1);
					left_side_bar.setVisibility(View.INVISIBLE);
					bottom_side_bar.setVisibility(View.INVISIBLE);
					rightSideBar.setVisibility(View.INVISIBLE);
					topSideBar.setVisibility(View.INVISIBLE);
				}
				break;

			case R.id.video_back:
				finish();
				break;

			case R.id.ivVideoSetting:
				if(right_setting_bar.getVisibility()==View.GONE){
					right_setting_bar.setVisibility(View.VISIBLE);
					ivVideoSetting.setImageResource(R.drawable.icon_voide_setting_1);
				}else{
					right_setting_bar.setVisibility(View.GONE);
					ivVideoSetting.setImageResource(R.drawable.icon_voide_setting_0);
				}
				break;

			case R.id.ivVideoCollection:
				if(isFriend){
					Toast.makeText(this, "已经收藏过了", Toast.LENGTH_SHORT).show();
				}else{
					addFriends();
				}

				break;

			case R.id.tvSendBarrageBtn:
				sendBarrage();
				break;

			case R.id.ivBarrageSwitch:

				Log.i(TAG,"-------弹幕开关---------"+isOnPause);
				// Reuses isOnPause as the barrage on/off switch; the barrage loop drops queued
				// text whenever the flag is true.
				if(isOnPause){
					isOnPause=false;
					ivBarrageSwitch.setImageResource(R.drawable.icon_barrage_switch_0);
					rlBarrageView.setVisibility(View.VISIBLE);
				}else{
					isOnPause=true;
					ivBarrageSwitch.setImageResource(R.drawable.icon_barrage_switch_1);
					rlBarrageView.setVisibility(View.GONE);
				}

				break;

			case R.id.right_setting_bar:
				if(right_setting_bar.getVisibility()==View.VISIBLE){
					right_setting_bar.setVisibility(View.GONE);
				}
				break;

			case R.id.video_quality:
				// Only acts while speaking: it sends command 0x47 and clears isRecoding, which
				// ends the send loop.
				if (isRecoding) { //取消发言
					sendRequest((byte)0x47);
					Toast.makeText(VideoShow.this, "取消发言", Toast.LENGTH_SHORT).show();
					isRecoding = false;
				}
				break;

			case R.id.voice_on_off_img:
				if (isVoiceOnOff) {
					isVoiceOnOff = false;
					voiceOnOffImg.setImageResource(R.drawable.icon_voice_off);
				} else {
					isVoiceOnOff = true;
					voiceOnOffImg.setImageResource(R.drawable.icon_voice_on);
				}
				break;
			case R.id.video_camera:
				if(!isCamearRun){
					isCamearRun=true;
					BackgroundManager.changeImageSrc(videoCamera, R.drawable.video_camera_done);
				}else{
					isCamearRun=false;
					BackgroundManager.changeImageSrc(videoCamera, R.drawable.video_camera);
				}
				break;
			case R.id.video_request:
				// When not speaking, the button alternates between command 0x45, which sets the
				// raised icon, and command 0x48, which cancels. While speaking, it sends 0x47 and
				// stops recording instead.
				if(!isRecoding){
					if (!isHandUp) {
						// 发送请求
						sendRequest((byte)0x45);
						BackgroundManager.changeImageSrc(request, R.drawable.icon_raise_hands_1);

					} else {
						//发送请求
						sendRequest((byte)0x48);
						BackgroundManager.changeImageSrc(request, R.drawable.icon_raise_hands_0);
						Toast.makeText(VideoShow.this, "取消举手", Toast.LENGTH_SHORT).show();
					}
					isHandUp = isHandUp ? false : true;
				}else{
					sendRequest((byte)0x47);
					Toast.makeText(VideoShow.this, "取消发言", Toast.LENGTH_SHORT).show();
					isRecoding = false;
				}

				break;
			case R.id.video_reconnection: //刷新
				reconnection();
				// Refreshes the viewer count too, unless an earlier count request is still
				// pending.
				if (isGetJoinNum) {
					getJoinNum();
				}
				break;

		}
	}

	public boolean isHandUp;//是否已经举手

	private void initViewData() {
		title.setText(videoShowInfo.getTitel()); //课程名字
		String tName = videoShowInfo.getTeacherName();
		if (tName != null && tName.length() > 0) {
			// A trailing backslash is removed from the teacher's name, for example "Li\" is shown
			// as "Li". Empty or null names leave the label unchanged.
			if ("\\".equals(String.valueOf(tName.charAt(tName.length() - 1)))) {
				tName = tName.substring(0, tName.length() - 1);
			}
			teacherName.setText(tName);
		}
		if (isGetJoinNum) { //查询观看人数
			getJoinNum();
		}
	}

	//查询观看人数
	private void getJoinNum(){

		// The request only runs when the network is reported available; otherwise the flag stays
		// true and a later call can try again.
		if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
			isGetJoinNum = false;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					String accesstUrl = getString(R.string.prefix) + "group/getJoinNum";
					String params = "groupId=" + videoShowInfo.getId();
					String result = CommanHttpPostOrGet.sendPost(accesstUrl, params);
					// A null or empty reply posts nothing, so the label keeps its previous count.
					if (result != null && !result.equals("")) {
						Message msg = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putString("str", result);
						msg.setData(bundle);
						msg.what = 2;
						handler.sendMessage(msg);
					}
				}
			};
			new Thread(runnable).start();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pausing also stops barrage display, since the barrage loop checks this flag.
		isOnPause = true;
		Log.i("AnswerActivity", "------------onPause-----------");
		wakeLock.release();
	}



	/**
	 * 发送请求给服务器
	 *sendRequest 请求数据 用byte
	 */
	private void sendRequest(final byte sendRequest) {
		// Runs on a new thread because the TCP connection and write are network I/O. The
		// connection is shared through UserInfoApplication.sendChat: the first caller opens it on
		// port 17777 and later callers reuse it. If opening fails, the command is dropped without
		// notice.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (UserInfoApplication.sendChat == null) {
					try {
						TCPClient = new SendAndReceiveChat(
								getString(R.string.tcpIp), 17777,
								userid);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					UserInfoApplication.sendChat=TCPClient;
				} else {
					TCPClient = UserInfoApplication.sendChat;
				}
				// The packet carries the command byte, the user id and the course id parsed as a
				// long, with an empty body.
				byte[] message=CommandHeader.GetMessageString(sendRequest,userid, Long.parseLong(videoShowInfo.getId()),"");
				TCPClient.sendDataWrap(message);
			}
		};
		new Thread(runnable).start();
	}


	private void pathIsExist(){
		// 在sdcard下新建截图和视频文件夹
		File file = new File(Utils.getSDPath()+ "/aaa/capture/");
		if (!file.exists()) {
			file.mkdirs();
		}
		File file2 = new File(Utils.getSDPath()+ "/aaa/video/");
		if (!file2.exists()) {
			file2.mkdirs();
		}
	}

	/**
	 * Formats as H:MM:SS when there is at least one hour, and as M:SS otherwise, with a leading
	 * minus for negative input. For example, 3,725,000 ms becomes 3725 s, which gives sec 5, min 2
	 * and hours 1, so "1:02:05". 65,000 ms gives "1:05", and -65,000 gives "-1:05".
	 */
	public static String millisToString(long millis) {
		boolean negative = millis < 0;
		millis = Math.abs(millis);

		millis /= 1000;
		int sec = (int) (millis % 60);
		millis /= 60;
		int min = (int) (millis % 60);
		millis /= 60;
		int hours = (int) millis;

		String time;
		DecimalFormat format = (DecimalFormat) NumberFormat
				.getInstance(Locale.US);
		format.applyPattern("00");
		// At this point millis holds the whole hours, so this test means at least one hour.
		if (millis > 0) {
			time = (negative ? "-" : "") + hours + ":" + format.format(min)
					+ ":" + format.format(sec);
		} else {
			time = (negative ? "-" : "") + min + ":" + format.format(sec);
		}
		return time;
	}
	private String userid;
	/**
	 * The Runnable is run directly on the calling thread, not on a new thread. It sets up audio
	 * for 8000 Hz mono 16-bit PCM using the platform's minimum buffer sizes, starts the receiving
	 * thread, and only then registers for surface events, so playback begins after this setup.
	 * Each call builds new objects and registers the callback again.
	 */
	public void joinGroup() {// 加入组
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				audioUDP = new UDPSendHelper(getString(R.string.tcpIp), 18888); // udp发送实例
				recBufSize = AudioRecord.getMinBufferSize(frequency,
						channelConfiguration, audioEncoding);
				playBufSize = AudioTrack
						.getMinBufferSize(frequency,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						frequency, channelConfiguration, audioEncoding,
						recBufSize);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						frequency, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, playBufSize,
						AudioTrack.MODE_STREAM);
				receiveAudio();
				surfaceHolder = surfaceView.getHolder();
				surfaceHolder.addCallback(VideoShow.this);
			}
		};
		runnable.run();
	}
	public Handler getHandler() {
		return handler;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long secondTime = System.currentTimeMillis();
			// A back press more than 2000 ms after the last one only shows a hint and is consumed.
			// A second press within 2000 ms finishes the activity. Because firstTime starts at 0,
			// the first press always shows the hint.
			if (secondTime - firstTime > 2000) {
				Toast.makeText(this, "再按一次退出直播", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				finish();
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	private long firstTime = 0;

	/**
	 * Steps run in this order: stop the barrage loop and receiver, send command 0x42, clear the
	 * flags that end both voice loops, stop the UDP client, then release the audio objects and
	 * interrupt the threads.
	 */
	protected void onDestroy() {
		super.onDestroy();
		closeBarrage();
		unregisterReceiver(controlReceiver);
		sendRequest((byte)0x42);
		isShowing=false;
		isRecoding=false;
		if(audioUDP!=null){
			audioUDP.UDPClientStop();
		}
		UserInfoApplication.videoShowActivity=null;
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
		if (tSendSpeech != null)
			tSendSpeech.interrupt();
		if (tReceiveSpeech != null)
			tReceiveSpeech.interrupt();
		if(commonLoading != null) {
			commonLoading.dismiss();
			commonLoading = null;
		}
	}
	//UDPSendHelper
	private UDPSendHelper audioUDP;
	private static final int SHOW_PROGRESS = 201;
	public static final int DELAY_TIME = 500;

	@Override
	public void eventHardwareAccelerationError() {
		Log.i(TAG, "eventHardwareAccelerationError");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {
		// A zero width or height is ignored, so the last valid size is kept.
		if (width * height == 0)
			return;
		// Stored so the "auto" ratio option can refit to this size later.
		videoH=height;
		videoW=width;
		changeSurfaceLayout(width,height);

	}

	/**
	 * Fits the video inside the window while keeping its aspect ratio. For a 1920x1080 landscape
	 * window and a 640x480 video, the ratio 1.33 is below 1.78, so the width becomes 1080 × 1.33 =
	 * 1440 and the surface is 1440x1080.
	 */
	private void changeSurfaceLayout(int width,int height){
		int i = (int) mMediaPlayer.getLength();
		int screenWidth,screenHeight;
		int videoWidth = width;
		int videoHeight = height;

		screenWidth = getWindow().getDecorView().getWidth();
		screenHeight = getWindow().getDecorView().getHeight();
		if (mMediaPlayer != null) {
			mMediaPlayer.setWindowSize(screenWidth, screenHeight);
		}

		double displayWidth = screenWidth, displayHeight = screenHeight;

		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// If the decor size disagrees with the reported orientation, for example a wider-than-tall
		// size while in portrait, width and height are swapped before fitting.
		if (screenWidth > screenHeight && isPortrait || screenWidth < screenHeight && !isPortrait) {
			displayWidth = screenHeight;
			displayHeight = screenWidth;
		}

		// sanity check
		if (displayWidth * displayHeight == 0 || videoWidth * videoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		double aspectRatio = (double) videoWidth / videoHeight;
		double displayAspectRatio = displayWidth / displayHeight;

		// A display that is narrower than the video keeps its width and reduces its height;
		// otherwise it keeps its height and reduces its width. For example, 1280x720 video in a
		// 1080x1920 portrait window gives a height of 1080 / 1.78 ≈ 607.5.
		if (displayAspectRatio < aspectRatio)
			displayHeight = displayWidth / aspectRatio;
		else
			displayWidth = displayHeight * aspectRatio;

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		// The size is applied twice: first rounded up, then with the height rounded down. In the
		// example above, the height ends at 607.
		lp.width = (int) Math.ceil(displayWidth);
		lp.height = (int) Math.ceil(displayHeight);
		surfaceView.setLayoutParams(lp);
		lp = surfaceView.getLayoutParams();
		lp.height = (int) Math.floor(displayHeight);
		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
	}
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {//动态注册广播
		// The receiver is registered without a Handler, so onReceive runs on the main thread, the
		// same thread that polls the queue. That is why a plain LinkedList is enough here.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BARRAGE_ACTION".equals(action)) {
				String barrage = intent.getStringExtra("barrage");
				queue.offer(barrage);
			}
		}
	};
	private boolean isOnPause = false;
	private Queue<String> queue = new LinkedList<String>();
	public static final String BARRAGE_ACTION = "BARRAGE_ACTION";
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	
		// The loading dialog is dismissed when the surface first appears, and the field is nulled
		// so onDestroy does not dismiss it again.
		if(commonLoading != null) {
			commonLoading.dismiss();
			commonLoading = null;
		}
		startPlayback();
	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPlayback();

	}

	@ViewInject(R.id.rlBarrageView)
	private RelativeLayout rlBarrageView;
	public static final String PLAY_LOCATION="item_location";
	public static final String PLAY_IS_SOFTWARE_CODEC="is_software_codec";
	@ViewInject(R.id.etBarrageText)
	private EditText etBarrageText;
	@ViewInject(R.id.ivBarrageSwitch)
	private ImageView ivBarrageSwitch;
	/**
	 * 开始弹幕
	 */
	public void startBarrage() {
		// The Handler is created in onCreate on the main thread, so each tick can add views
		// directly.
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		handlerBarrage=new Handler();
		barrageRunnable=new Runnable() {
			@Override
			public void run() {
				// One queued text is taken every 500 ms. It is polled even while display is off,
				// so barrages that arrive while paused or switched off are dropped, not kept.
				String barrage=queue.poll();
				if (!isOnPause) {
					// 发送弹幕的逻辑
					if(barrage!=null){
						Log.e("azzz", "发送弹幕");
						BarrageView barrageView=new BarrageView(VideoShow.this);
						barrageView.setText(barrage);
						rlBarrageView.addView(barrageView,lp);
					}
				}
				// Reschedules itself every 500 ms; only closeBarrage removes it.
				handlerBarrage.postDelayed(this, 500);
			}
		};
		handlerBarrage.post(barrageRunnable);
	}
	public void closeBarrage(){
		if(handlerBarrage!=null && barrageRunnable!=null){
			handlerBarrage.removeCallbacks(barrageRunnable);
		}
	}


	private void addFriends() {
		// isAddFriends prevents a second request while one is running. A reply of exactly "{}" is
		// treated as a failure and leaves isFriend false.
		if (!isAddFriends) {
			isAddFriends = true;
			Thread t = new Thread() {
				public void run() {
					String url = getString(R.string.prefix) + "friend/addFriend?userId="+application.getsUserId()+"&friendId="+videoShowInfo.getTeacherId();
					String result = CommanHttpPostOrGet.doGet(url);
					isAddFriends = false;
					if (!"{}".equals(result)) {
						isFriend = true;
					}

				}
			};
			t.start();
		}
	}

	/**
	 * 弹幕发送内容
	 */
	private void sendBarrage() {
		etBarrageText.clearFocus();
		final String content=etBarrageText.getText().toString();

		// Empty text only shows a toast. Non-empty text is sent with command 0x60 over the shared
		// chat connection, and only if that connection already exists.
		if(content != null && content.length() > 0) {
			Utils.closeSoftInput(this);
			new Thread(){
				public void run() {
					if(UserInfoApplication.sendChat!=null) {
						UserInfoApplication.sendChat.sendDataWrap(application.getsUserId(),0,content,(byte)0x60);
					}
				}
			}.start();
			etBarrageText.setText("");
		}else{
			Toast.makeText(VideoShow.this, "弹幕内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	private void findisFriend() {
		Thread t = new Thread() {
			public void run() {
				try {
					String url = getString(R.string.prefix) + "friend/findisFriend?userId="+application.getsUserId()+"&friendId="+videoShowInfo.getTeacherId();
					String result = CommanHttpPostOrGet.doGet(url);
					// A failed or unparsable reply is caught and leaves isFriend false; only an
					// errcode of "1" marks the teacher as already followed.
					JSONObject jsonObject = new JSONObject(result);
					String errcode = jsonObject.getString("errcode");
					if ("1".equals(errcode)) {
						isFriend = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			};
		};
		t.start();
	}

	/**
	 *  老师退出
	 * @param tid
     */
	public void exitCourse(String tid){
		if(tid!=null){
			Log.d(TAG,"----------------退出---------------------->"+tid);
			// Only an id that matches this course's teacher closes the activity; any other id, or
			// null, is ignored.
			if(tid.equals(videoShowInfo.getTeacherId())){
				Toast.makeText(this, "老师已退出课程", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	public void setLiveStatus(int status)
	{
		System.out.println("-------setLiveStatus------>"+status);
		// The value is stored before the switch, so states outside 0 to 3 still affect the
		// end-of-stream handling, even though they change no text.
		lessonstate = status;
		switch (status)
		{
		case 0:
			tv_live_status.setText("课程未直播");
			Toast.makeText(VideoShow.this, "课程未直播", Toast.LENGTH_SHORT).show();
			break;
		case 1:
			tv_live_status.setText("正在直播");
			Toast.makeText(VideoShow.this, "开始直播", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			tv_live_status.setText("该课程已结束");
			Toast.makeText(VideoShow.this, "该课程已结束", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			tv_live_status.setText("课间休息");
			Toast.makeText(VideoShow.this, "课间休息", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	private void reconnection() {
		Toast.makeText(VideoShow.this, "正在刷新", Toast.LENGTH_SHORT).show();
		// Stop must come before start, because startPlayback replaces mMediaPlayer and the old
		// player would otherwise never be released.
		stopPlayback();
		startPlayback();
	}


}
