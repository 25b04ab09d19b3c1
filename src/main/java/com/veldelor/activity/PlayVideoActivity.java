/*
 * Plays one course's child videos full screen and overlays timed viewer comments on them. onCreate
 * reads the course JSON from the intent extras; once the SurfaceView's surface is created,
 * startPlayback builds a MediaPlayer for the child at nowPlayIndex, and when that child ends the
 * player is released and rebuilt for the next one, wrapping back to index 0 after the last. On the
 * main thread, a SHOW_PROGRESS message that reschedules itself keeps the seek bar, clock and
 * nowSecond current, and each tick moves the comments stamped with that second into a queue; a
 * separate 500 ms runnable turns queued text into BarrageView rows. Server calls for comments,
 * likes and collection run on plain threads and report back through the two handlers, and playback
 * position is saved to shared preferences on pause and at the end of each child.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LanSoSdk.Play.MediaPlayer;
import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.VideoRatioListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.barrage.BarrageView;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.NumberUtil;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoActivity extends Activity implements View.OnClickListener,
		MediaPlayer.onVideoSizeChangedListener, MediaPlayer.onHardwareAccelerationErrorListener,
		SurfaceHolder.Callback {

	public static final String TAG = "PlayVideoActivity";
	/**
	 * Intent extra key read by startPlayback; when true the data source is set through the
	 * two-argument setDataSource overload.
	 */
	public static final String PLAY_IS_SOFTWARE_CODEC = "is_software_codec";
	public static final String PLAY_LOCATION = "item_location";
	/**
	 * Period in milliseconds of the comment display loop, and the delay before progress updates
	 * resume after the user lets go of the seek bar.
	 */
	public static final int DELAY_TIME = 500;

	private UserInfoApplication application;

	private String prefix;
	private String videoURL;
	private String videoRtspIp;

	/**
	 * Labels for the ratio list; the list position, not the text, picks the case in the item click
	 * listener (0 fits the video's own size, 1 and 2 fit a fixed shape, 3 fills the decor view).
	 */
	private String[] ratioLists = new String[] { "自动", "16:9", "  4:3", "全屏" };
	private int ratioIndex = 0;
	private VideoRatioListAdapter videoRatioListAdapter;
	
	/**
	 * True while the overlay bars are meant to be visible; hideSelectTab polls it, and the surface
	 * click handler toggles it.
	 */
	private boolean isSideBarShow = true;
	@ViewInject(value = R.id.rlBarrageView)
	private RelativeLayout rlBarrageView;
	@ViewInject(value = R.id.right_side_bar)
	private RelativeLayout rightSideBar;
	@ViewInject(value = R.id.lvVideoRatioList)
	private ListView lvVideoRatioList;
	@ViewInject(value = R.id.right_setting_bar)
	private RelativeLayout right_setting_bar;
	@ViewInject(value = R.id.ivVideoSetting)
	private ImageView ivVideoSetting;
	@ViewInject(value = R.id.left_side_bar)
	private RelativeLayout left_side_bar;
	@ViewInject(value = R.id.bottom_side_bar)
	private RelativeLayout bottom_side_bar;
	@ViewInject(value = R.id.top_side_bar)
	private LinearLayout top_side_bar;
	@ViewInject(value = R.id.video_titel)
	private TextView video_titel;

	@ViewInject(value = R.id.rlSendBarrageBg)
	private RelativeLayout rlSendBarrageBg;
	/**
	 * While the comment entry box is open, the auto-hide message (what 5) leaves the bars alone.
	 */
	private boolean isShowrlSendBarrage;
	@ViewInject(value = R.id.etBarrageText)
	private EditText etBarrageText;
	@ViewInject(value = R.id.rlVideoProgressBar)
	private RelativeLayout rlVideoProgressBar;
	@ViewInject(value = R.id.ivVideoBarrageBtn)
	private ImageView ivVideoBarrageBtn;
	@ViewInject(value = R.id.ivBarrageSwitch)
	private ImageView ivBarrageSwitch;
	@ViewInject(value = R.id.ivLockScreen)
	private ImageView ivLockScreen;
	@ViewInject(value = R.id.ivVideoClickLike)
	private ImageView ivVideoClickLike;
	/**
	 * When set, a tap on the video brings back only the left bar; the top, right and bottom bars
	 * stay hidden until the lock is released.
	 */
	private boolean isLockScreen;
	
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
			

	@ViewInject(value = R.id.ivVideoDefinition)
	private TextView ivVideoDefinition;
	@ViewInject(value = R.id.ivVideoCollection)
	private ImageView ivVideoCollection;
	@ViewInject(value = R.id.ivVideoPause)
	private ImageView ivVideoPause;
	@ViewInject(value = R.id.tvVideoNowTime)
	private TextView tvVideoNowTime;
	@ViewInject(value = R.id.tvVideoMaxTime)
	private TextView tvVideoMaxTime;
	@ViewInject(value = R.id.sbVideoSeekBar)
	private SeekBar sbVideoSeekBar;

	private SurfaceHolder surfaceHolder = null;

	private boolean isCollectionCurriculum;
	private boolean isClickLike;

	private String nowVideoPath;
	private MediaPlayer mMediaPlayer;
	private Uri mUri;
	private int mVideoWidth;
	private int mVideoHeight;
	private static final int SURFACE_SIZE = 3;
	@ViewInject(value = R.id.video_surface)
	private SurfaceView surfaceView;
	private static final int SHOW_PROGRESS = 201;
	/**
	 * Stays false from startPlayback until the player reports the event handled at case 268; while
	 * false, a SHOW_PROGRESS tick updates the UI once but does not schedule the next tick.
	 */
	private boolean mCanSeek;
	/**
	 * Overwritten by startPlayback with the current child's "video" field before it is appended to
	 * videoURL.
	 */
	private String pathUri = "rtmp://203.0.113.10/vod/sample";
	/**
	 * Last non-zero video size reported by the player, reused when the user picks the first ratio
	 * option.
	 */
	private int videoW;
	private int videoH;
	/**
	 * Index into curriculumChilds of the child being played; advanced on end of playback and reset
	 * to 0 after the last child.
	 */
	private int nowPlayIndex = 0;

	private JSONArray curriculumChilds;
	/**
	 * Id of the child being played; it keys the comment cache and the saved progress, and is sent
	 * with like and comment requests.
	 */
	private String cid = "0";
	private String curriculumId = "0";

	/**
	 * Comment cache keyed by child id; each value is the array of comment objects, each with
	 * "content" and "nowSecond", as received from the server or added locally.
	 */
	private Map<String, JSONArray> curriculumChildEvaluates = new HashMap<String, JSONArray>();

	private Handler handlerBarrage;
	private Runnable barrageRunnable;
	private int nowSecond = 0;
	/**
	 * Second for which comments were last queued; starting at -1 lets second 0 be handled on the
	 * first pass.
	 */
	private int lastNowSecond = -1;

	/**
	 * Id of the child for which the per-child like request was last sent, so each child is sent
	 * once per run of this activity.
	 */
	private String lastcid = "0";
	/**
	 * Id of the child whose saved position was last restored, so the restore runs only on the
	 * first Playing event of each child.
	 */
	private String progressCid = "0";

	private int mSarNum;
	private int mSarDen;

	/**
	 * Runs on the main looper, so the player, seek bar and clock are only touched from the UI
	 * thread; the only message it handles is SHOW_PROGRESS.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				try {
					nowPlayTime = mMediaPlayer.getTime();
					// nowSecond keeps its previous value (0 at start) during the first second of
					// playback.
					if (nowPlayTime >= 1000) {
						nowSecond = (int) (nowPlayTime / 1000);
					}
					// Queues comments stamped with the new second; if this child has no cached
					// comments yet, this starts a fetch instead.
					getBarrageDate(0);
					
					
					int pos = (int) nowPlayTime;
					int max = (int) mMediaPlayer.getLength();

					sbVideoSeekBar.setMax(max);
					sbVideoSeekBar.setProgress(pos);
					if (pos >= 0) {
						tvVideoNowTime.setText(getStringHMS(pos));
					}

					if (mCanSeek) {
						Message nmsg = mHandler.obtainMessage(SHOW_PROGRESS);
						// The next tick is due in one second, or sooner if less than a second
						// remains; with length 60000 and position 59400 the next tick comes after
						// 600 ms.
						int delay = max - pos;
						if (delay > 1000)
							delay = 1000;
						mHandler.sendMessageDelayed(nmsg, delay);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			
			}
			return true;
		}

	});

	/**
	 * Built while the activity is constructed, so it runs on the main thread; worker threads post
	 * to it with codes 2 (refresh the collection icon), 5 (auto-hide the bars), 6 (generic success
	 * toast) and 7 (collection icon plus a toast).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			msg.getData();
			switch (msg.what) {
			case 2:
				if (isCollectionCurriculum) {
					ivVideoCollection.setImageResource(R.drawable.icon_blue_add_folder);
				} else {
					ivVideoCollection.setImageResource(R.drawable.icon_folder);
				}
				break;
			case 5:
				// Sent by hideSelectTab about three seconds after the bars were shown; the flags
				// are checked again here because the user may have hidden the bars or opened the
				// comment box meanwhile.
				if (isSideBarShow && !isShowrlSendBarrage) {
					isSideBarShow = false;
					rightSideBar.setVisibility(View.INVISIBLE);
					top_side_bar.setVisibility(View.INVISIBLE);
					left_side_bar.setVisibility(View.INVISIBLE);
					bottom_side_bar.setVisibility(View.INVISIBLE);

					if (right_setting_bar.getVisibility() == View.VISIBLE) {
						right_setting_bar.setVisibility(View.GONE);
						ivVideoSetting
								.setImageResource(R.drawable.icon_voide_setting_0);
					}
				}
				break;
			case 6:
				Toast.makeText(PlayVideoActivity.this, "操作成功",
						Toast.LENGTH_SHORT).show();
				break;
			case 7:

				if (isCollectionCurriculum) {
					ivVideoCollection
							.setImageResource(R.drawable.icon_blue_add_folder);
					Toast.makeText(PlayVideoActivity.this, "已收藏",
							Toast.LENGTH_SHORT).show();
				} else {
					ivVideoCollection.setImageResource(R.drawable.icon_folder);
					Toast.makeText(PlayVideoActivity.this, "已取消收藏",
							Toast.LENGTH_SHORT).show();
				}

				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the view injection below
		// needs the inflated layout to find the annotated views.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play_video_activity);

		ViewUtils.inject(this);
		
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
	    // The wake lock is acquired in onResume and released in onPause, so the two calls stay
	    // paired for each foreground period.
	    wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		application = (UserInfoApplication) getApplicationContext();

		this.prefix = getString(R.string.prefix);
		this.videoURL = getString(R.string.videoURL);
		this.videoRtspIp = getString(R.string.videoRtspIp);

		videoRatioListAdapter = new VideoRatioListAdapter(this, ratioLists,
				ratioIndex);
		lvVideoRatioList.setAdapter(videoRatioListAdapter);

		Bundle bl = getIntent().getExtras();
		String curriculum = bl.getString("curriculum");
		// getInt yields 0 when the extra is missing, so playback then starts at the first child.
		nowPlayIndex = bl.getInt("nowPlayIndex");
		if (null != curriculum) {

			try {
				JSONObject jsonObj = new JSONObject(curriculum);
				this.curriculumId = jsonObj.getString("id");
				this.curriculumChilds = jsonObj
						.getJSONArray("curriculumChilds");

				// The title and definition labels are filled here only for the start index;
				// startPlayback itself does not touch them.
				if (null != curriculumChilds && curriculumChilds.length() > nowPlayIndex) {
					JSONObject curriculumChild = curriculumChilds
							.getJSONObject(nowPlayIndex);
					String definition = curriculumChild
							.getString("definition");
					String name = curriculumChild.getString("name");
					ivVideoDefinition.setText(definition);
					video_titel.setText(name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		surfaceHolder = surfaceView.getHolder();
		// startPlayback runs from surfaceCreated, so the player is only created once the surface
		// exists, and is torn down again in surfaceDestroyed.
		surfaceHolder.addCallback(this);
	
		lvVideoRatioList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					/**
					 * 画面比例切换
					 */
					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						int dw = PlayVideoActivity.this.getWindow()
								.getDecorView().getWidth();
						int dh = PlayVideoActivity.this.getWindow()
								.getDecorView().getHeight();
						System.out.println("-----------dw-----" + dw);
						System.out.println("-----------dh-----" + dh);

						ViewGroup.LayoutParams lp = surfaceView
								.getLayoutParams();
						double ratio;
						switch (position) {
						case 0:
							changeSurfaceLayout(videoW, videoH);
							break;
						case 1:
							// The frame is the largest of this height-to-width quotient that fits
							// the decor view, truncated to int.
							ratio = NumberUtil.div(9.0, 16.0, 2);
							// The two min calls fit the frame inside the decor view: height is cut
							// to width times the quotient, then width is cut to the new height
							// divided by it.
							dh = (int) Math.min(dh, dw * ratio);
							dw = (int) Math.min(dw, dh / ratio);
							lp.width = dw;
							lp.height = dh;
							surfaceView.setLayoutParams(lp);
							break;
						case 2:
							// With a quotient of 0.75 and a 1920 by 1080 decor view, dh =
							// min(1080, 1440) = 1080 and dw = min(1920, 1440) = 1440, giving a
							// 1440 by 1080 frame.
							ratio = NumberUtil.div(3.0, 4.0, 2);
							dh = (int) Math.min(dh, dw * ratio);
							dw = (int) Math.min(dw, dh / ratio);
							lp.width = dw;
							lp.height = dh;
							surfaceView.setLayoutParams(lp);
							break;
						case 3:
							// Fills the decor view exactly, so the picture is stretched if its
							// shape differs.
							lp.width = dw;
							lp.height = dh;
							surfaceView.setLayoutParams(lp);
							break;
						}

						// Tells the adapter which row is selected so the list can show the current
						// choice.
						videoRatioListAdapter.setiTool(null, position);
					}
				});

		/**
		 * 播放按钮点击事件
		 */
		ivVideoPause.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The press state only swaps the icon; the actual pause or resume happens on
				// release, and returning true keeps the release event coming to this listener.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mMediaPlayer.isPlaying()) {
						ivVideoPause.setImageResource(R.drawable.icon_pause_0);
					} else {
						ivVideoPause
								.setImageResource(R.drawable.icon_blue_play_triangle);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (mMediaPlayer.isPlaying()) {
						ivVideoPause
								.setImageResource(R.drawable.icon_while_play);
						mMediaPlayer.pause();
						// Stopping the progress ticks while paused keeps the clock and comment
						// queue from advancing; they are restarted on resume.
						mHandler.removeMessages(SHOW_PROGRESS);
					} else {
						ivVideoPause.setImageResource(R.drawable.icon_pause_1);
						mMediaPlayer.play();
						mHandler.sendEmptyMessage(SHOW_PROGRESS);
					}
					break;
				}
				return true;
			}
		});
		// 隐藏选择窗口栏
		hideSelectTab();

		startBarrage();
		isCollection();

	}

	private void startPlayback() {


		// Reads the child at nowPlayIndex; its "video" path is appended to videoURL, and its id
		// becomes cid, which the like request and comment lookup below use.
		if (null != curriculumChilds
				&& curriculumChilds.length() > this.nowPlayIndex) {
			try {
				JSONObject jsonObj = curriculumChilds
						.getJSONObject(this.nowPlayIndex);
				this.pathUri = jsonObj.getString("video");
				this.cid = jsonObj.getString("id");
				this.nowVideoPath = this.videoURL + this.pathUri;
				addCurriculumChildLike();
				getBarrageDate(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mUri = null;
		mUri = Uri.parse(this.nowVideoPath);
		boolean is_software_codec = getIntent().getBooleanExtra(
				PLAY_IS_SOFTWARE_CODEC, false);
		Log.i("sno",
				is_software_codec ? "using SOFTWARE CODEC" : "using FULL CODEC");
		// Cleared for each new player so the progress loop stays idle until the new player reports
		// it is ready.
		mCanSeek = false;
		if (mUri != null) {
			mMediaPlayer = new MediaPlayer(this);
			mMediaPlayer.setVideoView(this.surfaceView);
			mMediaPlayer.setOnVideoSizeChangedListener(this);

			surfaceView.setKeepScreenOn(true);
			// The software flag comes from the intent and only changes which setDataSource
			// overload is used.
			if (is_software_codec)
				mMediaPlayer.setDataSource(mUri, true);
			else
				mMediaPlayer.setDataSource(mUri);
			mMediaPlayer.setEventListener(mMediaPlayerListener);
			mMediaPlayer.setOnHardwareAccelerationErrorListener(this);
			mMediaPlayer.play();
		}

	}

	/**
	 * Listeners are removed before stop and release so no callbacks reach this activity for a
	 * player that is being released; the progress messages are dropped first for the same reason.
	 */
	private void stopPlayback() {

		if (mMediaPlayer != null && mHandler != null) {
			mHandler.removeMessages(SHOW_PROGRESS);
			mMediaPlayer.removeOnVideoSizeChangedListener();
			mMediaPlayer.setEventListener(null);
			surfaceView.setKeepScreenOn(false);
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaplayer, int width,
			int height) {
		// A zero width or height would make the aspect ratio below undefined, so such reports are
		// ignored and the last size is kept.
		if (width * height == 0)
			return;

		videoW = width;
		videoH = height;
		changeSurfaceLayout(width, height);
	}

	/**
	 * Sizes the SurfaceView to the largest frame with the video's aspect ratio that fits the decor
	 * view, and refreshes the total duration label.
	 */
	private void changeSurfaceLayout(int width, int height) {

		int max = (int) mMediaPlayer.getLength();
		tvVideoMaxTime.setText(getStringHMS(max));

		int dw = PlayVideoActivity.this.getWindow().getDecorView().getWidth();
		int dh = PlayVideoActivity.this.getWindow().getDecorView().getHeight();

		if (mMediaPlayer != null){
			mMediaPlayer.setWindowSize(dw, dh);
		}
		
		// get screen size
		double dw_d = dw;
		double dh_d = dh;

		// calculate aspect ratio
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The decor view may still report the old orientation's size, so width and height are
		// swapped when their shape disagrees with the configured orientation.
		if ((dw > dh && isPortrait) || (dw < dh && !isPortrait)) {
			double d = dw_d;
			dw_d = dh_d;
			dh_d = d;
		}
		// A zero product means either the window or the video has no size yet, so nothing is laid
		// out.
		if (dw_d * dh_d == 0 || width * height == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// calculate display aspect ratio
		double ar = (double) width / (double) height;
		// If the display is relatively narrower than the video, the width is kept and the height
		// shrinks; otherwise the height is kept. A 640 by 480 video (ar 1.333) on 1920 by 1080
		// (dar 1.778) gives a 1440 by 1080 frame.
		double dar = dw_d / dh_d;

		if (dar < ar)
			dh_d = dw_d / ar;
		else
			dw_d = dh_d * ar;

		// set display size
		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		// Width is rounded up, then the height is set a second time rounded down, so it never
		// exceeds the fitted height.
		lp.width = (int) Math.ceil(dw_d);
		lp.height = (int) Math.ceil(dh_d);
		surfaceView.setLayoutParams(lp);
		lp = surfaceView.getLayoutParams();
		lp.height = (int) Math.floor(dh_d);
		surfaceView.setLayoutParams(lp);
		surfaceView.invalidate();
	}

	@Override
	public void eventHardwareAccelerationError() {
		Log.i(TAG, "eventHardwareAccelerationError");
	}

	/**
	 * Event type codes are matched as plain numbers; the log line in each case names the event.
	 */
	private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
		@Override
		public void onEvent(MediaPlayer.Event event) {
			switch (event.type) {

			case 259:
				Log.i(TAG, "MediaPlayer.Event.Buffering" + event.getBuffering());
				break;
			case 260:
				Log.i(TAG, "MediaPlayer.Event.Playing");

				sbVideoSeekBar.setMax((int) mMediaPlayer.getLength());
				tvVideoMaxTime.setText(getStringHMS(mMediaPlayer.getLength()));
				// The seek listener is attached only once playback has begun, so seek bar changes
				// before that do not call setTime.
				sbVideoSeekBar.setOnSeekBarChangeListener(mSeekListener);

				// Restores the saved position once per child; the key joins the child id and the
				// user id.
				if (!progressCid.equals(cid)) {
					progressCid = cid;
					long lMax = mMediaPlayer.getLength();
					String catalogProgress = SharedPreferencesUtil.getValue(
							PlayVideoActivity.this, "catalogProgress_" + cid
									+ application.getsUserId(), "0");
					System.out.println("----------------catalogProgress----------"
							+ catalogProgress);
					if (!"0".equals(catalogProgress)) {
						long lPro = Long.parseLong(catalogProgress);
						// A saved position within the last second is not restored; with a length
						// of 300000, a saved 299500 fails 299000 > 299500, so playback starts from
						// the beginning, while a saved 120000 is restored.
						if (lMax - 1000 > lPro)
							mMediaPlayer.setTime(lPro);
					}
				}

				break;
			case 261:
				Log.i(TAG, "MediaPlayer.Event.Paused");
				break;
			case 262:
				Log.i(TAG, "MediaPlayer.Event.Stopped");
				break;
			case 265:
				Log.i(TAG, "MediaPlayer.Event.EndReached");

				if (null != curriculumChilds && curriculumChilds.length() > 0) {

					// The position reached is stored as this child's progress, and the stored
					// maximum is raised only if this position is higher.
					SharedPreferencesUtil.setValue(PlayVideoActivity.this,
							"catalogProgress_" + cid + application.getsUserId(),
							nowPlayTime + "");

					String catalogProgress = SharedPreferencesUtil.getValue(
							PlayVideoActivity.this, "catalogProgressMax_" + cid
									+ application.getsUserId(), "0");

					int iProgressMax = Integer.parseInt(catalogProgress);
					if (nowPlayTime > iProgressMax) {
						SharedPreferencesUtil.setValue(PlayVideoActivity.this,
								"catalogProgressMax_" + cid
										+ application.getsUserId(),
								nowPlayTime + "");
					}

					// After the last child, playback restarts at index 0; this branch returns
					// without updating the title and definition labels.
					if (curriculumChilds.length() - 1 == nowPlayIndex) {
						nowPlayIndex = 0;
						stopPlayback();
						startPlayback();
						return;
					}

					nowPlayIndex += 1;
					// The old player is released before startPlayback builds a new one for the
					// next index on the same surface.
					stopPlayback();
					startPlayback();
					try {
						JSONObject curriculumChild = curriculumChilds
								.getJSONObject(nowPlayIndex);
						String definition = curriculumChild
								.getString("definition");
						String name = curriculumChild.getString("name");
						ivVideoDefinition.setText(definition);
						video_titel.setText(name);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				break;
			case 266:
				Log.i(TAG, "MediaPlayer.Event.EncounteredError");
				break;
			case 268:
				// 开始定时刷新播放进度
				mCanSeek = true;
				// Starts the progress loop, which keeps rescheduling itself now that mCanSeek is
				// true.
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPlayback();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPlayback();
	}

	@Override
	@OnClick(value = { 2131559265, 2131559470, 2131559256, 2131559260,
			2131559278, 2131559285, 2131559263, 2131559267, 2131559261,
			2131559266, 2131559286 })
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.ivVideoClickLike:// 点赞
			// isClickLike is set from the server by isCollection and by a successful like request,
			// so a second like only shows a toast.
			if (isClickLike) {
				Toast.makeText(this, "再赞我会骄傲的哦", Toast.LENGTH_SHORT).show();
			} else {
				addCurriculumLike();
			}

			break;

		case R.id.ivLockScreen:// 锁屏

			if (isLockScreen) {
				isLockScreen = false;
				ivLockScreen.setImageResource(R.drawable.icon_lock_screen_0);

				bottom_side_bar.setVisibility(View.VISIBLE);
				rightSideBar.setVisibility(View.VISIBLE);
				top_side_bar.setVisibility(View.VISIBLE);

			} else {
				// Locking also clears isSideBarShow so the next tap on the video takes the show
				// branch, which then shows only the left bar.
				isLockScreen = true;
				isSideBarShow = false;
				ivLockScreen.setImageResource(R.drawable.icon_lock_screen_1);
				left_side_bar.setVisibility(View.INVISIBLE);
				bottom_side_bar.setVisibility(View.INVISIBLE);
				rightSideBar.setVisibility(View.INVISIBLE);
				top_side_bar.setVisibility(View.INVISIBLE);

			}

			break;

		case R.id.ivVideoBarrageBtn:// 发送弹幕按钮
			// Toggles between the comment entry box and the progress bar, which share the same
			// place at the bottom.
			if (isShowrlSendBarrage) {
				isShowrlSendBarrage = false;
				rlVideoProgressBar.setVisibility(View.VISIBLE);
				rlSendBarrageBg.setVisibility(View.INVISIBLE);

			} else {
				isShowrlSendBarrage = true;
				rlSendBarrageBg.setVisibility(View.VISIBLE);
				rlVideoProgressBar.setVisibility(View.INVISIBLE);

			}

			break;

		case R.id.video_surface:
			if (this.isSideBarShow) {
				isSideBarShow = false;
				rightSideBar.setVisibility(View.INVISIBLE);
				top_side_bar.setVisibility(View.INVISIBLE);
				left_side_bar.setVisibility(View.INVISIBLE);
				bottom_side_bar.setVisibility(View.INVISIBLE);

				if (right_setting_bar.getVisibility() == View.VISIBLE) {
					right_setting_bar.setVisibility(View.GONE);
					ivVideoSetting
							.setImageResource(R.drawable.icon_voide_setting_0);
				}
			} else {
				// Showing the bars also starts a new auto-hide countdown.
				isSideBarShow = true;
				hideSelectTab();
				if (isLockScreen == false) {
					bottom_side_bar.setVisibility(View.VISIBLE);
					rightSideBar.setVisibility(View.VISIBLE);
					top_side_bar.setVisibility(View.VISIBLE);
				}
				left_side_bar.setVisibility(View.VISIBLE);

			}

			break;
		case R.id.video_back:
			finish();
			break;
		case R.id.ivVideoSetting:
			if (this.right_setting_bar.getVisibility() == View.GONE) {
				right_setting_bar.setVisibility(View.VISIBLE);
				ivVideoSetting
						.setImageResource(R.drawable.icon_voide_setting_1);
			} else {
				right_setting_bar.setVisibility(View.GONE);
				ivVideoSetting
						.setImageResource(R.drawable.icon_voide_setting_0);
			}
			break;

		case R.id.ivVideoCollection:// 收藏
			// The collection flag decides between the remove and add requests; either one updates
			// the flag and icon only on a success reply.
			if (this.isCollectionCurriculum) {
				delCollection();
			} else {
				addCurriculumCollection();
			}
			break;

		case R.id.tvSendBarrageBtn:// 发送按钮

			sendBarrage();

			break;
		// The comment switch reuses isOnPause, which onResume and onPause also set, so comments
		// are shown again after the activity resumes.
		case R.id.ivBarrageSwitch:// 开关弹幕
			Log.i("VideoShow", "-------弹幕开关---------" + this.isOnPause);
			if (this.isOnPause) {
				isOnPause = false;
				ivBarrageSwitch
						.setImageResource(R.drawable.icon_barrage_switch_0);
				rlBarrageView.setVisibility(View.VISIBLE);
			} else {
				isOnPause = true;
				ivBarrageSwitch
						.setImageResource(R.drawable.icon_barrage_switch_1);
				rlBarrageView.setVisibility(View.GONE);
			}
			break;
		case R.id.right_setting_bar:
			if (this.right_setting_bar.getVisibility() == View.VISIBLE) {
				right_setting_bar.setVisibility(View.GONE);
				ivVideoSetting
						.setImageResource(R.drawable.icon_voide_setting_0);
			}
			break;
		}

	}

	/**
	 * 隐藏选择项
	 */
	public void hideSelectTab() {
		// Polls every 300 ms for up to ten rounds; if the bars are hidden earlier the thread ends
		// quietly, otherwise after about three seconds it asks the handler to hide them.
		new Thread() {
			public void run() {
				try {
					int count = 0;
					while (true) {
						if (!isSideBarShow) {
							break;
						} else {
							Thread.sleep(300);
						}
						count++;
						if (count == 10) {
							break;
						}
					}

					if (count == 10) {
						handler.sendEmptyMessage(5);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private boolean isSubmit;

	/**
	 * 提交弹幕数据
	 * 
	 * @param content
	 */
	private void submitEvaluate(final String content) {

		// isSubmit allows one comment request at a time; it is cleared once the server has
		// replied, before the reply is parsed.
		if (!isSubmit) {
			isSubmit = true;
			new Thread() {

				@Override
				public void run() {
					String url;
					url = prefix
							+ "curriculumChildEvaluate/addCurriculumChildEvaluate";
					List<NameValuePair> datas = new ArrayList<NameValuePair>();
					datas.add(new BasicNameValuePair("user.id", application
							.getsUserId()));
					datas.add(new BasicNameValuePair("cid", cid));
					datas.add(new BasicNameValuePair("content", content));
					// The comment is stamped with the current playback second so that
					// getBarrageDate can replay it at that point.
					datas.add(new BasicNameValuePair("nowSecond", nowSecond
							+ ""));

					String reString = CommanHttpPostOrGet.doPost(url, datas);
					System.out.println(reString);
					isSubmit = false;
					try {
						JSONObject jsonObject = new JSONObject(reString);
						jsonObject.getInt("errcode");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}.start();
		}

	}

	/**
	 * 查找课程视频评价列表
	 */
	private void findCurriculumChildEvaluates() {
		// The reply is kept under the child it was asked for, even if playback has moved on.
		final String cid = this.cid;
		new Thread() {

			@Override
			public void run() {
				String urlString = prefix
						+ "curriculumChildEvaluate/findCurriculumChildEvaluates?uid="
						+ application.getsUserId() + "&cid=" + cid;
				String reString = CommanHttpPostOrGet.doGet(urlString);
				System.out.println(reString);
				try {
					JSONObject jsonObj = new JSONObject(reString);

					int errCode = jsonObj.getInt("errcode");
					// An errcode of 1 marks success; on any other code the cache is left empty, so
					// a later call to getBarrageDate(0) asks again.
					if (errCode == 1) {
						// 解析数据成功
						final JSONArray curriculumChildEvaluates = jsonObj
								.getJSONArray("curriculumChildEvaluates");
						// The cache and the comment queue are used on the main thread only.
						mHandler.post(new Runnable() {
							public void run() {
								PlayVideoActivity.this.curriculumChildEvaluates.put(
										cid, curriculumChildEvaluates);
								// With type 1, getBarrageDate keeps an empty array for this child,
								// so a child with no comments is not fetched again.
								getBarrageDate(1);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * 是否已经收藏课程及点赞
	 */
	private void isCollection() {
		new Thread() {
			public void run() {
				// Asks whether the user has collected this course and liked it; non-zero
				// "collection" and "curriculumLike" values set the two flags, and message 2
				// refreshes the collection icon.
				String urlString = prefix + "curriculumCollection/isCollection?"
						+ "uid=" + application.getsUserId() + "&cid="
						+ curriculumId + "&curriculumChildId=" + cid;
				String reString = CommanHttpPostOrGet.doGet(urlString);
				System.out.println(reString);
				try {
					JSONObject jsonObject = new JSONObject(reString);
					int errcode = jsonObject.getInt("errcode");
					if (errcode == 1) {// 操作成功

						int collection = jsonObject.getInt("collection");
						if (collection == 0) {
							isCollectionCurriculum = false;
						} else {
							isCollectionCurriculum = true;

						}
						int curriculumLike = jsonObject.getInt("curriculumLike");
						if (curriculumLike == 0) {
							isClickLike = false;
						} else {
							isClickLike = true;
						}

						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);

					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 删除收藏课程
	 */
	private void delCollection() {
		// On success the flag is cleared before message 7, so the handler shows the plain folder
		// icon and the removal toast.
		new Thread() {

			@Override
			public void run() {
				String url;
				url = prefix + "curriculumCollection/delCurriculumCollection";
				List<NameValuePair> datas = new java.util.ArrayList<NameValuePair>();
				datas.add(new BasicNameValuePair("uid", application
						.getsUserId()));
				datas.add(new BasicNameValuePair("cid", curriculumId));
				String reString = CommanHttpPostOrGet.doPost(url, datas);
				System.out.println(reString);
				try {
					JSONObject jsonObject = new JSONObject(reString);
					int errcode = jsonObject.getInt("errcode");
					if (errcode == 1) {// 操作成功
						isCollectionCurriculum = false;
						Message msg = Message.obtain();
						msg.what = 7;
						handler.sendMessage(msg);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
	}

	private boolean isSubmitCollection;

	/**
	 * 提交收藏课程
	 */
	private void addCurriculumCollection() {

		// isSubmitCollection keeps a second tap from starting another request until the server has
		// replied.
		if (!isSubmitCollection) {
			isSubmitCollection = true;
			new Thread() {

				@Override
				public void run() {
					String url;
					url = prefix + "curriculumCollection/addCurriculumCollection";
					List<NameValuePair> datas = new java.util.ArrayList<NameValuePair>();
					datas.add(new BasicNameValuePair("uid", application
							.getsUserId()));
					datas.add(new BasicNameValuePair("curriculum.id",
							curriculumId));
					String reString = CommanHttpPostOrGet.doPost(url, datas);
					System.out.println(reString);
					isSubmitCollection = false;
					try {
						JSONObject jsonObject = new JSONObject(reString);
						int errcode = jsonObject.getInt("errcode");
						if (errcode == 1) {// 操作成功
							isCollectionCurriculum = true;
							Message msg = Message.obtain();
							msg.what = 7;
							handler.sendMessage(msg);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}.start();
		}

	}

	/**
	 * 课程播放点赞
	 */
	private void addCurriculumChildLike() {
		// Sent once per child id; replaying a child after the list wraps around does not send it
		// again because lastcid is then the same id only if the list has one child.
		if (!lastcid.equals(cid)) {
			lastcid = cid;
			new Thread() {

				@Override
				public void run() {
					String url;
					url = prefix + "curriculumChildLike/addCurriculumChildLike";
					List<NameValuePair> datas = new java.util.ArrayList<NameValuePair>();
					datas.add(new BasicNameValuePair("uid", application
							.getsUserId()));
					datas.add(new BasicNameValuePair("cid", cid));
					datas.add(new BasicNameValuePair("curriculumId",
							curriculumId));

					String reString = CommanHttpPostOrGet.doPost(url, datas);
					System.out.println(reString);
					try {
						JSONObject jsonObject = new JSONObject(reString);
						jsonObject.getInt("errcode");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}.start();
		}
	}

	private boolean isSubmitClickLike;

	/**
	 * 课程点赞
	 */
	private void addCurriculumLike() {

		// isSubmitClickLike is shared with delCurriculumLike, so only one like or unlike request
		// can be in flight.
		if (!isSubmitClickLike) {
			isSubmitClickLike = true;
			new Thread() {

				@Override
				public void run() {
					String url;
					url = prefix + "curriculumLike/addCurriculumLike";
					List<NameValuePair> datas = new java.util.ArrayList<NameValuePair>();
					datas.add(new BasicNameValuePair("uid", application
							.getsUserId()));
					datas.add(new BasicNameValuePair("cid", curriculumId));
					String reString = CommanHttpPostOrGet.doPost(url, datas);
					System.out.println(reString);
					isSubmitClickLike = false;
					try {
						JSONObject jsonObject = new JSONObject(reString);
						int errcode = jsonObject.getInt("errcode");
						// Only a success reply sets isClickLike, which later tap handling relies
						// on to skip further requests.
						if (errcode == 1) {
							// 操作成功
							isClickLike = true;
							Message msg = Message.obtain();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			}.start();
		}

	}

	/**
	 * 取消课程点赞
	 */
	private void delCurriculumLike() {

		// Sends the child id rather than the course id, unlike addCurriculumLike; on success it
		// clears isClickLike and refreshes the icon.
		if (!isSubmitClickLike) {
			isSubmitClickLike = true;
			new Thread() {
				@Override
				public void run() {
					String url;
					url = prefix + "curriculumLike/delCurriculumLike";
					List<NameValuePair> datas = new java.util.ArrayList<NameValuePair>();
					datas.add(new BasicNameValuePair("uid", application
							.getsUserId()));

					datas.add(new BasicNameValuePair("cid", cid));
					String reString = CommanHttpPostOrGet.doPost(url, datas);
					System.out.println(reString);
					isSubmitClickLike = false;
					try {
						JSONObject jsonObject = new JSONObject(reString);
						int errcode = jsonObject.getInt("errcode");
						if (errcode == 1) {// 操作成功

							isClickLike = false;
							Message msg = Message.obtain();
							msg.what = 2;
							handler.sendMessage(msg);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			}.start();
		}
	}

	/**
	 * Set while the activity is paused or the comment switch is off; the display loop drops queued
	 * text while it is set.
	 */
	private boolean isOnPause = false;
	/**
	 * Text waiting to be shown as comments, filled on the main thread by getBarrageDate and
	 * sendBarrage and drained one item per display tick.
	 */
	private Queue<String> queue = new LinkedList<String>();

	private long total = 0;

	/**
	 * With type 0 and no cached comments for cid, this starts a fetch; otherwise, once per new
	 * second, it queues every cached comment whose "nowSecond" equals the current second.
	 */
	public void getBarrageDate(int iType) {

		List<String> listBarr = new ArrayList<String>();

		JSONArray evaluates = curriculumChildEvaluates.get(cid);

		// Type 1 comes from the fetch reply and makes sure an entry exists even if nothing was
		// cached.
		if (iType == 1) {
			if (evaluates == null) {
				evaluates = new JSONArray();
				curriculumChildEvaluates.put(cid, evaluates);
			}
		}

		if (evaluates != null) {
			System.out.println("----------------nowSecond-----------------"
					+ nowSecond);
			System.out.println("----------------lastNowSecond-----------------"
					+ lastNowSecond);

			// Ticks arrive up to once a second and can land twice in the same second, so comparing
			// with lastNowSecond queues each second's comments once; at second 12 the entries
			// stamped 12 are queued, and a second tick at 12 adds nothing.
			if (lastNowSecond != nowSecond) {
				lastNowSecond = nowSecond;
				for (int i = 0; i < evaluates.length(); i++) {
					try {
						JSONObject curriculumChildEvaluate = evaluates
								.getJSONObject(i);
						int second = curriculumChildEvaluate.getInt("nowSecond");
						System.out.println("----------------second-----------------"
								+ second);
						if (nowSecond == second) {
							String content = curriculumChildEvaluate
									.getString("content");
							listBarr.add(content);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			for (int i = 0; i < listBarr.size(); i++) {
				queue.offer(listBarr.get(i));
			}

		} else {
			findCurriculumChildEvaluates();
		}

	}

	/**
	 * 发送弹幕
	 */
	private void sendBarrage() {
		// While an earlier comment request is still waiting for a reply, a new one is refused with
		// a toast.
		if (this.isSubmit) {
			Toast.makeText(this, "正在发送上一个弹幕,请稍候重试.", Toast.LENGTH_SHORT).show();
		} else {

			String content = etBarrageText.getText().toString();
			if (null != content && content.length() > 0) {
				// The text is queued straight away so it appears on screen without waiting for the
				// server.
				queue.offer(content);
				submitEvaluate(content);

				// The local copy is stamped with the current second so the comment is shown again
				// when playback reaches that second.
				JSONArray evaluates = this.curriculumChildEvaluates.get(cid);
				if (evaluates == null) {
					evaluates = new JSONArray();
				}
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("content", content);
					jsonObject.put("nowSecond", nowSecond);

					evaluates.put(jsonObject);
				} catch (JSONException e) {

					e.printStackTrace();
				}

				// The input is cleared and the soft keyboard closed only after a non-empty comment
				// has been handled.
				etBarrageText.setText("");
				Utils.closeSoftInput(PlayVideoActivity.this);//虚拟键盘关闭
			} else {
				Toast.makeText(this, "弹幕内容不能为空", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Started once from onCreate and stopped by closeBarrage in onDestroy; the runnable reposts
	 * itself, so it keeps running while the activity exists.
	 */
	public void startBarrage() {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Created on the main thread, so BarrageView rows are added to rlBarrageView from the UI
		// thread.
		handlerBarrage = new Handler();
		barrageRunnable = new Runnable() {
			public void run() {
				total++;
				// At most one queued text is shown per tick, so a burst of comments is spread out
				// at one every 500 ms.
				String text = queue.poll();
				if (!isOnPause && text != null) {
					Log.e("azzz", "发送弹幕");
					BarrageView bView = new BarrageView(PlayVideoActivity.this);// 创建显示文字
					bView.setText(text);
					rlBarrageView.addView(bView, lp);
				}
				// 每隔500毫秒检查一次是否需要添加弹幕
				handlerBarrage.postDelayed(this, DELAY_TIME);
			}
		};
		// The first tick runs as soon as the main thread is free; later ticks follow every
		// DELAY_TIME milliseconds.
		handlerBarrage.post(barrageRunnable);
	}

	public void closeBarrage() {
		if (handlerBarrage != null && barrageRunnable != null)
			handlerBarrage.removeCallbacks(barrageRunnable);
	}

	public String getStringHMS(long ms) {
		// The milliseconds are shifted by minus the default zone's raw offset before formatting;
		// in a zone with a raw offset of 3600000, an input of 90000 is passed on as -3510000.
		return DateUtil.getStringHMS(ms
				- TimeZone.getDefault().getRawOffset());
	}

	private long nowPlayTime;
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Progress ticks stop while the user drags, so they do not move the thumb away from
			// the user's finger.
			if (mMediaPlayer.isPlaying())
				mHandler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (mMediaPlayer.isPlaying()) {
				// Ticks resume after DELAY_TIME, which gives the player time to reach the new
				// position first.
				Message nmsg = mHandler.obtainMessage(SHOW_PROGRESS);
				mHandler.sendMessageDelayed(nmsg, DELAY_TIME);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int time, boolean fromUser) {
			// Changes made by the progress ticks call setProgress as well, so only user changes
			// issue a seek.
			if (!fromUser)
				return;
			// The seek bar's maximum is the media length in milliseconds, so the progress value
			// passes straight to setTime.
			mMediaPlayer.setTime(time);

			// The displayed time follows the seek bar instead of the
			// player's timestamp, so the thumb updates at once
			tvVideoNowTime.setText(getStringHMS(time));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the comment display loop so it no longer posts itself after the activity is gone.
		closeBarrage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing isOnPause here also turns the comment switch state back to on.
		isOnPause = false;
		Log.i("AnswerActivity", "------------onResume-----------");
		
		// Keeps the screen on while the activity is in front; the matching release is in onPause.
		wakeLock.acquire();
		if (mMediaPlayer != null) {
			try {
				ivVideoPause.setImageResource(R.drawable.icon_pause_1);

				// Restarts the progress ticks together with playback, after onPause removed them.
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
				mMediaPlayer.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Comment text that reaches the display loop while this is set is polled and dropped, not
		// kept for later.
		isOnPause = true;
		Log.i("AnswerActivity", "------------onPause-----------");
		
		wakeLock.release();
		// Stores the last position from the progress ticks under this child's progress key, and
		// raises the stored maximum if this position is higher; the Playing event reads the
		// progress key back on the next play of this child.
		if (null != curriculumChilds && curriculumChilds.length() > 0) {

			SharedPreferencesUtil.setValue(PlayVideoActivity.this,
					"catalogProgress_" + cid + application.getsUserId(),
					nowPlayTime + "");

			String catalogProgress = SharedPreferencesUtil.getValue(
					PlayVideoActivity.this, "catalogProgressMax_" + cid
							+ application.getsUserId(), "0");

			// The stored maximum is parsed as an int, while the value written is the long
			// nowPlayTime turned into text.
			int iProgressMax = Integer.parseInt(catalogProgress);
			if (nowPlayTime > iProgressMax) {
				SharedPreferencesUtil.setValue(PlayVideoActivity.this,
						"catalogProgressMax_" + cid
								+ application.getsUserId(), nowPlayTime + "");
			}

		}

		if (mMediaPlayer != null) {
			try {
				ivVideoPause.setImageResource(R.drawable.icon_while_play);

				// Progress ticks are removed before pausing so the clock and comment queue stop
				// while the activity is in the background.
				mHandler.removeMessages(SHOW_PROGRESS);
				mMediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
