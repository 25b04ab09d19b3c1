/*
 * Shows a paged list of teachers for one course and phase, fetched from the server, and lets the
 * user cancel an open answer request with the back key. onCreate takes the course and phase from
 * the launching intent's extras, or from the application when there are none, and then requests
 * page 1. Each load-more requests the current page. getMyTeacherList fetches on a background
 * thread, fills two per-page lists split by online status and posts a message. myTeacherHandler
 * then merges those lists into the list the adapter shows. The isRefreshing flag lets only one
 * fetch run at a time.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.MyTeacherAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.TeacherInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.xview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线答疑中我的老师
 */
public class OneToOneActivity extends Activity implements XListView.IXListViewListener{

	@ViewInject(R.id.one_to_one_back_btn)
	private ImageButton imgBtnBack;
	@ViewInject(R.id.right_btn)
	private ImageButton btnRight;
	private XListView xListView;
	private MyTeacherAdapter myTeacherAdapter;
	private CommonLoading commonLoading;
	/**
	 * Sent as pageNumber. It starts at 1 and the handler advances it only after a non-empty page,
	 * so an empty or failed page is requested again on the next load-more.
	 */
	private int page = 1;
	/**
	 * Per-page buffer of teachers whose onLineStatus is not "2". The handler appends beansList to
	 * it, so by the end it holds the whole page.
	 */
	private List<TeacherInfoBean> infoBeansList = new ArrayList<TeacherInfoBean>();
	/**
	 * Backing list of the adapter. It only grows, one page at a time.
	 */
	private List<TeacherInfoBean> newInfoBeansList = new ArrayList<TeacherInfoBean>();
	/**
	 * Per-page buffer of teachers whose onLineStatus is "2".
	 */
	private List<TeacherInfoBean> beansList = new ArrayList<TeacherInfoBean>();
	private String courseId,phasesId;
	private UserInfoApplication application;
	private Bundle bundle;
	/**
	 * Starts true so the first fetch in onCreate runs. getMyTeacherList clears it and the handler
	 * sets it again.
	 */
	private boolean isRefreshing = true;
	private JudgeNetworkIsAvailable available;
	/**
	 * Last parsed response. It is written on the fetch thread and read by the handler to tell an
	 * empty page from a full one.
	 */
	private JSONArray array;
	private int scrollPos;
	private int scrollTop;
	private boolean isGetMyTeacherList;
	/**
	 * True when the activity was started without extras. It is passed to the adapter.
	 */
	private boolean isAnswer = false;
	private String subjectPrice;
	private long beginLoadTime;

	@SuppressLint("HandlerLeak")
	private Handler myTeacherHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// This runs on the main thread for both outcomes, so the loading dialog opened by
			// getMyTeacherList is closed here either way.
			commonLoading.dismiss();
			isGetMyTeacherList = true;
			switch (msg.what) {
			case 1:
				// Lets the next load-more call through. Both messages set this back to true.
				isRefreshing = true;
				onLoad();
				// An empty array means the server sent no teachers for this page, so page stays
				// unchanged.
				if(array.length()==0){
					Toast.makeText(OneToOneActivity.this,"已经没有数据了",Toast.LENGTH_SHORT).show();
					return ;
				}
				//页码加一
				page++;
				//获取不空闲老师
				for(int i=0;i<beansList.size();i++){
					// Appending here puts status "2" teachers after the others. For example, a
					// page with A, B and C at status 1 and D at status 2 gives A, B, C, D, and the
					// next loop appends those four to the adapter's list.
					infoBeansList.add(beansList.get(i));
				}
				//把空闲老师放在前面
				for(int i=0;i<infoBeansList.size();i++){
					newInfoBeansList.add(infoBeansList.get(i));
				}
				if(myTeacherAdapter!=null)
					myTeacherAdapter.notifyDataSetChanged();
				break;
			case -1:
				//获取数据失败
				Toast.makeText(OneToOneActivity.this,"无法连接服务器",Toast.LENGTH_SHORT).show();
				isRefreshing = true;
				onLoad();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.one_to_one_layout);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		UserInfoApplication.myTeacherListview = OneToOneActivity.this;
		imgBtnBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		application = (UserInfoApplication) this.getApplicationContext();
		isGetMyTeacherList = true;
		// With no extras, course and phase come from the application and the add-teacher button is
		// shown. With extras, they come from the caller and the button is hidden.
		bundle = this.getIntent().getExtras();
		if(bundle==null){
			isAnswer = true;
			courseId = application.getUserCourseId();
			phasesId = application.getUserPhaseId();
			btnRight.setImageDrawable(getResources().getDrawable(R.drawable.add_teacher));
		}else
		{
			courseId = bundle.getString("courseId");
			phasesId = bundle.getString("phasesId");
			subjectPrice = bundle.getString("subjectPrice");
			btnRight.setVisibility(View.GONE);
		}
		xListView = findViewById(android.R.id.list);
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		// The adapter holds newInfoBeansList, so the handler only has to append to it and call
		// notifyDataSetChanged.
		myTeacherAdapter = new MyTeacherAdapter(OneToOneActivity.this,newInfoBeansList,isAnswer);
		xListView.setAdapter(myTeacherAdapter);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		imgBtnBack.setOnClickListener(new TitleBarOnClickListener());
		btnRight.setOnClickListener(new TitleBarOnClickListener());
		getMyTeacherList(this.page);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// 获取数据
	private void getMyTeacherList(final int page) {
		// A call made while a fetch is in flight is dropped, not queued.
		if(isRefreshing){
			isRefreshing = false;
			commonLoading.createLoading(this,"获取数据中...");
			commonLoading.setCancelable(true);
			new Thread() {
				@Override
				public void run() {
					// Each request asks for the given pageNumber with a pageSize of 4.
					String url = getString(R.string.prefix) + "user/findCourseOnLineTeacher?phaseId="
							+ phasesId + "&courseId=" + courseId + "&pageNumber=" + page + "&pageSize=4";
					String json = CommanHttpPostOrGet.doGet(url);
					Message msg = new Message();
					System.out.println(json);
					// A "{}" response counts as a failure and is reported with what -1.
					if("{}".equals(json)){
						msg.what = -1;
						myTeacherHandler.sendMessage(msg);
					}else {
						try {
							array = new JSONArray(json);
							// The buffers are cleared only for a non-empty page. For an empty page
							// the handler returns before it reads them.
							if(array.length()!=0){
								infoBeansList.clear();
								beansList.clear();
							}
							for(int i=0;i<array.length();i++){
								JSONObject object = new JSONObject(array.get(i).toString());
								TeacherInfoBean teacherInfoBean = new TeacherInfoBean();
								String uname = object.get("uname").toString();
								// Only the part of the name before the first backslash is kept, so
								// a name such as a\b becomes a.
								if(uname.contains("\\")){
									int index = uname.indexOf("\\");
									uname =uname.substring(0,index);
								}
								// An empty headUrl sets the head to null. Otherwise the image URL
								// is the server prefix followed by headUrl.
								if(!"".equals(object.get("headUrl").toString()) && object.get("headUrl").toString() != null)
									teacherInfoBean.setHeadImgUrl(getString(R.string.prefix)+object.get("headUrl").toString());
								else
									teacherInfoBean.setTeacherHead(null);
								teacherInfoBean.setTeacherName(uname);
								teacherInfoBean.setTeacherId(object.get("id").toString());
								// A missing, empty or "null" curriculumPhase gives an empty class
								// name and price "0". Otherwise both come from the name and price
								// keys of the nested object.
								if("".equals(object.get("curriculumPhase").toString()) || object.get("curriculumPhase").toString()==null||object.get("curriculumPhase").toString().equals("null")){
									teacherInfoBean.setTeacherClass("");
									teacherInfoBean.setSubjectPrice("0");
								}else {
									Map<String, String> map = CommomJson.jsonToMap(object.get("curriculumPhase").toString());
									teacherInfoBean.setTeacherClass(map.get("name"));
									teacherInfoBean.setSubjectPrice(map.get("price"));
								}
								teacherInfoBean.setCourseId(courseId);
								teacherInfoBean.setPhaseId(phasesId);
								teacherInfoBean.setOnLineStart(object.get("onLineStatus").toString());
								if(object.get("onLineStatus").toString().equals("2")){
									beansList.add(teacherInfoBean);
								}else
									infoBeansList.add(teacherInfoBean);
							}
							msg.what = 1;
							myTeacherHandler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							msg.what = -1;
							myTeacherHandler.sendMessage(msg);
						}
					}
				}
			}.start();
		}
	}

	private int dp2px(int dp) {
		// Converts dp to pixels using the screen's display metrics, for example 10 dp at density
		// 2.0 gives 20 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private class TitleBarOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.right_btn:
				//添加老师
				Intent intent = new Intent(OneToOneActivity.this,SearchTeacherActivity.class);
				startActivity(intent);
				break;
			case R.id.one_to_one_back_btn:
				finish();
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {    
		System.out.println("********操作取消********");
		// While an answer request is open, back asks for confirmation and stays on the screen.
		// Confirming sends command 32 with the user id and the requested teacher id, then clears
		// the flag. Cancelling changes nothing.
		if(UserInfoApplication.isRequestAnswer == true){
			new AlertDialog.Builder(OneToOneActivity.this)
			.setTitle("确认取消答疑吗？")
			.setIcon(android.R.drawable.ic_dialog_info)

			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					byte[] message = CommandHeader.GetMessageString((byte)32, application.getsUserId(), UserInfoApplication.requestAnswerTeacherId, "");
					if(UserInfoApplication.sendChat != null)
						UserInfoApplication.sendChat.sendDataWrap(message);
					UserInfoApplication.isRequestAnswer = false;
				}
			}
					)
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {


						}
					}
							)
							.show();
			return;
		}    
		super.onBackPressed();    

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity only when no answer request is open, and returns false
		// without passing the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(UserInfoApplication.isRequestAnswer != true){
				finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override    

	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			System.out.println("********取消键********");
			// When back is released, cancel shows the confirmation dialog if an answer request is
			// open.
			cancel();
			break;  
		}
		return super.onKeyUp(keyCode, event);

	}

	private void cancel() {
		if(UserInfoApplication.isRequestAnswer == true){
			new AlertDialog.Builder(OneToOneActivity.this)
			.setTitle("确认取消答疑吗？")
			.setIcon(android.R.drawable.ic_dialog_info)

			.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Here the message is sent on a new thread, while the flag is cleared at once
					// on the main thread.
					new Thread(){
						@Override
						public void run() {
							byte[] message = CommandHeader.GetMessageString((byte)32, application.getsUserId(), UserInfoApplication.requestAnswerTeacherId, "");
							if(UserInfoApplication.sendChat != null)
								UserInfoApplication.sendChat.sendDataWrap(message);
						}
					}.start();

					UserInfoApplication.isRequestAnswer = false;
				}
			}
					)
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {


						}
					}
							)
							.show();
		}
	}
	
	private void onLoad() {  

		// Both the pull-to-refresh and load-more indicators are stopped, whether the fetch
		// succeeded or failed.
		xListView.stopRefresh();  

		xListView.stopLoadMore();  

		xListView.setRefreshTime("");  

	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Requests the page the handler last advanced to. The call is ignored while a fetch is
		// running.
		getMyTeacherList(this.page);
	}

	@Override
	protected void onDestroy() {
		// Clears the application's static references to this screen so they no longer point at it
		// after destroy.
		UserInfoApplication.myTeacherAdapter = null;
		UserInfoApplication.myTeacherListview = null;
		if(commonLoading != null)
			commonLoading.dismiss();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		infoBeansList.clear();
		super.onDestroy();
	}
}
