/*
 * Shows a paged list of questions fetched from the server in an XListView with pull-to-refresh and
 * load-more, plus a draggable floating button that opens the question search screen. Creating the
 * view starts a background fetch of all courses and their phases. listHandler then stores them in
 * the application and calls getWorldData to load page 1. getInfo requests one page on a worker
 * thread, parses it into answerList and signals answerHandler. On the main thread, answerHandler
 * copies the page into newAnswerList, the adapter's list, and ends the refresh state through
 * onLoad. The isLoading flag blocks a new page request until onLoad clears it.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.IndexActivity;
import com.veldelor.activity.OnlineSearchProblemActivity;
import com.veldelor.adapter.AnswerProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.xview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问答列表
 */
public class WorldFragment extends Fragment implements XListView.IXListViewListener,
		View.OnClickListener {
	
	private final String tag = "WorldFragment";
	/**
	 * Current page number, starting at 1; load-more raises it before fetching, and a failure, an
	 * empty page or no network lowers it again, so after page 3 an empty page 4 puts it back to 3.
	 */
	private int index = 1;
	/**
	 * Last parsed page, written on the worker thread and read by answerHandler to detect the end
	 * of the list.
	 */
	private JSONArray arr;
	private boolean isLoading = false;
	private XListView answerListView;
	/**
	 * Holds only the page just parsed; it is cleared at the start of each parse.
	 */
	private List<AnswerBean> answerList= new ArrayList<AnswerBean>();
	/**
	 * Every loaded question in display order; the adapter reads this list directly.
	 */
	private List<AnswerBean> newAnswerList = new ArrayList<AnswerBean>();
	private AnswerProblemAdapter answerProblemAdapter;
	/**
	 * Used only to delay load-more by 2000 ms.
	 */
	private Handler answerListHandler;
	private String prefix;
	private CommonLoading commonLoading;
	private IndexActivity indexActivity;
	@ViewInject(R.id.ivQuestionBtn)
	private ImageView ivQuestionBtn;
	private int screenWidth;
	/**
	 * Drag bounds for the floating button, in pixels; the height keeps 50 px clear at the bottom.
	 */
	private int screenHeight;
	private JudgeNetworkIsAvailable available;
	/**
	 * Set by getWorldData so the next successful page replaces the list instead of being appended.
	 */
	private boolean isClear;//是否清空
	private UserInfoApplication application; //全局变量
	/**
	 * Filters sent with each page request; both stay "0" as set here.
	 */
	private String classId = "0";
	private String phaseId = "0";
	private List<ClassBean> classBeans = new ArrayList<ClassBean>();
	/**
	 * Filled by getGradeAndSubjectInfo and handed to the application once parsing finishes.
	 */
	private List<CourseBean> courseBeans = new ArrayList<CourseBean>();
	
	public WorldFragment(IndexActivity indexActivity) {
		this.indexActivity = indexActivity;
	}
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor, which leaves
	 * indexActivity null.
	 */
	public WorldFragment() {
		//默认无参构建
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.index_world_fragment, null);
		// Fills the @ViewInject fields, so ivQuestionBtn is only usable after this call.
		ViewUtils.inject(this, v);
		prefix=getString(R.string.prefix);
		answerListHandler = new Handler();
		commonLoading=new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		//获取全局变量
		application = (UserInfoApplication) getActivity().getApplicationContext();
		// Runs after prefix, commonLoading and available are set, because it uses the first two at
		// once.
		getGradeAndSubjectInfo(); //获取年级学科
		
		answerListView = v.findViewById(android.R.id.list);
		// Bound to newAnswerList, so the handler only has to change that list and call
		// notifyDataSetChanged.
		answerProblemAdapter = new AnswerProblemAdapter(getActivity(),newAnswerList);
		answerListView.setAdapter(answerProblemAdapter);
		answerListView.setPullLoadEnable(true);
		answerListView.setXListViewListener(this);
		// Records the first visible position when scrolling stops, and the top offset of the first
		// child, or 0 if there is none.
		answerListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.i(tag, "---onScrollStateChanged---");
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = answerListView.getFirstVisiblePosition();
				}
				View itemView = answerListView.getChildAt(0);
				scrollTop = (itemView == null) ? 0 : itemView.getTop();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.i(tag, "---onScroll---");
			}
		});
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels - 50;
		// Each move event shifts the button by the raw pointer change since the last event, then
		// clamps it inside the screen.
		ivQuestionBtn.setOnTouchListener(new View.OnTouchListener() {
			int lastX, lastY;

			@Override
			public boolean onTouch(View arg0, MotionEvent ev) {
				final int action = ev.getAction();
				Log.i("TAG", "Touch:" + action);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					/* 获取第一个触点的X坐标，与Y坐标 */
					moveTotal = 0;
					lastX = (int) ev.getRawX();
					lastY = (int) ev.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:

					// Counts move events so that ACTION_UP can tell a tap from a drag.
					moveTotal++;
					Log.i(tag, "-----------ACTION_MOVE-----------");
					isMove = true;
					int dx = (int) ev.getRawX() - lastX;
					int dy = (int) ev.getRawY() - lastY;
					int l = ivQuestionBtn.getLeft() + dx;
					int b = ivQuestionBtn.getBottom() + dy;
					int r = ivQuestionBtn.getRight() + dx;
					int t = ivQuestionBtn.getTop() + dy;

					// Each clamp pins one edge and rebuilds the other from the size; for a 100 px
					// wide button on a 1080 px screen, r = 1100 becomes r = 1080 and l = 980.
					if (l < 0) {
						l = 0;
						r = l + ivQuestionBtn.getWidth();
					}
					if (t < 0) {
						t = 0;
						b = t + ivQuestionBtn.getHeight();
					}

					if (r > screenWidth) {
						r = screenWidth;
						l = r - ivQuestionBtn.getWidth();
					}
					if (b > screenHeight) {
						b = screenHeight;
						t = b - ivQuestionBtn.getHeight();
					}

					ivQuestionBtn.layout(l, t, r, b);
					/* 取出当前的触点坐标 */
					lastX = (int) ev.getRawX();
					lastY = (int) ev.getRawY();
					ivQuestionBtn.postInvalidate();
					break;
				// With no move events, or fewer than 6, the touch counts as a tap and opens the
				// search screen; 10 move events only drop the button.
				case MotionEvent.ACTION_UP:
					if (isMove) {
						if (moveTotal < 6) {
							Intent intent = new Intent(getActivity(),
									OnlineSearchProblemActivity.class);
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(getActivity(),
								OnlineSearchProblemActivity.class);
						startActivity(intent);
					}
					isMove = false;
					break;
				}
				// Consuming every event is what lets the button receive the move and up events.
				return true;
			}
		});
		return v;
	};
	@SuppressLint("HandlerLeak") 
	private Handler answerHandler = new Handler() {

		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			// Any result ends the loading dialog.
			if(commonLoading!=null){
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				if(getActivity()!=null){
					Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
				}
				// As for an empty page, the next pull asks for the failed page again.
				index--;
				onLoad();
				break;
			case 1:
				// An empty array means the request went past the last page.
				if (arr.length() == 0) { //查找完了
					index--;
					if(getActivity()!=null){
						Toast.makeText(getActivity(), "已是最后一页", 2000).show();
					}
					onLoad();
				} else {
					if(isClear){
						isClear=false;
						newAnswerList.clear();
					}
					// Appends the whole page after the optional clear, so a refresh shows exactly
					// page 1.
					for (int i = 0;  i< answerList.size(); i++) {
						newAnswerList.add(answerList.get(i));
					}
					if (answerProblemAdapter != null) {
						answerProblemAdapter.notifyDataSetChanged();
					}
					onLoad();
				}
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		if(getActivity()!=null){
			switch (v.getId()) {
			default:
				break;
			}
		}
	}

	/**
	 * Every request path ends here; it stops both list indicators and allows the next request.
	 */
	private void onLoad() {
		answerListView.stopRefresh();
		answerListView.stopLoadMore();
		answerListView.setRefreshTime("");
		isLoading = false;
	}
	
	/**
	 * The fallback name depends only on classId ("1", "2" or "3", else empty). A matching id in
	 * the application's grades JSON, an array of objects each holding a "grades" array of {id,
	 * name}, replaces it. With classId "2" and no grades stored, the result is "初一".
	 */
	private String getClassAndSubject(String classId,String subjectId){
		String resultString = "";
		if("1".equals(classId)){
			resultString = "一年级";
		}else if("2".equals(classId)){
			resultString = "初一";
		}else if("3".equals(classId)){
			resultString = "高一";
		}else{
			resultString = "";
		}
		String grades=application.getGrades();
		if(grades!=null){
			JSONArray gradesJsonAry;
			try {
				gradesJsonAry = new JSONArray(grades);
				for(int i=0;i<gradesJsonAry.length();i++){
					JSONArray jsonAry = gradesJsonAry.getJSONObject(i).getJSONArray("grades");
					for(int j=0;j<jsonAry.length();j++){
						JSONObject objJson = jsonAry.getJSONObject(j);
						if(objJson.getString("id").equals(classId)){
							resultString = objJson.getString("name");
							return resultString;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resultString;
	}
	
	/**
	 * Starts a new thread per call with page size 5; state, reward and degree are always sent as
	 * "0".
	 */
	private void getInfo(final int index) {
		new Thread() {
			public void run() {
				String url = prefix + "problem/findProblem";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("page", String.valueOf(index)));
				params.add(new BasicNameValuePair("pageSize", "5"));
				params.add(new BasicNameValuePair("classId", classId)); //默认
				params.add(new BasicNameValuePair("courseId", phaseId));
				params.add(new BasicNameValuePair("state", "0"));
				params.add(new BasicNameValuePair("reward", "0"));
				params.add(new BasicNameValuePair("degree", "0"));
				String result = CommanHttpPostOrGet.doPost(url, params);
				// A "{}" body counts as a failed request.
				if("{}".equals(result)){
					Message msg=new Message();
					msg.what=-1;
					answerHandler.sendMessage(msg);
				}else{
					try {
						arr = new JSONArray(result);
						answerList.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject problem = (JSONObject) arr.get(i);
							AnswerBean answerBean = new AnswerBean();
							answerBean.setId(problem.getString("id"));
							answerBean.setGrade(problem.getString("grade"));
							answerBean.setCreateDate(problem.getString("createDate"));
							answerBean.setReply(problem.getJSONArray("problemReplys")); //解决方案列表
							// The name lookup reads the application's grade JSON from this worker
							// thread.
							answerBean.setClassName(getClassAndSubject(problem.get("classId").toString(),problem.get("courseId").toString()));
							
							answerBean.setProblemId(problem.get("id").toString());
							// Only a non-empty image path is kept; unlike headUrl below, it is
							// stored without the server prefix.
							if(!problem.get("problemImg").toString().equals("")&&problem.get("problemImg").toString()!=null){
								answerBean.setProblemUrl(problem.get("problemImg").toString());
							}else{
								answerBean.setProblemBitmap(null);
								answerBean.setProblemUrl(null);
							}
							answerBean.setProblemContext(problem.get("describe").toString());
							JSONObject jsonObject = new JSONObject(problem.get("user").toString()); 
							answerBean.setAnswerUser(jsonObject.get("uname").toString());
							if(!jsonObject.get("headUrl").toString().equals("")&&jsonObject.get("headUrl").toString()!=null){
								String urlString = prefix + jsonObject.get("headUrl").toString();
								answerBean.setUserHeadUrl(urlString);
							}else{
								answerBean.setUserHeadBitmap(null);
							}
							answerList.add(answerBean);
						}
						Message msg = new Message();
						msg.what = 1;
						answerHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse error takes the same path as a failed request, so index steps
						// back and the indicators stop.
						answerHandler.sendEmptyMessage(-1);
					}
				}
			}
		}.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pull-to-refresh reloads page 1 through getWorldData; the handler stops the indicators.
	 */
	@Override
	public void onRefresh() {
		getWorldData();
	}

	@Override
	public void onLoadMore() {
		// Ignored while a request is running; otherwise, after 2 s, it asks for the next page if
		// the device has a network.
		if (!isLoading) {
			isLoading = true;
			answerListHandler.postDelayed(new Runnable() {
				public void run() {
					index++;
					if(getActivity()!=null){
						if (JudgeNetworkIsAvailable.isNetworkAvailable(getActivity())) {
							Log.v("Msg", "获取新闻公告");
							getInfo(index);
						} else {
							Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT)
									.show();
							// With no network the page number is restored so the same page is
							// asked for next time.
							index--;
							onLoad();
						}
					}
				}
			}, 2000);
		}
	}
	
	/**
	 * 获取所有年级学科信息
	 */
	private void getGradeAndSubjectInfo(){
		// Does nothing when the fragment is detached; the loading dialog can be cancelled, and
		// answerHandler later dismisses it.
		if(getActivity()!=null){
			commonLoading.createLoading(getActivity(), "获取信息中...");
			commonLoading.setCancelable(true);
			new Thread() {
				public void run() {
					try {
						//获取字符
						String subjectResult = CommanHttpPostOrGet.doGet(prefix + "course/courseAll");
						// After a "{}" body, both -1 and the 1 below are sent, so the user sees an
						// error, the course list stays empty and page 1 is still loaded.
						if("{}".equals(subjectResult)){
							Message msg=new Message();
							msg.what=-1;
							listHandler.sendMessage(msg);
						}else{
							JSONArray array = new JSONArray(subjectResult);
							//一个子项
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = new JSONObject(array.get(i).toString());
								CourseBean courseBean = new CourseBean();
								courseBean.setCourseName(object.get("name").toString());
								courseBean.setCourseId(object.get("id").toString());
								//二级菜单
								List<CoursePhase> coursePhases = new ArrayList<CoursePhase>();
								JSONArray jsonAry = object.getJSONArray("phases");
								for(int j=0;j<jsonAry.length();j++){
									JSONObject jsonObj= jsonAry.getJSONObject(j);
									CoursePhase coursePhase = new CoursePhase();
									coursePhase.setName(jsonObj.get("name").toString());
									coursePhase.setId(jsonObj.get("id").toString());
									coursePhases.add(coursePhase);
								}
								courseBean.setCoursePhases(coursePhases);
								courseBeans.add(courseBean);
							}
						}
						Message msg = new Message();
						msg.what = 1;
						listHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// As for an unreachable server: say so, then ask for the first page.
						listHandler.sendEmptyMessage(-1);
						listHandler.sendEmptyMessage(1);
					}
				}
			}.start();
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler listHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				if(getActivity()!=null){
					Toast.makeText(getActivity(), "无法连接服务器", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				application.setCourseBeans(courseBeans);
				getWorldData();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Set by the scroll listener: offset of the first visible child and its position when
	 * scrolling stops.
	 */
	private int scrollTop;
	private int scrollPos;
	
	// 获取新的数据
	public void getWorldData() {
		if (!isLoading) {
			isLoading = true;
			index = 1;
			isClear=true;
			getInfo(index);
		}
	}
	

	/**
	 * True once any move event arrives; cleared on each ACTION_UP.
	 */
	private boolean isMove;

	public int moveTotal = 0;
}
