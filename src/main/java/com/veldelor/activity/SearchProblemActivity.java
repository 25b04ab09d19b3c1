/*
 * Shows a paged list of posted questions that can be narrowed by a class and course picked in a
 * dialog. On creation a worker thread loads the course and phase tree. listHandler stores that
 * tree in the application and only then asks for page 1, because getInfo uses it to name each
 * row's class. getInfo fetches one page of five rows on its own thread and posts it to
 * answerHandler, which appends it to answerList and refreshes the adapter on the main thread.
 * Pulling up for more waits two seconds and moves index forward, and each failure moves it back.
 * Picking a new filter clears the list, resets index to 1 and bumps filterTimes so that replies to
 * older requests are ignored.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.AnswerProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.bean.ClassBean;
import com.veldelor.bean.CourseBean;
import com.veldelor.bean.CoursePhase;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.ClassSubjectDialog;
import com.veldelor.listener.ClassSubjectListener;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.xview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 搜题Activity
 * 
 */
@SuppressLint("HandlerLeak")
public class SearchProblemActivity extends ListActivity implements
		XListView.IXListViewListener, View.OnClickListener {
	private JudgeNetworkIsAvailable available;
	@ViewInject(R.id.answerBtn)
	private ImageButton btnAnswer;
	@ViewInject(R.id.btnRight)
	private Button btnRight;
	private XListView answerListView;
	private Handler answerListHandler;
	/**
	 * Page number of the last page asked for, starting at 1. It moves forward before a load-more
	 * request and back when that request brings nothing or fails.
	 */
	private int index = 1;
	/**
	 * First visible row, saved when scrolling stops, together with its top offset in pixels.
	 * answerHandler scrolls back to them after a new page is shown, so the list does not jump.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * Set when a load-more is scheduled and cleared in onLoad, so repeated pull-ups while one is
	 * pending start no second request.
	 */
	private boolean isLoading = false;
	private CommonLoading commonLoading;
	/**
	 * All rows shown so far for the current filter. The adapter is built on this same list, so
	 * appending to it and calling notifyDataSetChanged is enough to show new rows.
	 */
	private List<AnswerBean> answerList = new ArrayList<AnswerBean>();
	private JSONArray arr;
	private AnswerProblemAdapter answerProblemAdapter;
	private UserInfoApplication application;
	/**
	 * Filter values sent with each page request. Both start as "0" and are replaced by the
	 * dialog's choice in refreshActivity.
	 */
	private String classId = "0";
	private String phaseId = "0";
	private List<ClassBean> classBeans = new ArrayList<ClassBean>();
	/**
	 * Filled by the course-list worker thread and handed to the application before the first page
	 * request.
	 */
	private List<CourseBean> courseBeans = new ArrayList<CourseBean>();
	// Counts the filter changes; a reply to a request made under an earlier filter is dropped.
	private int filterTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_problem_main);

		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		btnRight.setText("搜题条件");
		answerListHandler = new Handler();
		// commonLoading must exist before getGradeAndSubjectInfo below, because that method shows
		// the loading dialog at once.
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		application = (UserInfoApplication) getApplicationContext();
		// Starts the course-list fetch. Its reply comes back through listHandler on the main
		// thread only after onCreate returns, so answerListView, set just below, is ready by the
		// time the first page arrives.
		getGradeAndSubjectInfo();

		answerListView = findViewById(android.R.id.list);
		answerListView.setPullLoadEnable(true);
		answerListView.setXListViewListener(this);
		answerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is saved only once scrolling stops, while the top offset is read on
				// every state change. An empty list gives an offset of 0.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					
					scrollPos = answerListView.getFirstVisiblePosition();
					
				}
				View v = answerListView.getChildAt(0);
				scrollTop = v == null ? 0 : v.getTop();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		btnRight.setOnClickListener(this);
		btnAnswer.setOnClickListener(this);
	}

	/**
	 * Receives results from getInfo's worker thread: 1 brings a parsed page in msg.obj, which is
	 * appended to answerList here, and -1 means the request or its parsing failed.
	 */
	@SuppressLint("ShowToast")
	private Handler answerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Stale replies are dropped before the loading dialog is dismissed, so the dialog
			// opened for the newest filter stays up until its own page arrives.
			if (msg.arg1 != filterTimes)
				return;
			if (commonLoading != null) {
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				answerList.addAll((List<AnswerBean>) msg.obj);
				// msg.obj holds only the latest page. An empty page means there are no more rows, so
				// index goes back one and the next load-more asks for the same page again.
				if (((List<AnswerBean>) msg.obj).isEmpty()) {
					index--;
					Toast.makeText(SearchProblemActivity.this, "已是最后一页",
							2000).show();
					if (answerProblemAdapter == null) {
						answerProblemAdapter = new AnswerProblemAdapter(SearchProblemActivity.this, answerList);
						answerListView.setAdapter(answerProblemAdapter);
					} else {
						answerProblemAdapter.notifyDataSetChanged();
					}
					onLoad();
				} else {
					if (answerProblemAdapter == null) {
						answerProblemAdapter = new AnswerProblemAdapter(SearchProblemActivity.this, answerList);
						answerListView.setAdapter(answerProblemAdapter);
					} else {
						answerProblemAdapter.notifyDataSetChanged();
					}
					// Puts the list back at the row and offset saved by the scroll listener, since
					// setting or refreshing the adapter can move it.
					answerListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				break;
			// Both a "{}" reply and a JSON error end here. index goes back, so the next load-more
			// retries the same page.
			case -1:
				Toast.makeText(SearchProblemActivity.this, "链接服务器失败",
						Toast.LENGTH_SHORT).show();
				index--;
				onLoad();
				break;
			}
		}
	};

	/**
	 * 获取班级和科目信息
	 */

	private String getClassAndSubject(String classId, String subjectId) {
		String resultString = "";
		for (int i = 0; i < application.getCourseBeans().size(); i++) {
			for (int j = 0; j < application.getCourseBeans().get(i)
					.getCoursePhases().size(); j++) {
				if (application.getCourseBeans().get(i).getCourseId()
						.equals(classId)
						&& application.getCourseBeans().get(i).getCoursePhases()
								.get(j).getId().equals(subjectId)) {
					resultString = application.getCourseBeans().get(i)
							.getCourseName()
							+ application.getCourseBeans().get(i)
									.getCoursePhases().get(j).getName();
				}
			}
		}
		return resultString;
	}

	/**
	 * 获取网络信息
	 *
	 * @param index
	 */
	private void getInfo(final int index) {
		// The filter count is captured on the calling thread so the reply carries the filter it
		// was made under. answerHandler compares that tag with filterTimes when the message
		// arrives.
		final int filter = filterTimes;
		new Thread() {
			public void run() {
				String getAnswerUrl = getString(R.string.prefix)
						+ "problem/findProblem";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("page", String.valueOf(index)));
				// Five rows per page. The state, reward and degree filters are always sent as "0".
				params.add(new BasicNameValuePair("pageSize", "5"));
				params.add(new BasicNameValuePair("classId", classId));
				params.add(new BasicNameValuePair("courseId", phaseId));
				params.add(new BasicNameValuePair("state", "0"));
				params.add(new BasicNameValuePair("reward", "0"));
				params.add(new BasicNameValuePair("degree", "0"));
				String result = CommanHttpPostOrGet.doPost(getAnswerUrl, params);
				// An exact "{}" reply is taken as a failed request.
				if ("{}".equals(result)) {
					Message msg = new Message();
					msg.what = -1;
					msg.arg1 = filter;
					answerHandler.sendMessage(msg);
				} else {
					try {
						// each request reads its own page, so another filter's thread can't replace it
						JSONArray arr = new JSONArray(result);
						List<AnswerBean> page = new ArrayList<AnswerBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject temp = (JSONObject) arr.get(i);
							AnswerBean answerBean = new AnswerBean();
							answerBean.setGrade(temp.getString("grade"));
							answerBean.setCreateDate(temp
									.getString("createDate"));
							answerBean.setReply(temp
									.getJSONArray("problemReplys"));// 问题回答列表
							answerBean.setClassName(getClassAndSubject(temp
									.get("classId").toString(), temp
									.get("courseId").toString()));
							answerBean.setProblemId(temp.get("id").toString());
							// An empty problemImg gives no bitmap. Otherwise the value goes to
							// ChangeBitmapUtil unchanged, unlike headUrl below, which gets the
							// server prefix first.
							if (!temp.get("problemImg").toString().equals("")
									&& temp.get("problemImg").toString() != null) {
								// Bitmaps are made here on the worker thread, so each row reaches
								// the list with its images already set.
								answerBean.setProblemBitmap(ChangeBitmapUtil
										.getBitmap(temp.get("problemImg")
												.toString()));
							} else {
								answerBean.setProblemBitmap(null);
							}
							answerBean.setProblemContext(temp.get("describe")
									.toString());
							JSONObject user = new JSONObject(temp.get("user")
									.toString());
							answerBean.setAnswerUser(user.get("uname")
									.toString());
							if (!user.get("headUrl").toString().equals("")
									&& user.get("headUrl").toString() != null) {
								// The head image path is relative, so the server prefix from
								// resources is put in front of it.
								String urlString = getString(R.string.prefix)
										+ user.get("headUrl").toString();
								answerBean.setUserHeadBitmap(ChangeBitmapUtil
										.getBitmap(urlString));
							} else {
								answerBean.setUserHeadBitmap(null);
							}
							page.add(answerBean);
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = page;
						msg.arg1 = filter;
						answerHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure is reported as -1 with the same filter tag, so it is
						// still dropped if the filter has changed since the request.
						answerHandler.sendMessage(answerHandler.obtainMessage(-1, filter, 0));
					}
				}
			}
		}.start();
	}

	/**
	 * Ends both pull indicators and clears isLoading. Every path that finishes or abandons a load
	 * calls it; a path that skipped it would block every later load-more.
	 */
	private void onLoad() {
		answerListView.stopRefresh();
		answerListView.stopLoadMore();
		answerListView.setRefreshTime("");
		isLoading = false;
	}

	@Override
	public void onRefresh() {
		// A pull-down refresh fetches nothing; it only stops the indicator.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		if (!isLoading) {
			isLoading = true;
			// The request starts two seconds after the pull. index is advanced inside the delayed
			// task, and goes back if no network is available.
			answerListHandler.postDelayed(new Runnable() {
				public void run() {
					index++;
					if (JudgeNetworkIsAvailable
							.isNetworkAvailable(SearchProblemActivity.this)) {
						Log.v("Msg", "获取新闻公告");
						getInfo(index);
					} else {
						Toast.makeText(SearchProblemActivity.this, "当前没有可用网络",
								Toast.LENGTH_SHORT).show();
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}

	/**
	 * Shows the loading dialog, then loads the course tree on a worker thread. Whatever the
	 * outcome, listHandler gets message 1 and so requests the first page. After a "{}" reply or a
	 * JSON error it first gets -1 for the toast. In that case courseBeans may be empty, or only
	 * partly filled if parsing stopped midway.
	 */
	private void getGradeAndSubjectInfo() {
		commonLoading.createLoading(this, "获取信息中...");
		commonLoading.setCancelable(true);
		new Thread() {
			@SuppressWarnings("deprecation")
			public void run() {
				try {
					String url = getString(R.string.prefix);
					String classUrl = url + "course/courseAll";
					String subjectResult = CommanHttpPostOrGet.doGet(classUrl);
					if ("{}".equals(subjectResult)) {
						Message msg = new Message();
						msg.what = -1;
						listHandler.sendMessage(msg);
					} else {
						JSONArray array = new JSONArray(subjectResult);
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = new JSONObject(array.get(i)
									.toString());
							CourseBean courseBean = new CourseBean();
							courseBean
									.setCourseName(object.get("name").toString());
							courseBean
									.setCourseId(object.get("id").toString());
							List<CoursePhase> coursePhases = new ArrayList<CoursePhase>();
							JSONArray jsonAry = object.getJSONArray("phases");
							for (int j = 0; j < jsonAry.length(); j++) {
								JSONObject jsonObj = jsonAry.getJSONObject(j);
								CoursePhase coursePhase = new CoursePhase();
								coursePhase
										.setName(jsonObj.get("name").toString());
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
					// A bad reply goes the way of "{}": the message, then the first page.
					listHandler.sendEmptyMessage(-1);
					listHandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	// Liste监听
	@SuppressLint("HandlerLeak")
	private Handler listHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The course tree must be in the application before getInfo runs, because each
				// parsed row looks up its class name there.
				application.setCourseBeans(courseBeans);
				getInfo(index);
				break;
			// Only a toast here. Message 1 follows and still loads the first page.
			case -1:
				Toast.makeText(SearchProblemActivity.this, "无法连接服务器",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	// 监听班级科目
	private ClassSubjectListener listener = new ClassSubjectListener() {

		@Override
		public void refreshActivity(String classId, String courseId) {

			// A new filter restarts paging from page 1 with an empty list. Incrementing
			// filterTimes makes answerHandler ignore any reply still in flight for the old filter.
			SearchProblemActivity.this.classId = classId;
			SearchProblemActivity.this.phaseId = courseId;
			index = 1;
			answerList.clear();
			filterTimes++;
			if (commonLoading == null) {
				commonLoading = new CommonLoading();
			}
			commonLoading.createLoading(SearchProblemActivity.this, "获取信息中...");
			commonLoading.setCancelable(true);
			getInfo(index);

		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRight:
			// The filter dialog reports its choice back through listener. It is pinned to the top
			// of the screen, 75 pixels down, at full screen width.
			Dialog dialog = new ClassSubjectDialog(SearchProblemActivity.this,
					listener);
			Window window = dialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.y = 75;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			lp.width = dm.widthPixels;
			window.setAttributes(lp);
			window.setGravity(Gravity.TOP);
			dialog.show();
			break;
		case R.id.answerBtn:
			Intent intent = new Intent(
					SearchProblemActivity.this, OnlineSearchProblemActivity.class);
			// Opens OnlineSearchProblemActivity with no extras.
			SearchProblemActivity.this.startActivity(intent);
			break;

	}
   }
	
	@Override
	protected void onDestroy() {
		// Removes this activity from the stack it joined in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
