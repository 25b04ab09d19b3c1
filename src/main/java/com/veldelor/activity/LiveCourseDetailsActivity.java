/*
 * Shows one live course from the JSON "group" extra, loads its comments and teacher card from the
 * server, and lets the user post comments, mute commenters and enter the live room. Each request
 * made in this class runs on a new Thread and reports back through the single handler with a
 * message code. The handler first dismisses the shared loading dialog, then acts: 1 fills the
 * teacher card and comment list, 2 replaces the list after a post, 3 opens the room or toasts the
 * lesson state, 4 and 5 handle a refused post, 9 and 10 report a mute. The teacher JSON and
 * favourite count written by the comment fetch are read later by codes 1 and 3. The uid that a
 * list tap stores as a tag on the mute dialog's nickname view is the one a mute request sends.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.LiveCourseEvaluateAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.LiveCourseEvaluate;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.DateUtil;
import com.veldelor.utils.Utils;
import com.veldelor.video.show.GetCourseInfo;
import com.veldelor.video.show.VideoShow;
import com.veldelor.video.show.VideoShowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播课程详情
 */
public class LiveCourseDetailsActivity extends Activity implements OnClickListener, OnLayoutChangeListener {

	//直播课程背景
	@ViewInject(R.id.live_course_details_bg) private ImageView live_course_details_bg;
	//标题
	@ViewInject(R.id.tvLiveCourseDetailsTitle) private TextView tvLiveCourseDetailsTitle;
	//课程开课时间
	@ViewInject(R.id.tvStartDateVal) private TextView tvStartDateVal;
	//课程简介
	@ViewInject(R.id.brief_tv) private TextView brief_tv;
	//收藏
	@ViewInject(R.id.collection_number_tv) private TextView collection_number_tv;
	//价格
	@ViewInject(R.id.tvLiveCourseDetailsPrice) private TextView tvLiveCourseDetailsPrice;
	//参与人数
	@ViewInject(R.id.tvLiveCourseDetailsTotal) private TextView tvLiveCourseDetailsTotal;
	//直播已进行时长
	@ViewInject(R.id.tvLiveCourseDetailsTime) private TextView tvLiveCourseDetailsTime;
	//老师
	private JSONObject teacher;
	//评论列表
	@ViewInject(R.id.lvCourseEvaluateList) private ListView lvCourseEvaluateList;
	//评论/课程简介栏
	@ViewInject(R.id.tvCourseEvaluate) private TextView tvCourseEvaluate;//评论
	/**
	 * Tapping this label or tvCourseEvaluate switches between the two content panes below and
	 * moves the highlight colour and underline between the labels.
	 */
	@ViewInject(R.id.tvCourseIntroduce) private TextView tvCourseIntroduce;//课程简介
	@ViewInject(R.id.rlCourseEvaluate) private RelativeLayout rlCourseEvaluate;//课程评论内容
	@ViewInject(R.id.llTeachIntroduce) private LinearLayout llTeachIntroduce;//课程简介内容
	//老师头像
	@ViewInject(R.id.ivCourseTeachHead) private ImageView ivCourseTeachHead;
	//老师姓名
	@ViewInject(R.id.tvCourseTeachName) private TextView tvCourseTeachName;
	//老师分数
	@ViewInject(R.id.tvCourseTeachScore) private TextView tvCourseTeachScore;
	//老师ID
	@ViewInject(R.id.tvCourseTeachId) private TextView tvCourseTeachId;
	//星星Bar
	@ViewInject(R.id.rbCourseTeacherBar) private RatingBar rbCourseTeacherBar;
	//直播间按钮
	@ViewInject(R.id.tvToLiveCourse) private TextView tvToLiveCourse;
	//评论框
	@ViewInject(R.id.evCourseDetailsSendEvaluate) private EditText evCourseDetailsSendEvaluate;
	//禁言框
	@ViewInject(R.id.rlLiveCourseDetailsGag) private RelativeLayout rlLiveCourseDetailsGag;
	/**
	 * Its tag holds the uid of the last tapped comment's author, which addGag puts in the mute
	 * URL; its text only shows the name.
	 */
	@ViewInject(R.id.tvLiveCourseDetailsGagNickname) private TextView tvLiveCourseDetailsGagNickname;
	//被禁言提示框
	@ViewInject(R.id.rlLiveCourseDetailsDialog) private RelativeLayout rlLiveCourseDetailsDialog;
	/**
	 * Receives the unmute date from a refused post, handled as code 4.
	 */
	@ViewInject(R.id.rlLiveCourseDetailsDialogTitle) private TextView rlLiveCourseDetailsDialogTitle;
	//RootView
	@ViewInject(R.id.svCourseDetailsRootView) private ScrollView svCourseDetailsRootView;
	//头像加载器
	private BitmapUtils bitmapUtils;
	//视频空间相关信息初始化
	private VideoShowInfo info;
	
	//课程ID
	private String gid;
	//老师ID
	private String tid;
	//前缀
	private String prefix;
	/**
	 * Favourite count as a string from the comment fetch; code 1 shows it and code 3 parses it
	 * into info.
	 */
	private String friendTotal;
	/**
	 * User id of the course assistant; a list tap opens the mute dialog for a role-2 user only if
	 * their own id equals this.
	 */
	private String assistant;
	//loading contorl
	private CommonLoading commonLoad;
	
	//评论集合
	List<LiveCourseEvaluate> liveCourseEvaluates;
	/**
	 * Wraps liveCourseEvaluates itself, so the list is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private LiveCourseEvaluateAdapter liveCourseEvaluateAdapter;
	private UserInfoApplication userInfoApplication;
	//权限
	private int jurisdiction;
	//返回新的评论集合
	JSONArray newGroupInfoEvaluates;
	
	/**
	 * Set on touch-up before the course request and cleared only when code 3 arrives, so repeated
	 * taps don't start another request while one is pending.
	 */
	private boolean isGetCourseInfo;
	/**
	 * Must equal the handler's case 3, since GetCourseInfo is given this value as the code of its
	 * reply.
	 */
	private final int GETCOURSEINFO = 3;
	
	private int screenHeight = 0;//屏幕高度
	/**
	 * Two thirds of the screen or more must remain after a layout change; a larger shrink of the
	 * scroll view is taken as the soft keyboard opening.
	 */
	private int keyHeight = 0; //软件盘弹起后所占高度阀值
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.live_course_details_layout);
		// Injection must run after setContentView, because the annotated fields are looked up in
		// that layout and init uses them at once.
		ViewUtils.inject(this);
		// Paired with popActivity in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}
	
	private void init() {
		info = new VideoShowInfo();
		bitmapUtils = new BitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.icon_teacher_info_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_teacher_info_bg);
		userInfoApplication = (UserInfoApplication) this.getApplicationContext();
		// Example: a 1920-pixel-high display gives keyHeight 640.
		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight(); //获取屏幕高度
		keyHeight = screenHeight/3;//弹起高度为屏幕高度的1/3
		// Role level used for posting (sent as the comment flag) and for mute rights: 2 is an
		// assistant, 3 a teacher.
		jurisdiction = userInfoApplication.getJurisdiction();
		prefix = getString(R.string.prefix);
		commonLoad = new CommonLoading();
		liveCourseEvaluates = new ArrayList<LiveCourseEvaluate>();
		liveCourseEvaluateAdapter = new LiveCourseEvaluateAdapter(this, liveCourseEvaluates);
		lvCourseEvaluateList.setAdapter(liveCourseEvaluateAdapter);
		
		// getExtras() must be non-null; when "group" is missing the header keeps its layout
		// defaults but the comment fetch below still runs.
		String group = this.getIntent().getExtras().getString("group");
		if (group != null) { //显示课程信息
			try {
				JSONObject groupJson = new JSONObject(group);
				gid = groupJson.getString("id");
				tid = groupJson.getString("createrId");
				assistant = groupJson.getString("assistant");
				int lessonstate = groupJson.getInt("lessonstate");
				// Any lessonstate other than 0 counts as started here, so the elapsed time is
				// shown for states 1, 2 and 3 alike.
				if (lessonstate != 0) {//直播开始了
					String nowDateTime = DateUtil.getStringCurrentDateTime();
					String beginTime = groupJson.getString("actualBeginDate");
					long msec = DateUtil.getDiffMsec(nowDateTime, beginTime);
					// The difference has the default zone's raw offset taken off before
					// formatting; in a UTC+8 zone that removes 28,800,000 ms.
					msec -= TimeZone.getDefault().getRawOffset();
					tvLiveCourseDetailsTime.setText(DateUtil.getStringHMS(msec));
				}
				String poster = groupJson.getString("poster");
				// Poster paths come relative, so the server prefix is put in front; bitmapUtils
				// shows the default image while loading or on failure.
				bitmapUtils.display(live_course_details_bg, prefix + poster);
				tvLiveCourseDetailsTitle.setText(groupJson.getString("title"));
				tvStartDateVal.setText(groupJson.getString("beginTime"));
				brief_tv.setText("　　" + groupJson.getString("describe"));
				String price = groupJson.getString("price");
				// Only these three exact spellings show the free label; "0.000" or "0.5" are shown
				// as they come.
				if ("0".equals(price) || "0.0".equals(price) || "0.00".equals(price)) {
					price = "免费";
				}
				tvLiveCourseDetailsPrice.setText(price);
				tvLiveCourseDetailsTotal.setText(groupJson.getString("joinNum"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A touch listener is used instead of a click so the button can show a pressed colour on
		// down and restore it on up.
		tvToLiveCourse.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: //按下
					tvToLiveCourse.setTextColor(Color.parseColor("#47b0dd"));
					tvToLiveCourse.setBackgroundResource(R.drawable.round_17_frame_47b0dd);
					break;
				case MotionEvent.ACTION_UP: {//抬起
					tvToLiveCourse.setTextColor(Color.parseColor("#ffffff"));
					tvToLiveCourse.setBackgroundResource(R.drawable.round_17_frame_ffffff);
					if (!isGetCourseInfo) { //获取课程信息并且进入直播间
						isGetCourseInfo = true;
						// The reply arrives as code 3; the loading dialog is dismissed there, as
						// with every message.
						GetCourseInfo.getCourseInfoById(LiveCourseDetailsActivity.this, gid, handler, GETCOURSEINFO);
					}
				}break;
				}
				// Returning true consumes every touch, so the view never fires a normal click.
				return true;
			}
		});
		
		lvCourseEvaluateList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LiveCourseEvaluate liveCourseEvaluate = liveCourseEvaluates.get(position);
				// The uid is stored whatever the role, but the mute dialog that uses it only opens
				// for roles 2 and 3.
				tvLiveCourseDetailsGagNickname.setTag(liveCourseEvaluate.getUid());
				if (jurisdiction == 2) {//助教
					// An assistant may mute only in courses where they are the listed assistant; a
					// teacher (role 3) may mute in any course.
					if (userInfoApplication.getsUserId().equals(assistant))
						showLiveCourseDetailsGag(liveCourseEvaluate.getName());
				} else if (jurisdiction == 3){//老师
					showLiveCourseDetailsGag(liveCourseEvaluate.getName());
				}
			}
		});
		
		// Runs after the adapter is set, since its reply (code 1) adds into liveCourseEvaluates.
		findGroupInfoEvaluateByGid();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Attached here rather than in onCreate so it is present whenever the screen is shown.
		svCourseDetailsRootView.addOnLayoutChangeListener(this);
	}
	
	private void showLiveCourseDetailsGag(String nickname) {
		if (rlLiveCourseDetailsGag.getVisibility() == View.GONE)
			rlLiveCourseDetailsGag.setVisibility(View.VISIBLE);
		tvLiveCourseDetailsGagNickname.setText(nickname);
	}
	
	@OnClick({R.id.live_course_details_back_btn, R.id.tvCourseEvaluate, R.id.tvCourseIntroduce, R.id.btnCourseDetailsSendEvaluate, R.id.rlLiveCourseDetailsGag, R.id.tvLiveCourseDetailsDialogCancel,R.id.tvLiveCourseDetailsDialogConfirm,R.id.tvLiveCourseDetailsGag_1, R.id.tvLiveCourseDetailsGag_2, R.id.tvLiveCourseDetailsGag_3, R.id.tvLiveCourseDetailsGag_4})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.live_course_details_back_btn:
			finish();
			break;
		case R.id.tvCourseEvaluate://课程评论
			if (rlCourseEvaluate.getVisibility() == View.GONE)
				rlCourseEvaluate.setVisibility(View.VISIBLE);
			if (llTeachIntroduce.getVisibility() == View.VISIBLE)
				llTeachIntroduce.setVisibility(View.GONE);
			tvCourseEvaluate.setTextColor(Color.parseColor("#47B0DD"));
			tvCourseEvaluate.setBackgroundResource(R.drawable.frame_bottom_47b0dd);
			
			tvCourseIntroduce.setTextColor(Color.parseColor("#000000"));
			tvCourseIntroduce.setBackgroundResource(0);
			break;
		case R.id.tvCourseIntroduce://课程简介
			if (llTeachIntroduce.getVisibility() == View.GONE)
				llTeachIntroduce.setVisibility(View.VISIBLE);
			if (rlCourseEvaluate.getVisibility() == View.VISIBLE)
				rlCourseEvaluate.setVisibility(View.GONE);
			tvCourseIntroduce.setTextColor(Color.parseColor("#47B0DD"));
			tvCourseIntroduce.setBackgroundResource(R.drawable.frame_bottom_47b0dd);
			
			tvCourseEvaluate.setTextColor(Color.parseColor("#000000"));
			tvCourseEvaluate.setBackgroundResource(0);
			break;
		case R.id.btnCourseDetailsSendEvaluate://评论
			String content = evCourseDetailsSendEvaluate.getText().toString();
			// Only the length is checked, so an empty box is posted too; at 201 characters or more
			// nothing is sent and the text stays.
			if (content.length() <= 200) {
				addGroupInfoEvaluate(content);
				// The box is cleared before the server answers; code 5 puts the text back if the
				// post fails.
				evCourseDetailsSendEvaluate.setText("");
				Utils.closeSoftInput(this);
			} else {
				Toast.makeText(this, "评论字数不能超过200个字", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.rlLiveCourseDetailsGag:
			if (rlLiveCourseDetailsGag.getVisibility() == View.VISIBLE)
				rlLiveCourseDetailsGag.setVisibility(View.GONE);
			break;
		case R.id.tvLiveCourseDetailsGag_1: //10分钟
			addGag(10);
			break;
		case R.id.tvLiveCourseDetailsGag_2: //30分钟
			addGag(30);
			break;
		case R.id.tvLiveCourseDetailsGag_3: //60分钟
			addGag(60);
			break;
		case R.id.tvLiveCourseDetailsGag_4: //1天
			// A day is sent as 1440 minutes.
			addGag(1440);
			break;
		case R.id.tvLiveCourseDetailsDialogCancel:
			if (rlLiveCourseDetailsDialog.getVisibility() == View.VISIBLE)
				rlLiveCourseDetailsDialog.setVisibility(View.GONE);
			break;
		// Confirm and cancel both only close the muted notice; neither sends anything.
		case R.id.tvLiveCourseDetailsDialogConfirm:
			if (rlLiveCourseDetailsDialog.getVisibility() == View.VISIBLE)
				rlLiveCourseDetailsDialog.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * minute is sent unchanged as the mute length. errcode 1 produces message 9 and its toast,
	 * any other reply message 10 and a failure toast.
	 */
	private void addGag(final int minute) {
		commonLoad.createLoading(this, "加载中...");
		new Thread() {
			public void run() {
				// The uid is read from the nickname view's tag, so it belongs to the comment
				// tapped last before the dialog opened.
				String url = prefix + "user/gagDate?uid=" + tvLiveCourseDetailsGagNickname.getTag() + "&minute=" + minute;
				String result = CommanHttpPostOrGet.doGet(url);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("errcode") == 1) { //操作成功
						Message msg = Message.obtain();
						msg.what = 9;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(10);
					}
				} catch (JSONException e) {
					// A reply that is not JSON or lacks errcode is reported as a failure (code
					// 10).
					e.printStackTrace();
					handler.sendEmptyMessage(10);
				}
			};
		}.start();
	}
	
	/**
	 * 查询评论
	 */
	private void findGroupInfoEvaluateByGid() {
		commonLoad.createLoading(this, "加载中...");
		new Thread(){
			public void run() {
				// Both course id and teacher id go in the query; the reply carries the comments,
				// the teacher and the favourite count.
				String url = prefix + "groupInfoEvaluate/findGroupInfoEvaluateByGid?gid=" + gid + "&tid=" + tid;
				String result = CommanHttpPostOrGet.doGet(url);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("errcode") == 1) { //操作成功
						JSONArray groupInfoEvaluates = jsonObj.getJSONArray("groupInfoEvaluates");//评论
						// Written on this worker thread and read by the handler for codes 1 and 3;
						// if this fetch fails, teacher stays null and code 3 skips the teacher
						// fields.
						teacher = jsonObj.getJSONObject("user");//老师
						friendTotal = jsonObj.getString("friendTotal"); //收藏
						// Built apart from the adapter's list and handed over in msg.obj, so the
						// adapter's list is only touched on the UI thread.
						List<LiveCourseEvaluate> page = new ArrayList<LiveCourseEvaluate>();
						// Walks the array from last to first, so comments appear in the reverse of
						// server order; code 2 uses the same order.
						for (int i = groupInfoEvaluates.length() - 1; i >= 0; i--) {
							JSONObject groupInfoEvaluate = groupInfoEvaluates.getJSONObject(i);
							JSONObject user = groupInfoEvaluate.getJSONObject("user");
							LiveCourseEvaluate liveCourseEvaluate = new LiveCourseEvaluate();
							liveCourseEvaluate.setContent(groupInfoEvaluate.getString("content"));
							liveCourseEvaluate.setName(user.getString("uname"));
							liveCourseEvaluate.setUid(user.getString("id"));
							// flag is the poster's role level, the same value addGroupInfoEvaluate
							// sends from jurisdiction.
							liveCourseEvaluate.setRole(groupInfoEvaluate.getInt("flag"));
							page.add(liveCourseEvaluate);
						}
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = page;
			        	handler.sendMessage(msg);
					} else {
						// On failure code 0 only dismisses the loading dialog; the list stays
						// empty.
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	/**
	 * 添加评论
	 * @param content
	 */
	private void addGroupInfoEvaluate(final String content) {
		commonLoad.createLoading(this, "正在提交评论...");
		new Thread(){
			public void run() {
				String url = prefix + "groupInfoEvaluate/addGroupInfoEvaluate";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The current user id, course id, text and the user's role level as flag are
				// posted as form fields.
				params.add(new BasicNameValuePair("user.id", userInfoApplication.getsUserId()));
				params.add(new BasicNameValuePair("gid", gid));
				params.add(new BasicNameValuePair("content", content));
				params.add(new BasicNameValuePair("flag", jurisdiction + ""));
				String result = CommanHttpPostOrGet.doPost(url, params);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if (jsonObj.getInt("errcode") == 1) {
						// The reply holds the full updated comment list; it is kept in a field
						// because code 2 rebuilds the list from it.
						newGroupInfoEvaluates = jsonObj.getJSONArray("groupInfoEvaluates");
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
					} else if (jsonObj.getInt("errcode") == 3) {//禁言
						String gagDate = jsonObj.getString("gagDate");
						Message msg = Message.obtain();
						msg.obj = gagDate;
						msg.what = 4;
						handler.sendMessage(msg);
					} else {
						// Any other outcome returns the unsent text as code 5 so it can be put
						// back in the emptied box.
						handler.obtainMessage(5, content).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.obtainMessage(5, content).sendToTarget();
				}
			};
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every code, including 3 whose request was started by GetCourseInfo rather
			// than this class.
			dismissLoading();
			Bundle b = msg.getData();
			switch (msg.what) {
			case 1: 
				try {
					// The score is parsed from a string and used both as the displayed figure and
					// the star rating.
					float combinedScore = Float.parseFloat(teacher.getString("combinedScore"));
					String name = teacher.getString("uname");
					// A blank name is shown as a no-nickname label.
					if (name == null || name.length() == 0)
						name = "无昵称";
					tvCourseTeachName.setText(name);
					tvCourseTeachScore.setText(combinedScore+"分");
					tvCourseTeachId.setText("(" + teacher.getString("id") + ")");
					bitmapUtils.display(ivCourseTeachHead, prefix + teacher.getString("headUrl"));
					rbCourseTeacherBar.setRating(combinedScore);
					collection_number_tv.setText(friendTotal);
					// the comments the worker read join the adapter's list here, on the UI thread
					liveCourseEvaluates.addAll((List<LiveCourseEvaluate>) msg.obj);
					liveCourseEvaluateAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2: {//评论 
				try {
					// A successful post replaces the whole list with the server's copy, so the new
					// comment appears without a second fetch.
					liveCourseEvaluates.clear();
					for (int i = newGroupInfoEvaluates.length() - 1; i >= 0; i--) {
						JSONObject groupInfoEvaluate = newGroupInfoEvaluates.getJSONObject(i);
						JSONObject user = groupInfoEvaluate.getJSONObject("user");
						LiveCourseEvaluate liveCourseEvaluate = new LiveCourseEvaluate();
						liveCourseEvaluate.setContent(groupInfoEvaluate.getString("content"));
						liveCourseEvaluate.setName(user.getString("uname"));
						liveCourseEvaluate.setUid(user.getString("id"));
						liveCourseEvaluate.setRole(groupInfoEvaluate.getInt("flag"));
						liveCourseEvaluates.add(liveCourseEvaluate);
					}
					liveCourseEvaluateAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} break;
			case 3:{//进入直播间
				isGetCourseInfo = false;
				// The course reply comes as a JSON array string under the bundle key "data"; only
				// its first element is used.
				String data = b.getString("data");
				try {
					JSONArray jsonAry = new JSONArray(data);
					if (jsonAry.length() > 0) {
						JSONObject jsonObj = jsonAry.getJSONObject(0);
						info.setJoinNum(jsonObj.getString("joinNum"));
						info.setEndTime("2015-06-08 12:00");
						info.setId(jsonObj.getString("id"));
						info.setImage(prefix + jsonObj.getString("poster"));
						info.setPrice(jsonObj.getString("price"));
						info.setStartTime(jsonObj.getString("beginTime"));
						info.setStudentsNum("50");
						info.setTeacherId(jsonObj.getString("createrId"));
						info.setTeacherName(jsonObj.getString("createrName"));
						info.setTitel(jsonObj.getString("title"));
						info.setLessonstate(jsonObj.getInt("lessonstate"));
						info.setDescribe(jsonObj.getString("describe"));
						
						// Teacher data comes from the comment fetch, so it is set in its own try;
						// a null teacher or non-numeric favourite count leaves the rest of info as
						// set above.
						try {
							info.setFriendTotal(Integer.parseInt(friendTotal));
							info.setTeacherBrief(teacher.getString("brief"));
							info.setTeacherHead(prefix + teacher.getString("headUrl"));
							// Replaces the createrName set above with the teacher's uname when
							// that is available.
							info.setTeacherName(teacher.getString("uname"));
						} catch (Exception e) {
							e.printStackTrace();
						}	
						
						info.setId(jsonObj.getString("id"));
						
						if (jsonObj.getInt("lessonstate") == 0) {//未开始
							Toast.makeText(LiveCourseDetailsActivity.this, "直播未开始", Toast.LENGTH_SHORT).show();
						} else if (jsonObj.getInt("lessonstate") == 1) {//正在上课
							// Only state 1 opens the room; 0, 2, 3 and any other value just show a
							// toast.
							toClassroom(gid);
						} else if (jsonObj.getInt("lessonstate") == 2) {//结束
							Toast.makeText(LiveCourseDetailsActivity.this, "直播已结束", Toast.LENGTH_SHORT).show();
						} else if (jsonObj.getInt("lessonstate") == 3) {//休息
							Toast.makeText(LiveCourseDetailsActivity.this, "课间休息", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LiveCourseDetailsActivity.this, "直播未开始", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			case 4://禁言
				String gagDate = (String) msg.obj;
				// The notice is shown only if it is hidden, so a second refusal while it is open
				// keeps the first date.
				if (gagDate != null && rlLiveCourseDetailsDialog.getVisibility() == View.GONE) {
					rlLiveCourseDetailsDialog.setVisibility(View.VISIBLE);
					rlLiveCourseDetailsDialogTitle.setText("你已被禁言,解禁日期为：" + gagDate);
				}
				break;
			case 5://评论未发出，放回评论框
				// Puts the unsent text back in the box that onClick cleared.
				evCourseDetailsSendEvaluate.setText((String) msg.obj);
				break;
			case 9://禁言成功
				Toast.makeText(LiveCourseDetailsActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				break;
			case 10://禁言失败
				Toast.makeText(LiveCourseDetailsActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private void dismissLoading() {
		if (commonLoad != null) {
			commonLoad.dismiss();
		}
	}
	
	public void toClassroom(String id) {
		Intent intent = new Intent(this, VideoShow.class);
		String rtspIp = getString(R.string.rtspIp);
		// The stream path is rtspIp followed by the course id and ".sdp"; id "42" ends the path in
		// "42.sdp".
		String pathUri = rtspIp + id + ".sdp";
		intent.putExtra("path", pathUri);
		// info must already be filled by code 3, which is the only caller of this method.
		intent.putExtra("info", info);
		startActivity(intent);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Both bottoms must be non-zero to skip the first layout; example with keyHeight 640:
		// bottom falling from 1800 to 1000 is a drop of 800, so the view scrolls to the end and
		// the comment box takes focus.
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
			svCourseDetailsRootView.fullScroll(ScrollView.FOCUS_DOWN);
			evCourseDetailsSendEvaluate.requestFocus();
		} 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any loading dialog still open if the screen is left before a reply arrives.
		dismissLoading();
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}
	
}
