/*
 * Shows a list of teachers fetched from the server, grouped by subject, in a pull-to-refresh list.
 * init wires the list and adapter to the shared lists field and starts the first load. getDate
 * runs the GET request on a worker thread and posts the raw JSON to handler. handler parses it
 * into OneToOne rows and refreshes the adapter. The flags isLoadDate and isclear coordinate these
 * steps: the first blocks overlapping requests, and the second makes the next response replace the
 * list instead of being appended to it.
 */
package com.veldelor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.IndexActivity;
import com.veldelor.adapter.OnlineAnswerAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.xview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerFragment extends Fragment implements XListView.IXListViewListener {
	private String tag = "AnswerFragment";
	private View view;
	@ViewInject(R.id.lvAnswerList)
	private XListView lvAnswerList;
	private OnlineAnswerAdapter onlineAnswerAdapter;
	private CommonLoading commonLoading;
	private static final int SERCHTEACH = 1;
	private IndexActivity indexActivity;
	private UserInfoApplication application;
	private String prefix;
	/**
	 * Static, so its value is shared by every instance; init overwrites it with the application's
	 * phase id whenever the two differ.
	 */
	public static String phaseId = "";
	private String serchTeacherName = "";
	/**
	 * Sent as a query parameter; handler sets it back to 0 after every response.
	 */
	private int flag;
	public String phaseName = "";
	public String subjectId = "";
	/**
	 * True while a request thread is in flight; getDate does nothing while it is set, and the
	 * worker clears it after posting its message.
	 */
	public boolean isLoadDate;
	/**
	 * Backing list shared with onlineAnswerAdapter; handler appends to it and clears it only when
	 * isclear is set.
	 */
	private List<OneToOne> lists = new ArrayList<OneToOne>();
	private int page = 0;
	/**
	 * One-shot request that the next parsed response replace the list; handler resets it once
	 * used.
	 */
	public boolean isclear;
	/**
	 * Running sum of the itemTotal values, stored on each row built by handler.
	 */
	private int onlineTotal;
	
	public AnswerFragment(){
		
	}
	
	public AnswerFragment(IndexActivity indexActivity) {
		this.indexActivity = indexActivity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.index_answer_fragment, null);
		ViewUtils.inject(this, view);
		init();
		
		return view;
	}
	
	/**
	 * Not a Fragment override, so it runs only if the host forwards key events. It consumes the
	 * first Back press only while a subject filter is set: it clears the filter and reloads with
	 * the list marked for clearing. It returns false otherwise, so the caller can handle Back.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean flag = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
				if(subjectId != null && subjectId.length() > 0){
					subjectId = "";
					isclear = true;
					getDate(true);
					flag = true;
				}
		}
		return flag;
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		Log.i(tag, "----------onResume---------");
	}
	
	public void init(){
		lvAnswerList.setPullLoadEnable(false);
		lvAnswerList.setXListViewListener(this);
		
		commonLoading = new CommonLoading();
		onlineAnswerAdapter = new OnlineAnswerAdapter(this, lists);
		lvAnswerList.setAdapter(onlineAnswerAdapter);
		
		// The cast requires the application object to be a UserInfoApplication.
		application = (UserInfoApplication)getActivity().getApplicationContext();
		prefix = getString(R.string.prefix);
		
		String pid = application.getPhaseId();
		
		if(!pid.equals(phaseId)){
			phaseId = pid;
		}
		getDate(true);
	}
	
	public void getDate(final boolean isShowLoad){
		if(isShowLoad)
			commonLoading.createLoading(getActivity(), "加载中...");
		
		// Paging applies only with a subject filter. With subjectId "5", successive calls send
		// page 1, 2, 3 and enable pull-to-load. An empty filter resets page to 0 and disables
		// loading more.
		if(!isLoadDate){
			if(subjectId != null && subjectId.length() > 0 ){
				lvAnswerList.setPullLoadEnable(true);
				page++;
			}else{
				lvAnswerList.setPullLoadEnable(false);
				page = 0;
			}
				
			isLoadDate = true;
			new Thread(){
				public void run() {
					// page and the other fields are read when the thread runs, not when getDate
					// was called; pageSize is fixed at 10.
					String url = prefix + "user/findTeacher?phaseId=" + phaseId + "&coursePhaseId=" + subjectId + "&teacherName=" + serchTeacherName
							+ "&flag=" + flag + "&pageSize=10&page=" + page;
					
					String result = CommanHttpPostOrGet.doGet(url);
					
					Message msg = Message.obtain();
					msg.what = SERCHTEACH;
					Bundle data = new Bundle();
					data.putString("result", result);
					msg.setData(data);
					handler.sendMessage(msg);
					// Cleared only after the message is queued, so another getDate can start.
					isLoadDate = false;
				};
			}.start();
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
	 * handleMessage touches views from there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			
			switch (msg.what) {
			case SERCHTEACH:
				
				// These resets run before the detached check and the parsing, so the spinner and
				// search parameters reset even if no rows are built.
				onLoad();
				dismissLoading();
				serchTeacherName = "";
				flag = 0;
				// When the fragment is detached there is no context for the Toast or adapter, so
				// the result is dropped.
				if (getActivity() == null) break;
				if(data != null ){
					String result = data.getString("result");
					boolean isTitle = false;
					try {
						JSONArray json = new JSONArray(result);
						
						if(isclear){
							isclear = false;
							lists.clear();
						}
							
						
							JSONObject jsonObj = null;
							int length = 0;
							
							for (int i = 0; i < json.length(); i++) {
								isTitle = true;
								jsonObj = json.getJSONObject(i);
								
								// If a response holds exactly one group and rows already exist, it
								// continues the previous group from a load-more call. It then gets
								// no title row and keeps summing: itemTotal 10 on page 1, then 10
								// on page 2, gives 20. In every other case the sum restarts at 0
								// for each group.
								if(json.length() == 1 && lists.size() != 0)
									isTitle = false;
								else
									onlineTotal = 0;
								
								JSONArray userTeachers = jsonObj.getJSONArray("userTeacher");
								String total = jsonObj.getString("total");
								onlineTotal = onlineTotal + jsonObj.getInt("itemTotal");
								
								JSONObject userTeacher = null;
								// Counts teachers across all groups; a total of zero shows the
								// "not found" Toast.
								length += userTeachers.length();
								for (int j = 0; j < userTeachers.length(); j++) {
									userTeacher = userTeachers.getJSONObject(j);
									
										OneToOne oneToOne = new OneToOne();
										oneToOne.setPrice(jsonObj.getString("price"));
										oneToOne.setTitle(jsonObj.getString("name"));
										oneToOne.setCourseId(jsonObj.getString("courseId"));
										oneToOne.setSubjectId(jsonObj.getString("id"));
										oneToOne.setPhaseName(userTeacher.getJSONObject("curriculum").getString("name"));
										oneToOne.setSubjectName(userTeacher.getJSONObject("curriculumPhase").getString("name"));
										// True only for a group's first teacher, because isTitle
										// is set false after each add.
										oneToOne.setTitle(isTitle);
										oneToOne.setTotal(total);
										oneToOne.setItemTotal(onlineTotal+"");
										oneToOne.setHeadImg(prefix + userTeacher.getString("headUrl"));
										
										oneToOne.setUserId(userTeacher.getString("id"));
										String uname = userTeacher.getString("uname");
										
										// Keeps only the text before the first backslash, so a
										// name of ab\cd becomes ab.
										if(uname.contains("\\")){
											int firstBackslash = uname.indexOf("\\");
											uname = uname.substring(0,firstBackslash);
										}
										
										oneToOne.setUname(uname);
										oneToOne.setBrief(userTeacher.getString("brief"));
										oneToOne.setScore(userTeacher.getString("combinedScore"));
										oneToOne.setAnswerLongTime(userTeacher.getString("totalDuration"));
										oneToOne.setAnswerTotal(userTeacher.getString("answerTotal"));
										oneToOne.setFriendTotal(userTeacher.getString("friendTotal"));
										oneToOne.setOnLineStatus(userTeacher.getString("onLineStatus"));
										lists.add(oneToOne);
										isTitle = false;
								}
							}
							if(length == 0){
								Toast.makeText(getActivity(), "没有查到", Toast.LENGTH_SHORT).show();
							}
							
							onlineAnswerAdapter.notifyDataSetChanged();
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		};
	};
	
	private void dismissLoading(){
		if(commonLoading != null)
			commonLoading.dismiss();
	}

	/**
	 * Ends both the pull-down and pull-up animations and blanks the refresh time label.
	 */
	private void onLoad() {
		lvAnswerList.stopRefresh();
		lvAnswerList.stopLoadMore();
		lvAnswerList.setRefreshTime("");
	}

	@Override
	public void onRefresh() {
		Log.i(tag, "----------onRefresh---------");
		onLoad();
	}

	@Override
	public void onLoadMore() {
		Log.i(tag, "------------onLoadMore----------");
		getDate(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissLoading();
	}
}
