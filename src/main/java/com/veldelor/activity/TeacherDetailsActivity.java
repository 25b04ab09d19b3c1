/*
 * Shows a teacher's profile, first filled from Intent extras and then refreshed from the server,
 * with a paged list of student evaluations and buttons to favourite the teacher or start a
 * one-to-one answer session. Network calls run on plain threads and post results to
 * collectionTeacherHdl, which updates the views on the main thread. The `what` codes are -1 for an
 * empty "{}" reply, 1 for the favourite result, 2 for the first evaluation page and 3 for later
 * pages. Starting a session sets the static UserInfoApplication.isRequestAnswer flag, which the
 * back-key and cancel-dialog code then reads.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.EvaluateAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.Evaluate;
import com.veldelor.bean.TeacherDetailsBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonDpToPxOrPxToDp;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.DateUtils;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.Loading;
import com.veldelor.common.NumberUtil;
import com.veldelor.utils.ChangeCircularBitmap;
import com.veldelor.utils.Utils;
import com.veldelor.xutils.BitmapHelp;
import com.veldelor.xview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：老师详情页
 */
public class TeacherDetailsActivity extends Activity implements XListView.IXListViewListener {

	@ViewInject(R.id.teacher_details_back_btn)
	private ImageView btnBack;// 返回按钮

	@ViewInject(R.id.brief_tv)
	private TextView brief_tv;// 简介

	@ViewInject(R.id.add_teacher_ib)
	private ImageButton imgBtnAddTeacher;// 收藏老师

	@ViewInject(R.id.teacher_head_iv)
	private ImageView imgViewTeaHead;// 头像

	@ViewInject(R.id.browse_number_tv)
	private TextView tvbrowseNumber;// 浏览人数

	@ViewInject(R.id.collection_number_tv)
	private TextView tvCollectionNumber;// 收藏人数

	@ViewInject(R.id.date_tv)
	private TextView tvDate;// 日期

	@ViewInject(R.id.teacher_id_tv)
	private TextView tvTeacherId;// 老师ID

	@ViewInject(R.id.teacher_name_tv)
	private TextView tvTeacherName;// 老师名称

	@ViewInject(R.id.class_subject_tv)
	private TextView tvClassSubject;// 班级科目

	@ViewInject(R.id.fraction_tv)
	private TextView tvFraction;// 信息描述

	@ViewInject(R.id.evaluation_teacher_ratingBar)
	private RatingBar rbEvaluationTeacher;// 评论讲师

	@ViewInject(R.id.teacher_details_answer_btn)
	private Button teacher_details_answer_btn;// 答疑

	@ViewInject(R.id.teacher_details_id_text)
	private TextView teacher_details_id_text;// 老师ID

	/**
	 * Obtained from BitmapHelp in onCreate and used to load the head image URL into
	 * imgViewTeaHead.
	 */
	private BitmapUtils bitmapUtils;

	private UserInfoApplication application;// 用户信息

	private JudgeNetworkIsAvailable available;// 判断当前是否有可用的网络

	/**
	 * Progress dialog for network calls. Each handler message hides it, whatever its code.
	 */
	private CommonLoading commonLoading;// loading

	/**
	 * Backing list shared with evaluateAdapter. The handler appends to it for both the first page
	 * and later pages, so it keeps growing and is never cleared.
	 */
	private List<Evaluate> evaluates = new ArrayList<Evaluate>();

	private EvaluateAdapter evaluateAdapter;// 评论
	
	@ViewInject(R.id.icon_heart_img)
	private ImageView icon_heart_img;

	@ViewInject(R.id.teacher_info_online_state)
	private TextView teacher_info_online_state;// 老师在线状态

	@ViewInject(R.id.teacher_details_title_tv)
	private TextView teacher_details_title_tv;// 标题

	@ViewInject(R.id.score_text)
	private TextView score_text;// 老师评分

	@ViewInject(R.id.teacher_info_problem_tv)
	private TextView teacher_info_problem_tv;// 答疑时长

	@ViewInject(R.id.rlTeachDetailsEvaluate)
	private RelativeLayout rlTeachDetailsEvaluate;

	@ViewInject(R.id.tvTeacherEvaluateTota)
	private TextView tvTeacherEvaluateTota;

	@ViewInject(R.id.llTeachIntroduce)
	private LinearLayout llTeachIntroduce;

	@ViewInject(R.id.tvTeachAnswerTotal)
	private TextView tvTeachAnswerTotal;// 答疑总数

	@ViewInject(R.id.evaluate_list)
	private XListView evaluate_list;

	@ViewInject(R.id.tvTeachDetailsEvaluate)
	private TextView tvTeachDetailsEvaluate;

	@ViewInject(R.id.tvTeachDetailsIntroduce)
	private TextView tvTeachDetailsIntroduce;

	/**
	 * Written by the collect or add-friend worker thread before it sends message 1. The handler
	 * reads it in case 1 to choose the toast.
	 */
	private String errMsg = "";

	/**
	 * Busy flag shared by the two favourite actions and by onLoadMore. It is cleared by handler
	 * case 1 and by onLoad.
	 */
	private boolean isLoading = false;

	/**
	 * Copies of the Intent extras. The answer button reads courseId, subjectId, title, price and
	 * headImg. Handler case 1 increments friendTotal.
	 */
	private String friendTotal, onLineStatus, answerLongTime, headImg,uname,brief,courseId,subjectId,price,title,score;

	/**
	 * Page 1 comes from getTeacherInfoById. onLoadMore increments page before requesting, so the
	 * first load-more asks for pageNumber 2.
	 */
	private int page = 1;

	/**
	 * Read by setTeacherInfo. Nothing shown here fills it, so its getters return whatever the bean
	 * starts with.
	 */
	private TeacherDetailsBean detailsBean = new TeacherDetailsBean();// 老师详情

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (loading != null) {
				loading.dismiss();
				loading = null;
			}
			System.out.println("-----------以取消-----------");
			super.handleMessage(msg);
		}
	};
	private Loading loading;
	/**
	 * Set before the first-page request starts, so getTeacherInfoById runs at most once for this
	 * Activity.
	 */
	private boolean isload;
	/**
	 * Set only by the friend check in getTeacherInfoById. Both favourite buttons stop early with
	 * "已经收藏过了" when it is true.
	 */
	private boolean isFriend;
	private String teacherId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_details_layout);
		ViewUtils.inject(this);
		
		bitmapUtils =  BitmapHelp.getBitmapUtils(this);

		// The add-teacher button is given its icon but hidden at once, so favouriting from the
		// screen goes through add_friend_btn.
		imgBtnAddTeacher.setImageDrawable(getResources().getDrawable(R.drawable.collection_teacher));
		imgBtnAddTeacher.setVisibility(View.GONE);
		
		application = (UserInfoApplication) this.getApplicationContext();
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		
		// The adapter shares the evaluates list. How many rows it shows is controlled separately
		// through setSize.
		evaluateAdapter = new EvaluateAdapter(TeacherDetailsActivity.this, evaluates);
		evaluate_list.setAdapter(evaluateAdapter);
		evaluate_list.setPullLoadEnable(true);
		evaluate_list.setXListViewListener(this);
		
		teacherId = getIntent().getStringExtra("teacherId");
		if (teacherId != null){
			teacher_details_id_text.setText("ID　" + teacherId);
		}
		
		String phaseName = getIntent().getStringExtra("phaseName");
		String subjectName = getIntent().getStringExtra("subjectName");
		if (phaseName != null && subjectName != null){
			tvClassSubject.setText(phaseName + "　" + subjectName);
		}
		
		uname = getIntent().getStringExtra("uname");
		// Removes one trailing backslash from the name. For example, "Li\" becomes "Li". An empty
		// or null name is left as it is.
		if (uname!= null && uname.length() > 0 && '\\' == uname.charAt(uname.length() - 1)) {
			uname = uname.substring(0, uname.length() - 1);
		}
		score = getIntent().getStringExtra("score");
		onLineStatus = getIntent().getStringExtra("onLineStatus");
		friendTotal = getIntent().getStringExtra("friendTotal");
		answerLongTime = getIntent().getStringExtra("answerLongTime");
		headImg = getIntent().getStringExtra("headImg");
		brief = getIntent().getStringExtra("brief");
		
		courseId = getIntent().getStringExtra("courseId");
		subjectId = getIntent().getStringExtra("subjectId");
 
		title = getIntent().getStringExtra("title");
		price = getIntent().getStringExtra("price");
		
		String answerTotal = getIntent().getStringExtra("answerTotal");
		tvTeachAnswerTotal.setText(answerTotal);
		
		tvTeacherName.setText(uname);// 老师名
		teacher_info_problem_tv.setText("" + answerLongTime);// 答疑时长
		tvCollectionNumber.setText(friendTotal);// 收藏人数
		
		// The two full-width spaces indent the first line of the brief. A null brief is shown as
		// the text "null".
		brief_tv.setText("　　" + brief);
		if (headImg != null && !"".equals(headImg)) {// 老师头像
			imgViewTeaHead.setBackgroundResource(0);
			bitmapUtils.display(imgViewTeaHead, headImg);
		} 
		
		teacher_details_title_tv.setText(uname);
		// "1" means online and "2" means teaching. Any other value, including null, is shown as
		// offline.
		if ("1".equals(onLineStatus)) {
			teacher_info_online_state.setText("在线");
			teacher_info_online_state.setBackgroundResource(R.drawable.round_bg_14ad8e);
		} else if ("2".equals(onLineStatus)) {
			teacher_info_online_state.setText("授课中");
			teacher_info_online_state.setBackgroundResource(R.drawable.round_bg_ff6600);
		} else {
			teacher_info_online_state.setText("离线");
			teacher_info_online_state.setBackgroundResource(R.drawable.round_bg_b9b9b9);
		}

		// Float.valueOf throws NumberFormatException if score is not numeric. A null or empty
		// score shows zero stars and leaves score_text unchanged.
		if (score != null && !"".equals(score)) {
			rbEvaluationTeacher.setRating(Float.valueOf(score));
			score_text.setText(score + "分");
		} else {
			rbEvaluationTeacher.setRating(0F);
		}

		// Without a network only a toast is shown, and the server values from getTeacherInfoById
		// never arrive.
		if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
			getTeacherInfoById(getIntent().getExtras().get("teacherId").toString());
		} else {
			Toast.makeText(TeacherDetailsActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}
	}

	/*****************
	 * 查询老师详情
	 ****************/
	private void getTeacherInfoById(final String teaId) {
		if (!isload){
			isload = true;
			commonLoading.createLoading(this, "获取信息中...");
			commonLoading.setCancelable(true);
			new Thread() {
				@Override
				public void run() {
					try {
						// Checks the favourite state first. Any failure, such as a bad reply or a
						// missing errcode, leaves isFriend false and does not stop the evaluation
						// request that follows.
						String friendUrl = getString(R.string.prefix) + "friend/findisFriend?userId=" + application.getsUserId() + "&friendId=" + teacherId;
						String friendResult = CommanHttpPostOrGet.doGet(friendUrl);
						if ("1".equals(new JSONObject(friendResult).getString("errcode"))){
							isFriend = true;
						}
					}catch (Exception e) {
						e.printStackTrace();
					}

					// Fetches the first evaluation page together with summary totals. The reply
					// goes to handler case 2 as the "result" string, and an empty "{}" reply is
					// reported as -1.
					String url = getString(R.string.prefix) + "answer/findTeacherAnswerByType?tid=" + teaId + "&flagPage=" + 1;
					String result = CommanHttpPostOrGet.doGet(url);
					if ("{}".equals(result)) {
						Message message = new Message();
						message.what = -1;
						collectionTeacherHdl.sendMessage(message);
					} else {
						System.out.println(result);
						try {
							Message message = new Message();
							message.what = 2;
							Bundle data = new Bundle();
							data.putString("result", result);
							message.setData(data);
							collectionTeacherHdl.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Fetches one page of evaluations, four per page. It reads the page field when the thread
	 * runs, and onLoadMore has already incremented it by then. The reply goes to handler case 3.
	 */
	private void findAnswerByPage(final String teaId) {
		new Thread() {
			@Override
			public void run() {
				String url = getString(R.string.prefix) + "answer/findAnswerByPage?tid=" + teaId + "&pageNumber=" + page + "&pageSize=4";
				String result = CommanHttpPostOrGet.doGet(url);
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					collectionTeacherHdl.sendMessage(message);
				} else {
					System.out.println(result);
					try {
						Message message = new Message();
						message.what = 3;
						Bundle data = new Bundle();
						data.putString("result", result);
						message.setData(data);
						collectionTeacherHdl.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/*************
	 * 点击事件
	 ************/
	@OnClick({ R.id.add_friend_btn, R.id.teacher_details_back_btn, R.id.add_teacher_ib, R.id.teacher_details_answer_btn, R.id.tvTeachDetailsIntroduce, R.id.tvTeachDetailsEvaluate, R.id.check_rest_btn })
	private void viewOnClick(View v) {
		// Every annotated view routes through tabOnClick by its id.
		tabOnClick(v.getId());
	}

	private void tabOnClick(int id) {
		switch (id) {
		case R.id.add_friend_btn:
			// A known favourite is rejected before the busy flag is touched. Otherwise isLoading
			// is set even when there is no network, and in that case nothing clears it until
			// onLoad runs.
			if (isFriend){
				Toast.makeText(TeacherDetailsActivity.this, "已经收藏过了", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!isLoading) {
				isLoading = true;
				if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
					addFriends();
				} else {
					Toast.makeText(TeacherDetailsActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.teacher_details_back_btn:
			finish();
			break;
		case R.id.add_teacher_ib:
			if (isFriend){
				Toast.makeText(TeacherDetailsActivity.this, "已经收藏过了", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!isLoading) {
				isLoading = true;
				if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
					collectionTeacher();
				} else {
					Toast.makeText(TeacherDetailsActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.teacher_details_answer_btn:
			/************************ 一对一答疑 ************************/
			double userSurplusTime = 0.0;
			try {
				userSurplusTime = Double.valueOf(application.getUserSurplusTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			boolean ispackageMonth = false;
			String packageMonthEndDate = null;
			// courseId "1", "2" and "3" each read a different package end date from the
			// application. Any other course has no package.
			if ("1".equals(courseId)){
				packageMonthEndDate = application.getPackageMonthEndDate();
			}else if ("2".equals(courseId)){
				packageMonthEndDate = application.getJuniorPackageMonthEndDate();
			}else if ("3".equals(courseId)){
				packageMonthEndDate = application.getSeniorPackageMonthEndDate();
			}
			if (packageMonthEndDate != null && packageMonthEndDate.trim().length() > 0 && !packageMonthEndDate.equals("null")){
				String nowDate = DateUtils.getStringFormatDateTime();
				// Uses daysBetween(now, end). If the end is 36 hours away, 129600000 ms divided by
				// 86400000 gives 1, which counts. If it is 5 hours away the result is 0, which
				// still counts. If it is already past the result is -1. An end date that fails to
				// parse returns 0, so it also counts as valid.
				if (daysBetween(nowDate, packageMonthEndDate) >= 0){
					ispackageMonth = true;
				}
			}
			
			// The session needs a positive balance or a valid package, and then free storage.
			// Online status is checked only after both of these pass.
			if (userSurplusTime <= 0.0 && !ispackageMonth) {
				Toast.makeText(TeacherDetailsActivity.this, "您的e币不足，请到在线充值页面进行充值", Toast.LENGTH_SHORT).show();
			} else if (Utils.isSDCardFull()) {
				Toast.makeText(TeacherDetailsActivity.this, "存储卡容量不足", Toast.LENGTH_SHORT).show();
			} else {
				// Status "0" (or none, shown as offline) and "2" block entry. Any other value goes
				// on to send the request.
				if (onLineStatus == null || onLineStatus.equals("0")) {
					Toast.makeText(TeacherDetailsActivity.this, "老师离线", Toast.LENGTH_SHORT).show();
					return;
				}
				if (onLineStatus.equals("2")) {
					Toast.makeText(TeacherDetailsActivity.this, "在线授课中", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Puts the session details into static fields of UserInfoApplication before the
				// request is sent.
				UserInfoApplication.answer_courseId = courseId;
				UserInfoApplication.answer_phasesId = subjectId;
				UserInfoApplication.answer_phasesname = title;
				if (headImg != null && !"".equals(headImg)){
					UserInfoApplication.answerTeaHeadImgUrl = headImg;
				}else{
					UserInfoApplication.answerTeaHeadImgUrl = null;
				}
				
				if (loading == null) {
					loading = new Loading();
				}
				loading.createLoading(this, "进入答疑中...");
				
				// Local copy for the worker thread. The static requestAnswerTeacherId below also
				// keeps it, and the cancel messages send that value.
				final String teacherId = this.teacherId;
				
				UserInfoApplication.isRequestAnswer = true;
				// Integer.parseInt throws if the teacher id is not a decimal int, and that happens
				// before the flag is used elsewhere.
				UserInfoApplication.requestAnswerTeacherId = Integer.parseInt(teacherId);
				
				new Thread() {
					@Override
					public void run() {
						try {
							// Builds the request bytes from the user id and teacher id. The price
							// is then written into the eight bytes from index 20 onward.
							byte[] message = CommandHeader.GetMessageString((byte) 30, application.getsUserId(), Long.parseLong(teacherId), "");

							// 答疑科目价格 8个字节
							String subjectPrice = price;
							Double d_subjectPrice = Double.parseDouble(subjectPrice);
							// The price is scaled to hundredths. For example, "1.5" times 100
							// gives 150, which is then split into the eight bytes of a long.
							int isubjectPrice = NumberUtil.mul(d_subjectPrice, 100.0).intValue();
							byte[] bSubjectPriceSize = DataTypeChangeHelper.longToByteArray(isubjectPrice);
							// The array from longToByteArray is copied in reverse order: its
							// element 7 goes to index 20 and its element 0 goes to index 27.
							message[20] = bSubjectPriceSize[7];
							message[21] = bSubjectPriceSize[6];
							message[22] = bSubjectPriceSize[5];
							message[23] = bSubjectPriceSize[4];
							message[24] = bSubjectPriceSize[3];
							message[25] = bSubjectPriceSize[2];
							message[26] = bSubjectPriceSize[1];
							message[27] = bSubjectPriceSize[0];

							/* 发送答疑消息 */
							if (UserInfoApplication.sendChat != null) {
								UserInfoApplication.sendChat.sendDataWrap(message);
							}
							// Waits ten seconds whatever the reply, then closes the loading dialog
							// through handler.
							Thread.sleep(1000 * 10);
							Message msg = new Message();
							handler.handleMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			break;
		// The two tab cases mirror each other. One panel becomes visible and the other gone, and
		// the active tab gets the blue text and bottom-frame background.
		case R.id.tvTeachDetailsIntroduce:
			llTeachIntroduce.setVisibility(View.VISIBLE);
			rlTeachDetailsEvaluate.setVisibility(View.GONE);
			tvTeachDetailsIntroduce.setTextColor(Color.parseColor("#47B0DD"));
			tvTeachDetailsIntroduce.setBackgroundResource(R.drawable.frame_bottom_47b0dd);
			tvTeachDetailsEvaluate.setTextColor(Color.parseColor("#000000"));
			tvTeachDetailsEvaluate.setBackgroundResource(0);
			break;
		case R.id.tvTeachDetailsEvaluate:
			rlTeachDetailsEvaluate.setVisibility(View.VISIBLE);
			llTeachIntroduce.setVisibility(View.GONE);
			tvTeachDetailsEvaluate.setTextColor(Color.parseColor("#47B0DD"));
			tvTeachDetailsEvaluate.setBackgroundResource(R.drawable.frame_bottom_47b0dd);
			tvTeachDetailsIntroduce.setTextColor(Color.parseColor("#000000"));
			tvTeachDetailsIntroduce.setBackgroundResource(0);
			break;
			
		case R.id.check_rest_btn:
			// Sets the list height explicitly so every loaded evaluation fits. For example, 5
			// evaluations whose first row measures 60 px give 300 px plus 10 dp.
			ViewGroup.LayoutParams params = evaluate_list.getLayoutParams();  
			if(params != null){
				int height = 0;
				for(int i = 0; i < evaluates.size(); i++){
					View listItem = evaluateAdapter.getView(0, null, evaluate_list);
					listItem.measure(0, 0);  
					height += listItem.getMeasuredHeight();
				}

				params.height = CommonDpToPxOrPxToDp.dip2px(this, 10) + height ;
				evaluate_list.setLayoutParams(params);
			}
			
			// Raises the adapter's visible count from the two rows shown after the first page to
			// every loaded evaluation.
			evaluateAdapter.setSize(evaluates.size());
			evaluateAdapter.notifyDataSetChanged();

			break;

		default:
			break;
		}
	}

	// 收藏老师
	private void collectionTeacher() {
		commonLoading.createLoading(this, "收藏中...");
		commonLoading.setCancelable(true);
		new Thread() {
			@Override
			public void run() {
				// The teacher id comes from the Intent extras again, not from the teacherId field.
				Bundle bundle = getIntent().getExtras();
				String url = getString(R.string.prefix) + "user/collect?userId=" + application.getsUserId() + "&collectUserId=" + bundle.getString("teacherId");
				String result = CommanHttpPostOrGet.doGet(url);
				Message msg = new Message();
				if ("{}".equals(result)) {
					msg.what = -1;
					collectionTeacherHdl.sendMessage(msg);
				} else {
					// Any reply other than "{}" is parsed into a map, and its "errmsg" value
					// becomes the toast text in handler case 1.
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg");
					msg.what = 1;
					collectionTeacherHdl.sendMessage(msg);
				}
			}
		}.start();
	}

	// 加好友
	private void addFriends() {
		commonLoading.createLoading(this, "收藏老师中...");
		commonLoading.setCancelable(true);
		new Thread() {
			@Override
			public void run() {
				Bundle bundle = getIntent().getExtras();
				// Same flow as collectionTeacher, but it calls the add-friend endpoint. Both post
				// message 1.
				String url = getString(R.string.prefix) + "friend/addFriend?userId=" + application.getsUserId() + "&friendId=" + bundle.getString("teacherId");
				String result = CommanHttpPostOrGet.doGet(url);
				Message msg = new Message();
				if ("{}".equals(result)) {
					msg.what = -1;
					collectionTeacherHdl.sendMessage(msg);
				} else {
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg");
					msg.what = 1;
					collectionTeacherHdl.sendMessage(msg);
				}
			}
		}.start();
	}

	// 显示老师详情
	private void setTeacherInfo() {
		System.out.println(detailsBean.getTeacherHead() + "-----detailsBean.getTeacherHead()-----");
		// The head value is turned into a circular bitmap only when it is non-null and non-empty.
		if (!"".equals(detailsBean.getTeacherHead()) && detailsBean.getTeacherHead() != null) {
			imgViewTeaHead.setImageBitmap(ChangeCircularBitmap.changeToCircularBmp(detailsBean.getTeacherHead()));
		}
		// Blank counts are stored back as "0", so the labels read, for example, "0人浏览".
		if ("".equals(detailsBean.getVisitorsNumber())) {
			detailsBean.setVisitorsNumber("0");
		}
		tvbrowseNumber.setText(detailsBean.getVisitorsNumber() + "人浏览");
		if ("".equals(detailsBean.getCollectionNumber())) {
			detailsBean.setCollectionNumber("0");
		}
		tvCollectionNumber.setText(detailsBean.getCollectionNumber() + "人收藏");
		tvDate.setText(detailsBean.getDate());
		tvTeacherId.setText("ID:" + detailsBean.getTeacherId());
		tvTeacherName.setText("姓名:" + detailsBean.getTeacherName());
		if ("".equals(detailsBean.getMainBusiness()) || "null".equals(detailsBean.getMainBusiness())) {
			detailsBean.setMainBusiness("无");
		}
		// The brief is shown as text when it is not empty and not the string "null". Otherwise the
		// field is replaced with "无简介" and shown as a hint.
		if (!"".equals(brief) && !"null".equals(brief)) {
			brief_tv.setText("　　" + brief);
		} else {
			brief = "无简介";
			brief_tv.setHint("　　" + brief);
		}
		tvFraction.setText(detailsBean.getInfoDescription());
		// Float.valueOf throws on a non-numeric credit. A null or empty credit shows zero stars.
		if (!"".equals(detailsBean.getTeacherCredit()) && detailsBean.getTeacherCredit() != null) {
			rbEvaluationTeacher.setRating(Float.valueOf(detailsBean.getTeacherCredit()));
		} else {
			rbEvaluationTeacher.setRating(0F);
		}
	}

	/**
	 * 计算两个日期之间相差的天数，bdate 不晚于 smdate 时返回 -1，解析失败返回 0
	 */
	public int daysBetween(String smdate, String bdate) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(smdate));
			long time1 = cal.getTimeInMillis();
			cal.setTime(sdf.parse(bdate));
			long time2 = cal.getTimeInMillis();
			if (time2 > time1) {
				// Integer division drops partial days. For example, 47 hours gives 1 day.
				long between_days = (time2 - time1) / (1000 * 3600 * 24);
				return Integer.parseInt(String.valueOf(between_days));
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler collectionTeacherHdl = new Handler() {
		public void handleMessage(Message msg) {
			// Hidden before the switch, so every message code closes the progress dialog.
			commonLoading.hide();
			switch (msg.what) {
			
			case 1://收藏老师结果
				isLoading = false;
				// Only this exact server message counts as already favourited. Any other message
				// is shown as-is and also increments the count.
				if ("已经是好友".equals(errMsg)) {
					Toast.makeText(TeacherDetailsActivity.this, "已经收藏过了", Toast.LENGTH_SHORT).show();
				} else {
					// friendTotal must hold an integer string, or parseInt throws. For example,
					// "12" becomes "13".
					friendTotal = Integer.parseInt(friendTotal)+1+"";
					tvCollectionNumber.setText(friendTotal);
					Toast.makeText(TeacherDetailsActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				}
				break;
			
			case -1:
				// Sent when any request returns exactly "{}". isLoading is not cleared here.
				Toast.makeText(TeacherDetailsActivity.this, "没有该老师", Toast.LENGTH_SHORT).show();
				break;
				
			case 2:
				isload = true;
				Bundle data = msg.getData();
				if (data != null) {
					String result = data.getString("result");
					try {
						JSONObject resultObj = new JSONObject(result);
							// Only errcode 1 is handled. Other codes, or a missing key, leave the
							// views as they are.
							if (1 == resultObj.getInt("errcode")) {
								JSONArray jsonAry = resultObj.getJSONArray("answers");
								for (int i = 0; i < jsonAry.length(); i++) {
									Evaluate evaluate = new Evaluate();
									JSONObject jsonObj = jsonAry.getJSONObject(i);
									String score = jsonObj.getString("score");
									
									evaluate.setDate(jsonObj.getString("endDate"));
									evaluate.setScore(score);
									evaluate.setContent(jsonObj.getString("evaluateContent"));
									
									try {
										evaluate.setName(jsonObj.getJSONObject("suser").getString("uname"));
									} catch (Exception e) {
										e.printStackTrace();
										evaluate.setName("");
									}
									
									evaluates.add(evaluate);
								}
								// Shows the number of evaluations loaded from this first page, not
								// a server total.
								tvTeacherEvaluateTota.setText(evaluates.size() + "");
								// At most two rows are shown at first. For example, a page of 4
								// shows 2 rows until check_rest_btn is pressed.
								if (evaluates.size() > 2){
									evaluateAdapter.setSize(2);
								}else{
									evaluateAdapter.setSize(evaluates.size());
								}
								evaluateAdapter.notifyDataSetChanged();
								
								String combinedScore = resultObj.getString("combinedScore");
								resultObj.getString("answerTotal");

								String totalDuration = resultObj.getString("totalDuration");
								String friendTotal = resultObj.getString("friendTotal");
								
								tvTeachAnswerTotal.setText(resultObj.getString("answerTotal"));
								teacher_info_problem_tv.setText(totalDuration);
								// Float.valueOf throws on a non-numeric combinedScore. The catch
								// below then skips the remaining view updates.
								rbEvaluationTeacher.setRating(Float.valueOf(combinedScore));
								score_text.setText(combinedScore + "分");
							} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			case 3:
				// Called first so the list stops its load-more indicator and isLoading clears,
				// even if parsing fails later.
				onLoad();
				Bundle data1 = msg.getData();
				if (data1 != null) {
					String result = data1.getString("result");
					try {
						JSONObject resultObj = new JSONObject(result);
							if (1 == resultObj.getInt("errcode")) {
								JSONArray jsonAry = resultObj.getJSONArray("answers");
								
								// Steps page back so the next load-more asks for the same page
								// again. For example, if page 3 comes back empty, page returns to
								// 2 and the next request is for 3 again.
								if (jsonAry.length() == 0){
									page--;
								}
								
								for (int i = 0; i < jsonAry.length(); i++) {
									Evaluate evaluate = new Evaluate();
									JSONObject jsonObj = jsonAry.getJSONObject(i);
									String score = jsonObj.getString("score");
									
									evaluate.setDate(jsonObj.getString("endDate"));
									evaluate.setScore(score);
									evaluate.setContent(jsonObj.getString("evaluateContent"));
									
									try {
										evaluate.setName(jsonObj.getJSONObject("suser").getString("uname"));
									} catch (Exception e) {
										e.printStackTrace();
										evaluate.setName("");
									}
									
									evaluates.add(evaluate);
								}
								// After any later page, every loaded row is shown, not just the
								// first two.
								evaluateAdapter.setSize(evaluates.size());
								evaluateAdapter.notifyDataSetChanged();
							} else{
								// Any non-1 errcode also steps page back so the same page is
								// requested again.
								page--;
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**********************************
	 * 手动捕获返回键发送取消答疑消息
	 ********************************/
	@Override
	public void onBackPressed() {
		System.out.println("********操作取消********");
		if (UserInfoApplication.isRequestAnswer) {
			// The dialog only decides whether the cancel message is sent. super.onBackPressed
			// below runs either way.
			new AlertDialog.Builder(this)
			.setTitle("确认取消答疑吗？")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// 点击"确定"按钮之后的操作
					/* 发送答疑撤销消息 */
					byte[] message = CommandHeader.GetMessageString((byte) 32, application.getsUserId(), UserInfoApplication.requestAnswerTeacherId, "");
					if (UserInfoApplication.sendChat != null)
						UserInfoApplication.sendChat.sendDataWrap(message);
					UserInfoApplication.isRequestAnswer = false;
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// 点击"取消"按钮之后的操作
				}
			}).show();

		}
		super.onBackPressed();
	}


	/*******************************
	 * 手动捕获返回键，答疑请求中不退出Activity
	 ******************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here. Without a pending answer request the Activity finishes,
		// and with one it stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!UserInfoApplication.isRequestAnswer) {
				finish();
			}
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**********************************
	 * 实体按键处理
	 ***************************/
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 返回键
		case KeyEvent.KEYCODE_BACK:
			System.out.println("********取消键********");
			// Runs on every back-key release. cancel does nothing unless an answer request is
			// pending.
			cancel();
			break;

		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	/********************** 取消答疑 *********************/
	private void cancel() {
		if (UserInfoApplication.isRequestAnswer) {
			new AlertDialog.Builder(TeacherDetailsActivity.this).setTitle("确认取消答疑吗？")
					.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Thread() {
								@Override
								public void run() {
									// 点击“确认”后的操作
									/* 发送答疑撤销消息 */
									byte[] message = CommandHeader.GetMessageString((byte) 32, application.getsUserId(), UserInfoApplication.requestAnswerTeacherId, "");
									if (UserInfoApplication.sendChat != null)
										UserInfoApplication.sendChat.sendDataWrap(message);
								}
							}.start();
							// The flag is cleared at once on the main thread, without waiting for
							// the send thread to finish.
							UserInfoApplication.isRequestAnswer = false;
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 点击“返回”后的操作,这里不设置没有任何操作
						}
					}).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both dialogs are closed so they do not outlive the Activity's window.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		if (loading != null) {
			loading.dismiss();
		}
	}

	/**
	 * Ends both the pull-to-refresh and the load-more indicators, and frees the shared busy flag
	 * for the next load-more or favourite click.
	 */
	private void onLoad() {
		evaluate_list.stopRefresh();
		evaluate_list.stopLoadMore();
		evaluate_list.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		// Refresh reloads nothing. It only stops the indicator.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// page is incremented before the request. If the page comes back empty or errcode is not
		// 1, handler case 3 steps it back.
		if (!isLoading){
			isLoading = true;
			page++;
			findAnswerByPage(teacherId);
		}
	}

}
