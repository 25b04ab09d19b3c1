/*
 * Searches teachers by name and shows the results ten to a page in a pull-to-load list. serchTeach
 * starts a new search at page 1 and marks the list to be emptied. getDate runs the GET on a worker
 * thread and posts the raw reply, tagged with a request number, to handler. The handler drops
 * replies older than the latest request, turns the JSON array into OneToOne rows and appends them
 * to lists, which the adapter displays. onLoadMore asks for the next page only when a name is set
 * and no load is running; onLoad ends every load by stopping the list indicators and clearing
 * isLoading.
 */
package com.veldelor.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.SerchTeachListAdapter;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.xview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查找老师的fragment
 */
public class SerchTeachFragment extends Fragment implements XListView.IXListViewListener {

	private View view;
	
	@ViewInject(R.id.lvSerchTeachList)
	private XListView lvSerchTeachList;
	
	private SerchTeachListAdapter serchTeachListAdapter;
	
	/**
	 * Base URL read from a string resource; it is put before the request path and before each
	 * teacher's headUrl.
	 */
	private String prefix;
	
	/**
	 * Handed to the adapter in init; the handler clears and appends to it, then calls
	 * notifyDataSetChanged.
	 */
	private List<OneToOne> lists = new ArrayList<OneToOne>();
	
	/** 页码 */
	private int page = 1;
	
	/** 是否清空该页面的list内容 */
	private boolean isClear;
	
	/**
	 * Empty until the first search; onLoadMore treats an empty name as "no search yet" and only
	 * stops the footer.
	 */
	private String teacherName;
	
	/** 是否在加载数据 */
	private boolean isLoading;

	/** Number of the latest request; the reply of an earlier one is dropped. */
	private int request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.serch_teach_layout, null);
		// Must run before init, because init uses lvSerchTeachList, which is filled in from its
		// @ViewInject annotation.
		ViewUtils.inject(this, view);
		init();
		return view;
	}
	
	public void init() {
		teacherName = "";
		lvSerchTeachList.setPullLoadEnable(true);
		lvSerchTeachList.setXListViewListener(this);
		prefix = getString(R.string.prefix);
		serchTeachListAdapter = new SerchTeachListAdapter(this, lists);
		lvSerchTeachList.setAdapter(serchTeachListAdapter);
	}
	
	/**
	 * 用于执行搜索老师
	 * @param teacherName
	 */
	public void serchTeach(String teacherName) {
		this.teacherName = teacherName;
		// isClear makes the handler empty the list before adding page 1, so a new name replaces
		// the old results instead of appending to them.
		isClear = true;
		isLoading = true;
		page = 1;
		getDate();
	}
	
	/**
	 * 获取老师信息
	 */
	private void getDate() {
		
		// Each call takes a new number and the handler keeps only a reply whose arg1 equals
		// request. Example: search "A" gets 1, then search "B" gets 2; if A's reply comes last, 1
		// != 2 and it is dropped.
		final int asked = ++request;
		new Thread(){
			public void run() {
				
				// Page size is fixed at 10; Uri.encode keeps spaces and non-ASCII characters in
				// the name valid inside the query.
				String url = prefix + "user/findTeacherByPage?page=" + page 
						+ "&pageSize=" + 10 + "&name=" + Uri.encode(teacherName);
				String result = CommanHttpPostOrGet.doGet(url);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = asked;
				Bundle bundle  = new Bundle();
				bundle.putString("result", result);
				msg.setData(bundle);
				
				handler.sendMessage(msg); 
				
			}
		}.start();
		
	}
	
	private String tag = "SerchTeachFragment";
	
	private Handler handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {				
			
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			
			switch (msg.what) {
			case 1:
				// A stale reply is skipped before onLoad, so it cannot stop the indicators or
				// clear isLoading for the request still in flight.
				if (msg.arg1 != request) {
					break;
				}
				onLoad();
				// Without an activity the Toast below has no context, so a reply that arrives
				// after the fragment is detached is ignored.
				if(bundle != null && serchTeachListAdapter != null && getActivity()!= null) {
					
					String result = bundle.getString("result");
					
					try {
						
						// isClear is reset at once, so the list is emptied only for the first page
						// of each search.
						if(isClear) {
							isClear = false;
							lists.clear();
						}
						
						JSONArray userTeachers = new JSONArray(result);
						
						int length = userTeachers.length();
						
						for(int j = 0; j < userTeachers.length(); j++) {
							
							JSONObject userTeacher = userTeachers.getJSONObject(j);
								
							// Any missing key throws JSONException and ends the loop; entries
							// already added for this page stay in the list.
							JSONObject jsonObj = userTeacher.getJSONObject("curriculumPhase");
							
							OneToOne s = new OneToOne();
							s.setPrice(jsonObj.getString("price"));
							s.setTitle(jsonObj.getString("name"));
							s.setCourseId(jsonObj.getString("courseId"));
							s.setSubjectId(jsonObj.getString("id"));
							s.setPhaseName(userTeacher.getJSONObject("curriculum").getString("name"));
							s.setSubjectName(userTeacher.getJSONObject("curriculumPhase").getString("name"));
							// headUrl is joined to prefix, so the server returns it as a path
							// relative to the base URL.
							s.setHeadImg(prefix + userTeacher.getString("headUrl"));
							s.setUserId(userTeacher.getString("id"));
							String uname = userTeacher.getString("uname");
							// Keeps only the text before the first backslash, e.g. "abc\xyz"
							// becomes "abc".
							if(uname.contains("\\")){//去掉unicode码
								int firstBackslash = uname.indexOf("\\");
								uname = uname.substring(0, firstBackslash);
							}
							s.setUname(uname);
							s.setBrief(userTeacher.getString("brief"));
							
							s.setScore(userTeacher.getString("combinedScore"));
							s.setAnswerLongTime(userTeacher.getString("totalDuration"));
							s.setAnswerTotal(userTeacher.getString("answerTotal"));
							s.setFriendTotal(userTeacher.getString("friendTotal"));
							s.setOnLineStatus(userTeacher.getString("onLineStatus"));
							
							lists.add(s);
								
						}
						
						// An empty page steps page back so the next load-more asks for the same
						// page again. Example: page 3 empty → page 2, and the next onLoadMore
						// requests 3 again. An empty first search leaves page 0, and the guard
						// keeps it from going negative.
						if(length == 0) {
							if(page > 0) {
								page--;
							}
							Toast.makeText(getActivity(), "没有查到", Toast.LENGTH_SHORT).show();
						} 
						
						
						// Called even for an empty page, because a new search may just have
						// cleared the list.
						serchTeachListAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
				}
				
				break;
			}
		};
	
	};

	
	/**
	 * 停止刷新
	 */
	private void onLoad() {
		
		// lvSerchTeachList is null only before onCreateView has injected it.
		if(lvSerchTeachList != null) {
			lvSerchTeachList.stopRefresh();
			lvSerchTeachList.stopLoadMore();
			lvSerchTeachList.setRefreshTime("");
			isLoading = false;
		}
		
	}

	@Override
	public void onRefresh() {
		
		// Pull-to-refresh does not request again; it only ends the refresh indicator.
		onLoad();
		
	}

	@Override
	public void onLoadMore() {
		
		if(teacherName != null && teacherName.length() > 0)  {
			// isLoading blocks a second page request while one is in flight; it is cleared in
			// onLoad.
			if(!isLoading) {
				isLoading = true;
				page++;
				getDate();
				
			}
		}else{
			onLoad();
		}
		
		
	}

}
