/*
 * Pages through a server list of problems for one class and course and shows them in a
 * pull-to-load XListView. The list lives inside a view handed in by a host activity rather than in
 * a screen of its own. onLoadView resets the page counter and list, then getInfo posts the page
 * request on a worker thread, turns each JSON entry into an AnswerBean (downloading problem and
 * head images there too) and posts the finished page to answerHandler. On the main thread the
 * handler appends the page, builds or refreshes the adapter, restores the saved scroll position
 * and calls onLoad to end the loading state. index, isLoading and arr are shared across these
 * steps: load-more moves index forward, and failed or empty pages move it back.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.adapter.AnswerProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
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
 * 解答难题Activity
 * 
 */
public class AnswerProblemActivity extends ListActivity implements XListView.IXListViewListener, View.OnClickListener {
	private CommonLoading commonLoading;
	/**
	 * 1-based number of the page last requested, sent as the "page" parameter; a failed or empty
	 * page steps it back so the next load-more asks for the same number again.
	 */
	private int index = 1;
	private JudgeNetworkIsAvailable available;
	private XListView answerListView;
	private AnswerProblemAdapter answerProblemAdapter;
	private Handler answerListHandler;
	/**
	 * True from the moment a load-more is scheduled until onLoad runs, so further pull-ups in
	 * between are ignored.
	 */
	private boolean isLoading = false;
	private boolean isLoad = true;
	private List<AnswerBean> answerList = new ArrayList<AnswerBean>();
	private Activity activity;
	private View view;
	private String classId = "1";
	private String phaseId = "4";
	private UserInfoApplication application;
	/**
	 * Last JSON array parsed by the worker thread; the handler reads its length to tell an empty
	 * page from a filled one.
	 */
	private JSONArray arr;
	/**
	 * Adapter position of the first visible row, recorded when scrolling goes idle and restored
	 * after a page is shown.
	 */
	private int scrollPos;
	private int scrollTop;// 显示列表时的Item偏移量
	
	@SuppressLint("HandlerLeak")
	private Handler answerHandler = new Handler() {
		
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			// The loading dialog is closed for every message, whether the page succeeded or not.
			if (commonLoading != null) {
				commonLoading.dismiss();
			}
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// the worker hands the parsed page over; it joins the adapter's list here
				answerList.addAll((List<AnswerBean>) msg.obj);
				// An empty array is treated as the end of the list: index steps back, e.g. from 5
				// to 4, so the counter stays on the last page that had rows.
				if(arr.length()==0){
					index--;
					Toast.makeText(activity, "已是最后一页", 2000).show();
					onLoad();
				}else{
					// The adapter is created on the first non-empty page and reused after that, so
					// later pages only need notifyDataSetChanged on the same list object.
					if (answerProblemAdapter == null) {
						answerProblemAdapter = new AnswerProblemAdapter(activity,answerList);
						answerListView.setAdapter(answerProblemAdapter);
					} else {
						answerProblemAdapter.notifyDataSetChanged();
					}
					// Puts the row that was first on screen back at its saved pixel offset, so
					// appending a page does not move the user's place.
					answerListView.setSelectionFromTop(scrollPos, scrollTop);
					onLoad();
				}
				break;
			case -1:
				Toast.makeText(activity, "链接服务器失败", Toast.LENGTH_SHORT).show();
				// the page was not loaded: the next load-more asks for it again
				index--;
				onLoad();
				break;
			}
		}
	};
	
	/**
	 * Stores the host's root view and activity; the view must contain a list with id
	 * android.R.id.list, which onLoadView looks up, and the activity supplies context for strings,
	 * toasts and the application object.
	 */
	public AnswerProblemActivity(View view, Activity activity) {
		this.view = view;
		this.activity = activity;
	}
	
	/**
	 * 获取View
	 * 
	 * @param classId
	 *            班级标识
	 * @param phaseId
	 *            学科标识
	 */
	public void onLoadView(final String classId, final String phaseId) {
		// 获取一个加载对象
		answerListHandler = new Handler();
		commonLoading = new CommonLoading();
		available = new JudgeNetworkIsAvailable();
		application = (UserInfoApplication) activity
				.getApplicationContext();
		// Restarts from page one with an empty list so a new class and course selection does not
		// mix with rows of the previous one.
		index = 1;
		answerList.clear();
		this.classId = classId;
		this.phaseId = phaseId;
		// The dialog opened here is closed by answerHandler when the page arrives or fails.
		commonLoading.createLoading(activity, "获取数据中...");
		getInfo(index);
		answerListView = view.findViewById(android.R.id.list);
		answerListView.setPullLoadEnable(true);
		answerListView.setXListViewListener(this);
		// Remembers where the user is so answerHandler can return there after a page loads.
		answerListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is taken only once scrolling stops, while the top offset below is
				// refreshed on every state change; with no child row the offset falls back to 0.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = answerListView.getFirstVisiblePosition();
				}
				View topView = answerListView.getChildAt(0);
				scrollTop = (topView != null) ? topView.getTop() : 0;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		answerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});
	}

	@Override
	public void onClick(View view) {
	}
	
	@Override
	protected void onResume() {
		Log.v("TAG", "刷新列表");
		// Requests the current page number again whenever the activity resumes; the handler adds
		// its rows like any other page.
		getInfo(index);
		super.onResume();
	}

	/**
	 * 通过班级和学科ID获取班级和学科的名称
	 * 
	 * @param classId
	 *            班级ID
	 * @param subjectId
	 *            学科ID
	 * @return
	 */
	private String getClassAndSubject(String classId, String subjectId) {
		// Stays empty when no class and course pair matches.
		String resultString = "";
		// Checks every class against every course; when several pairs match, the last one wins.
		// Example: classId "1" and subjectId "4" give that class's name followed directly by that
		// course's name.
		for (int i = 0; i < application.getClassBeans().size(); i++) {
			for (int j = 0; j < application.getCourseBeans().size(); j++) {
				if (application.getClassBeans().get(i).getClassId()
						.equals(classId)
						&& application.getCourseBeans().get(j).getCourseId()
								.equals(subjectId)) {
					resultString = application.getClassBeans().get(i)
							.getClassName()
							+ application.getCourseBeans().get(j)
									.getCourseName();
				}
			}
		}
		return resultString;
	}

	/**
	 * 获取回答的问题列表
	 * 
	 * @param index
	 *            第多少页
	 */
	private void getInfo(final int index) {
		new Thread() {
			@Override
			public void run() {
				String problemUrl = activity.getString(R.string.prefix)+ "problem/findProblem";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Fixed paging of 10 rows per page; state, reward and degree are sent as "0".
				params.add(new BasicNameValuePair("page", String.valueOf(index)));
				params.add(new BasicNameValuePair("pageSize", "10"));
				params.add(new BasicNameValuePair("classId", classId));
				params.add(new BasicNameValuePair("courseId", phaseId));
				params.add(new BasicNameValuePair("state", "0"));
				params.add(new BasicNameValuePair("reward", "0"));
				params.add(new BasicNameValuePair("degree", "0"));
				String result = CommanHttpPostOrGet
						.doPost(problemUrl, params);
				System.out.println(result+"---------result------------");
				// A result of exactly "{}" counts as a failed connection (what -1), and so
				// does a JSONException.
				if ("{}".equals(result)) {
					Message message = new Message();
					message.what = -1;
					answerHandler.sendMessage(message);
				} else {
					try {
						// arr is assigned here on the worker thread and read later by the handler,
						// so each reply replaces the previous array.
						arr = new JSONArray(result);
						// Rows collect in a fresh list and reach answerList only through the
						// handler on the main thread.
						List<AnswerBean> page = new ArrayList<AnswerBean>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject problem = (JSONObject) arr.get(i);
							AnswerBean answerBean = new AnswerBean();
							// what the list's rows and the details screen read
							answerBean.setId(problem.getString("id"));
							answerBean.setCreateDate(problem.getString("createDate"));
							answerBean.setReply(problem.getJSONArray("problemReplys"));
							// classId and courseId are turned into a readable name from the
							// application's cached class and course lists.
							answerBean.setClassName(getClassAndSubject(
									problem.get("classId").toString(), problem.get(
											"courseId").toString()));
							answerBean.setProblemId(problem.get("id").toString());
							// A non-empty image path is appended to the server prefix and
							// downloaded right here on the worker thread; an empty one leaves the
							// bitmap null.
							if (!problem.get("problemImg").toString().equals(
									"")
									&& problem.get("problemImg").toString() != null) {
								answerBean.setProblemBitmap(ChangeBitmapUtil
										.getBitmap(activity.getString(R.string.prefix)
												+ problem.get("problemImg")
														.toString()));
							} else {
								answerBean.setProblemBitmap(null);
							}
							answerBean.setProblemContext(problem.get("describe")
									.toString());
							// The nested user object is re-parsed from its string form to read the
							// author's name and head image path.
							JSONObject jsonObject = new JSONObject(problem.get(
									"user").toString());
							answerBean.setAnswerUser(jsonObject.get("uname")
									.toString());
							if (!jsonObject.get("headUrl").toString()
									.equals("")
									&& jsonObject.get("headUrl").toString() != null) {
								String urlString = activity
										.getString(R.string.prefix)
										+ jsonObject.get("headUrl").toString();
								answerBean
										.setUserHeadBitmap(ChangeBitmapUtil
												.getBitmap(urlString));
							} else {
								answerBean.setUserHeadBitmap(null);
							}
							page.add(answerBean);
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = page;
						answerHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						answerHandler.sendEmptyMessage(-1);
					}
				}
			};
		}.start();
	}

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		// Ends both the pull-down and pull-up indicators and clears isLoading so another load-more
		// is accepted.
		answerListView.stopRefresh();
		answerListView.stopLoadMore();
		answerListView.setRefreshTime("");
		isLoading = false;
	}

	/**
	 * 下拉列表刷新
	 */
	@Override
	public void onRefresh() {
		// Pull-down reloads nothing; it only stops the refresh indicator.
		onLoad();
	}

	/**
	 * 上拉列表刷新
	 */
	@Override
	public void onLoadMore() {
		// Schedules a load-more only when none is pending. After a 2000 ms delay the page number
		// advances, e.g. from 2 to 3; without network it goes back to 2 and the loading state ends
		// at once.
		if (!isLoading) {
			// 加载更多
			isLoading = true;
			answerListHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					index++;
					if (JudgeNetworkIsAvailable.isNetworkAvailable(activity)) {
						Log.v("Msg", "获取新闻公告");
						getInfo(index);
					} else {
						Toast.makeText(activity, "当前没有可用网络", Toast.LENGTH_SHORT).show();
						index--;
						onLoad();
					}
				}
			}, 2000);
		}
	}
}
