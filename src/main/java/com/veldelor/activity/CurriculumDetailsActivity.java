/*
 * Shows one curriculum passed in as a JSON string extra and decides whether the user may open its
 * video player. init parses the extra, fills the header views and starts a background lookup of
 * whether the user already bought the course, while onResume rebuilds the per-chapter progress
 * list from stored values. Taps on the play button or a chapter run through toPlayVideoPage, which
 * either opens PlayVideoActivity or shows an in-layout dialog whose DIALOG_FLAG decides what
 * Confirm does. Background threads report back through the handler, which always dismisses the
 * loading indicator and, after a purchase, deducts the price from the cached balance before
 * playing.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.CurriculumCatalogAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.NumberUtil;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumDetailsActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.rlCurriculumEvaluate)private RelativeLayout rlCurriculumEvaluate;//课程评价
	@ViewInject(R.id.llTeachIntroduce)private LinearLayout llTeachIntroduce;//老师介绍
	@ViewInject(R.id.tvCurriculumEvaluate)private TextView tvCurriculumEvaluate;//讲课评价
	@ViewInject(R.id.tvCurriculumIntroduce)private TextView tvCurriculumIntroduce;//老师介绍
	@ViewInject(R.id.rlCurriculumCatalogDetails)private RelativeLayout rlCurriculumCatalogDetails;//课程目录详情
	@ViewInject(R.id.tvCurriculumCatalogName)private TextView tvCurriculumCatalogName;//课程目录名称
	@ViewInject(R.id.tvCurriculumAuthor)private TextView tvCurriculumAuthor;//课程目录作者
	@ViewInject(R.id.tvCurriculumDifficulty)private TextView tvCurriculumDifficulty;//课程目录难度
	@ViewInject(R.id.tvCurriculumDateTime)private TextView tvCurriculumDateTime;//课程目录时长
	@ViewInject(R.id.tvCurriculumPlay)private TextView tvCurriculumPlay;//课程目录发布时间
	@ViewInject(R.id.tvCurriculumEvaluateVal)private TextView tvCurriculumEvaluateVal;//课程目录评论数
	private BitmapUtils bitmapUtils;
	@ViewInject(R.id.curriculum_details_bg)private ImageView curriculum_details_bg;
	@ViewInject(R.id.lvCurriculumEvaluateList)private ListView lvCurriculumEvaluateList;
	private CurriculumCatalogAdapter curriculumCatalogAdapter;
	@ViewInject(R.id.rlCurriculumDetailsDialog)private RelativeLayout rlCurriculumDetailsDialog;//课程详情对话框
	@ViewInject(R.id.rlCurriculumDetailsDialogTitle)private TextView rlCurriculumDetailsDialogTitle;//课程详情对话框标题
	@ViewInject(R.id.tvCurriculumDetailsDialogCancel)private TextView tvCurriculumDetailsDialogCancel;//取消
	@ViewInject(R.id.tvCurriculumDetailsDialogConfirm)private TextView tvCurriculumDetailsDialogConfirm;//确定
	@ViewInject(R.id.collection_number_tv)private TextView collection_number_tv;
	@ViewInject(R.id.brief_tv)private TextView brief_tv;
	/**
	 * Set only from background threads when the server answers errcode 1, either from the purchase
	 * lookup or from a completed purchase.
	 */
	private boolean isBuyCurriculum;//是否已经购买过该课程
	private boolean isGetCurriculumInfo;//是否获取课程信息
	private UserInfoApplication application;
	private CommonLoading commonLoad;
	private String curriculum;
	private UserInfoApplication userInfoApplication;
	private String curriculumType;//课程类型
	private String curriculumId;//课程id
	/**
	 * 0 means the VIP prompt, 1 means the balance is too low, and 2 means confirm buying; onClick
	 * reads it when Confirm is pressed.
	 */
	private int DIALOG_FLAG;//对话框标识
	/**
	 * Written only by chapter list clicks, so it stays 0 when playback starts from the play
	 * button; the handler's purchase branch uses this value.
	 */
	private int nowPlayIndex;//当前播放索引
	private String prefix;
	/**
	 * Holds the raw price text from the curriculum JSON, or "免费" once a zero price has been
	 * recognised in init.
	 */
	private String price;//价格
	/**
	 * Chapter chosen in curriculumCatalogDetails; the author and chapter-evaluation clicks read
	 * from it.
	 */
	private JSONObject catalog;
	@ViewInject(R.id.tvLiveCurriculumDetailsTitle)private TextView tvLiveCurriculumDetailsTitle;
	@ViewInject(R.id.tvLiveCurriculumDetailsTotal)private TextView tvLiveCurriculumDetailsTotal;
	@ViewInject(R.id.tvLiveCurriculumDetailsLike)private TextView tvLiveCurriculumDetailsLike;
	@ViewInject(R.id.tvLiveCurriculumDetailsPrice)private TextView tvLiveCurriculumDetailsPrice;
	@ViewInject(R.id.tvLiveCurriculumDetailsTime)private TextView tvLiveCurriculumDetailsTime;
	@ViewInject(R.id.tvToLiveCurriculum)private TextView tvToLiveCurriculum;//播放课程
	/**
	 * Starts as an empty array, so onResume and toPlayVideoPage still work when the extra is
	 * missing or fails to parse before curriculumChilds is read.
	 */
	private JSONArray catalogs = new JSONArray();//无子课程时为空
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, and injection must come
		// after it so the bound views exist.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.curriculum_details_layout);
		ViewUtils.inject(this);
		// Registered here and removed again in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}

	/**
	 * Reads the curriculum extra, fills the header, wires the play button and chapter list, then
	 * starts the purchase lookup.
	 */
	private void init() {
		commonLoad=new CommonLoading();
		application=(UserInfoApplication) getApplicationContext();
		bitmapUtils=new BitmapUtils(this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.icon_teacher_info_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_teacher_info_bg);
		// Refers to the same application object as application; both casts come from
		// getApplicationContext.
		userInfoApplication=(UserInfoApplication)getApplicationContext();
        prefix=getString(R.string.prefix);
		commonLoad=new CommonLoading();
		// getExtras is dereferenced directly, so the starting intent is expected to carry a bundle
		// with a "curriculum" string.
		Bundle extras=this.getIntent().getExtras();
        curriculum=extras.getString("curriculum");
        if(curriculum!=null){
        	try {
        		// Each getString throws JSONException on a missing key, which skips every later
        		// field; for example, a missing "thumbnails" leaves the title, price and counters
        		// unset, although id, type and catalogs are already filled.
        		JSONObject curriculumJson = new JSONObject(curriculum);
        		curriculumId=curriculumJson.getString("id");
        		curriculumType=curriculumJson.getString("type");
        		catalogs = curriculumJson.getJSONArray("curriculumChilds");
        		String thumbnails = curriculumJson.getString("thumbnails");
				bitmapUtils.display(curriculum_details_bg, thumbnails);
        		tvLiveCurriculumDetailsTitle.setText(curriculumJson.getString("name"));
				brief_tv.setText(curriculumJson.getString("details"));
        		price = curriculumJson.getString("price");
				collection_number_tv.setText(curriculumJson.getString("collectionTotal"));
        		// Only these three spellings count as free: "0.00" becomes "免费" and is shown in a
        		// smaller font, while "0.000" stays a price and later has to be bought.
        		if("0".equals(price)||"0.0".equals(price)||"0.00".equals(price)){
        			price = "免费";
        			tvLiveCurriculumDetailsPrice.setTextSize(12);
        			tvLiveCurriculumDetailsPrice.setPadding(0, 0, 0, 2);
        			tvLiveCurriculumDetailsPrice.setText(price);
        		}else{
        			tvLiveCurriculumDetailsPrice.setText(price);
        		}
        		tvLiveCurriculumDetailsTotal.setText(curriculumJson.getString("frequency"));
        		tvLiveCurriculumDetailsLike.setText(curriculumJson.getString("likeNum"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        // The listener returns true for every event, so it handles the press itself: DOWN switches
        // to the highlighted colours, and UP restores them and tries to play the first chapter.
        tvToLiveCurriculum.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        	switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						tvToLiveCurriculum.setTextColor(Color.parseColor("#47b0dd"));
						tvToLiveCurriculum.setBackgroundResource(R.drawable.round_17_frame_47b0dd);
						break;
					case MotionEvent.ACTION_UP:
						tvToLiveCurriculum.setTextColor(Color.parseColor("#ffffff"));
						tvToLiveCurriculum.setBackgroundResource(R.drawable.round_17_frame_ffffff);
						toPlayVideoPage(0);
						break;
					default:
						break;
					}
				return true;
			}
		});
        lvCurriculumEvaluateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				nowPlayIndex = position;
				toPlayVideoPage(position);
			}
		});
        // Runs last so that prefix and curriculumId are already set when the request URL is built
        // on the worker thread.
        findCurriculumBuyByCidAndUid();
	}
	/**
	 * Runs on every return to this screen, for example after PlayVideoActivity, so chapter
	 * progress and the overall percentage are rebuilt from stored values each time.
	 */
	@Override protected void onResume() {
		super.onResume();
		long totalProgress = 0, actualProgress = 0;
		try {
			String[] catalogProgressaAry = new String[catalogs.length()];
			// For each chapter, the stored progress under "catalogProgressMax_" plus the chapter
			// id plus the user id (default "0") is added to actualProgress, and its "duration"
			// text is converted to milliseconds.
			if (catalogs != null && catalogs.length() > 0) {
				for (int i = 0; i < catalogs.length(); i++) {
					JSONObject catalog = catalogs.getJSONObject(i);
					String duration = catalog.getString("duration");
					String catalogProgress = SharedPreferencesUtil.getValue(this, "catalogProgressMax_" + catalog.getString("id") + application.getsUserId(), "0");
					catalogProgressaAry[i]=catalogProgress;
					actualProgress = actualProgress +Long.parseLong(catalogProgress);
					if (duration != null) {
						String[] durations = duration.split(":");
						if (durations.length > 1) {
							// Three fields are read as h:m:s, so "01:02:03" gives 3723 seconds,
							// which is 3,723,000; two fields are read as m:s, so "05:30" gives
							// 330,000; any other field count adds nothing.
							if (durations.length == 3) {
								int hour = Integer.parseInt(durations[0]);
								int min = Integer.parseInt(durations[1]);
								int sec = Integer.parseInt(durations[2]);
								long totalSec = hour * 3600 + min * 60 + sec;
								long msec = totalSec * 1000;
								totalProgress = totalProgress + msec;
							} else if (durations.length == 2) {
								int min = Integer.parseInt(durations[0]);
								int sec = Integer.parseInt(durations[1]);
								long totalSec = min * 60 + sec;
								long msec = totalSec * 1000;
								totalProgress = totalProgress + msec;
							}
						}
					}
				}
			}
			// Nothing is shown while either sum is zero, which also avoids dividing by zero; if
			// NumberUtil.div returns 0.5 the label shows "50%", and any result above 100 is
			// clamped to 100.
			if(actualProgress!=0&&totalProgress!=0){
				int number=(int) (NumberUtil.div(actualProgress+0.0, totalProgress+0.0, 2)*100);
				if(number>100){
					number=100;
				}
				tvLiveCurriculumDetailsTime.setText(number+"%");
				
			}
			// The adapter is created once, and later resumes only hand it the new per-chapter
			// progress strings.
			if(curriculumCatalogAdapter==null){
				curriculumCatalogAdapter=new CurriculumCatalogAdapter(this, catalogs,catalogProgressaAry);
				lvCurriculumEvaluateList.setAdapter(curriculumCatalogAdapter);
			}else{
				curriculumCatalogAdapter.setCatalogProgressaAry(catalogProgressaAry);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 *跳转到播放视频页面
	 */
	private void toPlayVideoPage(int nowPlayIndex){
		// Checked in this order: no chapters shows a toast, a VIP-zone course checks the VIP date,
		// and any other course checks purchase, free price and balance.
		if(catalogs!=null&&catalogs.length()>0){
			if("VIP专区".equals(curriculumType)){
				String vipDate=application.getVipDate();
				// A VIP date that is null, the text "null" or blank counts as no membership and
				// opens the recharge-membership prompt.
				if(vipDate==null||"null".equals(vipDate)||vipDate.trim().length()==0){
					showCurriculumDetailsDialog();
					rlCurriculumDetailsDialogTitle.setText("该课程是VIP课程，是否继续观看？");
					tvCurriculumDetailsDialogConfirm.setText("充值会员");
					DIALOG_FLAG=0;
				}else{
					String nowDate=DateUtil.getStringCurrentDateTime();
					long diffMsec=DateUtil.getDiffMsec(vipDate,nowDate);
					// Playback is allowed only when DateUtil.getDiffMsec(vipDate, now) is
					// positive; otherwise the same membership prompt is shown.
					if(diffMsec>0){
						toPlayVideoActivity(nowPlayIndex);
					}else{
						showCurriculumDetailsDialog();
						rlCurriculumDetailsDialogTitle.setText("该课程是VIP课程，是否继续观看？");
						tvCurriculumDetailsDialogConfirm.setText("充值会员");
						DIALOG_FLAG=0;
					}
				}
			}else{
				if(isBuyCurriculum||"免费".equals(price)){//是否购买课程
					toPlayVideoActivity(nowPlayIndex);
				}else{
					// The cached balance and the price are both parsed as doubles; price can't be
					// "免费" here because that case was handled above.
					String strMoney=userInfoApplication.getUserSurplusTime();
					double dMoney=Double.parseDouble(strMoney);
					double dPrice=Double.parseDouble(price);
					showCurriculumDetailsDialog();
					// A price of 30 with a balance of 20 asks the user to recharge (flag 1); a
					// balance of 30 or more shows the price and asks for confirmation (flag 2).
					if(dPrice>dMoney){
						rlCurriculumDetailsDialogTitle.setText("您的e币不足，是否充值？");
						tvCurriculumDetailsDialogConfirm.setText("充值e币");
						DIALOG_FLAG=1;
					}else{
						rlCurriculumDetailsDialogTitle.setText(Html.fromHtml("该课程收费<font color='#FA6700'>"+price+"</font>e币，是否继续观看？"));	 
						tvCurriculumDetailsDialogConfirm.setText("确定");
						DIALOG_FLAG=2;
					}
				}
			}
		}else{
			Toast.makeText(this, "该课程还没有子课程", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Passes on the whole curriculum JSON string and the chapter index, so the player gets the
	 * full chapter list.
	 */
	public void toPlayVideoActivity(int nowPlayIndex){
		Bundle bundle=new Bundle();
		bundle.putString("curriculum", curriculum);
		bundle.putInt("nowPlayIndex", nowPlayIndex);
		IntentUtils.toActivity(this, PlayVideoActivity.class,bundle , false);
	}
	/**
	 * Built on the main thread as a field, so messages from the worker threads are handled there;
	 * every message first dismisses the loading indicator.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dismissLoading();
			msg.getData();
			switch (msg.what) {
			case 1:
				break;
			case 2:
				// Reached only after a successful purchase: the price is taken off the cached
				// balance with scale 2 (for example 20.5 minus 3 stores "17.5") before the player
				// opens at nowPlayIndex.
				String strMoney=userInfoApplication.getUserSurplusTime();
				double dMoney=Double.parseDouble(strMoney);
				double dPrice=Double.parseDouble(price);
				double dNewMoney=NumberUtil.sub(dMoney, dPrice, 2);
				userInfoApplication.setUserSurplusTime(dNewMoney+"");
				toPlayVideoActivity(nowPlayIndex);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 查询该用户是否已经购买该课程
	 */
	private void findCurriculumBuyByCidAndUid(){
		commonLoad.createLoading(this, "加载中");
		commonLoad.show();
		new Thread() {
			@Override
			public void run() {
				// Asks the server whether this user owns this course; errcode 1 means bought, and
				// any other code leaves isBuyCurriculum unchanged.
				String url = prefix+"curriculumBuy/findCurriculumBuyByCidAndUid?uid="+application.getsUserId()+"&cid="+curriculumId;
				String result = CommanHttpPostOrGet.doGet(url);
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						isBuyCurriculum=true;
					}
					Message msg = Message.obtain();
					// What 0 falls to the handler's default branch, so this message only dismisses
					// the loading indicator.
					msg.what = 0;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 *  添加课程购买信息
	 */
	private void addCurriculumBuy(final String price){
		commonLoad.createLoading(this, "加载中");
		commonLoad.show();
		new Thread() {
			@Override
			public void run() {
				String url = prefix+"curriculumBuy/addCurriculumBuy";
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("uid", application.getsUserId()));
				params.add(new BasicNameValuePair("cid", curriculumId));
				params.add(new BasicNameValuePair("price", price));
				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						isBuyCurriculum=true;
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	@OnClick({R.id.curriculum_details_back_btn,R.id.tvCurriculumEvaluate,R.id.rlCurriculumCatalogDetails,
		R.id.tvCurriculumIntroduce,R.id.rlCurriculumAuthor,R.id.rlCurriculumCatalogEvaluate,
		R.id.tvCurriculumDetailsDialogCancel,R.id.tvCurriculumDetailsDialogConfirm})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCurriculumDetailsDialogCancel://取消
			if(rlCurriculumDetailsDialog.getVisibility()==View.VISIBLE){
				rlCurriculumDetailsDialog.setVisibility(View.GONE);
			}
			break;
		// The dialog is hidden before acting; flags 0 and 1 both open the recharge screen, and
		// flag 2 buys at the current price.
		case R.id.tvCurriculumDetailsDialogConfirm://确定、充值、充值会员
			if(rlCurriculumDetailsDialog.getVisibility()==View.VISIBLE){
				rlCurriculumDetailsDialog.setVisibility(View.GONE);
			}
			if(DIALOG_FLAG==0){//充值会员
				IntentUtils.toActivity(this, OnlineRechargeActivity.class, null, false);
			}else if(DIALOG_FLAG==1){//充值e币
				IntentUtils.toActivity(this, OnlineRechargeActivity.class, null, false);
			}else if(DIALOG_FLAG==2){//确定
				addCurriculumBuy(price);
			}
			break;
		case R.id.rlCurriculumCatalogEvaluate://课程目录评价
			Bundle bundle=new Bundle();
			// Uses the chapter last passed to curriculumCatalogDetails, so that method must have
			// run before this panel's evaluate row is tapped.
			bundle.putString("catalog", catalog.toString());
			IntentUtils.toActivity(this, CurriculumCatalogEvaluate.class, bundle, false);
			break;
		case R.id.rlCurriculumAuthor://课程目录作者详情
			try {
				// Every user field is read with getString, so one missing key throws before
				// startActivity and the teacher page does not open.
				JSONObject user=catalog.getJSONObject("user");
				Intent intent = new Intent();
				intent.setClass(CurriculumDetailsActivity.this,TeacherDetailsActivity.class);
				intent.putExtra("teacherId", user.getString("id"));
				intent.putExtra("uname", user.getString("uname"));
				intent.putExtra("score", user.getString("combinedScore"));
				intent.putExtra("onLineStatus", user.getString("onLineStatus"));
				intent.putExtra("friendTotal", user.getString("friendTotal"));
				intent.putExtra("answerLongTime", user.getString("totalDuration"));
				intent.putExtra("headImg", user.getString("headUrl"));
				intent.putExtra("brief", user.getString("brief"));
				intent.putExtra("courseId", "0");
				intent.putExtra("subjectId", "0");
				intent.putExtra("title", "");
				intent.putExtra("price", "0");
				intent.putExtra("phaseName", "");
				intent.putExtra("subjectName", "");
				intent.putExtra("answerTotal", user.getString("answerTotal"));
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// The introduce and evaluate tabs switch between two panels: the chosen tab shows its
		// panel in blue with a bottom border, and the other panel is hidden and its tab reset to
		// black.
		case R.id.tvCurriculumIntroduce:
			if(llTeachIntroduce.getVisibility()==View.GONE){
				llTeachIntroduce.setVisibility(View.VISIBLE);
			}
			if(rlCurriculumEvaluate.getVisibility()==View.VISIBLE){
				rlCurriculumEvaluate.setVisibility(View.GONE);
			}
			tvCurriculumIntroduce.setTextColor(Color.parseColor("#47B0DD"));
			tvCurriculumIntroduce.setBackgroundResource(R.drawable.frame_bottom_47b0dd);
			tvCurriculumEvaluate.setTextColor(Color.parseColor("#000000"));
			tvCurriculumEvaluate.setBackgroundResource(0);
			break;
		case R.id.tvCurriculumEvaluate:
			if(rlCurriculumEvaluate.getVisibility()==View.GONE){
				rlCurriculumEvaluate.setVisibility(View.VISIBLE);
			}
			if(llTeachIntroduce.getVisibility()==View.VISIBLE){
				llTeachIntroduce.setVisibility(View.GONE);
			}
			tvCurriculumEvaluate.setTextColor(Color.parseColor("#47B0DD"));
			tvCurriculumEvaluate.setBackgroundResource(R.drawable.frame_bottom_47b0dd);
			tvCurriculumIntroduce.setTextColor(Color.parseColor("#000000"));
			tvCurriculumIntroduce.setBackgroundResource(0);
			break;
		case R.id.rlCurriculumCatalogDetails://关闭目录详情页
			if(rlCurriculumCatalogDetails.getVisibility()==View.VISIBLE){
				rlCurriculumCatalogDetails.setVisibility(View.GONE);
			}
			break;
		case R.id.curriculum_details_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 显示课程目录详情
	 */
	public void curriculumCatalogDetails(JSONObject catalog) {
		try {
			this.catalog=catalog;
			tvCurriculumCatalogName.setText("课程："+catalog.getString("name"));
			String uname=catalog.getJSONObject("user").getString("uname");
			// Removes a single trailing backslash from the author name, so "Li\" is shown as "Li"
			// and "Li" is left unchanged.
			if(uname!=null&&uname.length()>0&& '\\' == uname.charAt((uname.length() - 1))){
				uname = uname.substring(0, (uname.length() - 1));
			}
			tvCurriculumAuthor.setText("作者："+uname);
			tvCurriculumDifficulty.setText("难度："+catalog.getString("difficulty"));
			tvCurriculumDateTime.setText("时长："+catalog.getString("duration"));
			tvCurriculumPlay.setText("发布时间："+catalog.getString("createDate"));
			tvCurriculumEvaluateVal.setText("评论："+catalog.getString("evaluateTotal"));
			if(rlCurriculumCatalogDetails.getVisibility()==View.GONE){
				rlCurriculumCatalogDetails.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends what 1 only when the response has errcode 1; the handler does nothing for that code
	 * beyond dismissing the loading indicator.
	 */
	private void findGroupInfoEvaluateByGid(){
		commonLoad.createLoading(this, "加载中...");
		new Thread() {
			@Override
			public void run() {
				String url = prefix+"groupInfoEvaluate/findGroupInfoEvaluateByGid?gid=";
				String result = CommanHttpPostOrGet.doGet(url);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						jsonObj.getJSONArray("groupInfoEvaluates");
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * 显示课程详情对话框
	 */
	private void showCurriculumDetailsDialog(){
		// Only makes the dialog visible; the callers set its title, button text and DIALOG_FLAG
		// right after this call.
		if(rlCurriculumDetailsDialog!=null&&rlCurriculumDetailsDialog.getVisibility()==View.GONE){
			rlCurriculumDetailsDialog.setVisibility(View.VISIBLE);
		}
	}
	private void dismissLoading(){
		if(commonLoad!=null){
			commonLoad.dismiss();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean issuccess=false;
		// A first back press (repeat count 0) closes an open chapter detail panel and is consumed;
		// otherwise the default handling runs, which normally finishes the activity.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0){
			if(rlCurriculumCatalogDetails.getVisibility()==View.VISIBLE){
				rlCurriculumCatalogDetails.setVisibility(View.GONE);
				issuccess=true;
			}
		}
		if(!issuccess){
			issuccess=super.onKeyDown(keyCode, event);
		}
		return issuccess;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any loading indicator still showing, then removes this activity from the
		// ScreenStopManager it was pushed onto in onCreate.
		dismissLoading();
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}
}
