/*
 * Searches live course groups by title on the server and shows them page by page in a grid, with a
 * pull at the bottom loading more. serchLive starts a fresh search; findGroupInfoByPage fetches a
 * page on a worker thread, stores or appends the rows in groupInfos, and posts message 1. The
 * handler then closes the pull spinner, steps page back when nothing came, and hands the whole
 * array to the adapter. A request counter discards replies that a newer search has overtaken, and
 * tapping a cell opens the group details screen with that row's JSON.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.LiveCourseDetailsActivity;
import com.veldelor.adapter.LiveCourseListAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.IntentUtils;
import com.veldelor.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerchLiveListFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	@ViewInject(value = R.id.main_pull_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	@ViewInject(value = R.id.gvSerchCourseList)
	private GridView gvCourseList;
	private View view;
	private boolean isLoad;
	/**
	 * One-based page last asked for; raised before each fetch, lowered by the handler after an
	 * empty or failed page.
	 */
	private int page = 1;
	private String prefix;
	/**
	 * Groups on screen, written by the fetch thread and read by the handler and the click
	 * listener; replaced on a new search, appended to for later pages.
	 */
	private JSONArray groupInfos;
	private LiveCourseListAdapter liveCourseListAdapter;
	/**
	 * Set by the fetch thread when a page has no rows, errcode is not 1, or parsing fails; cleared
	 * by the handler.
	 */
	private boolean isNotDate;
	private String serchTitle;
	/** Number of the latest request; the reply of an earlier one is dropped. */
	private int request;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted after each reply to the latest request; a failed one sets isNotDate.
			case 1:
				isLoad = false;
				hideLoad();
				// Example: on page 2, a pull asks for 3 and gets an empty array; the toast shows
				// and page returns to 2, so the next pull asks for 3 again. A search with no hits
				// lands here at page 1 and page stays 1.
				if (isNotDate || groupInfos == null || groupInfos.length() == 0) {
					isNotDate = false;
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "没有数据了", Toast.LENGTH_SHORT).show();
					}
					if (page > 1) {
						page--;
					}
				}
				// The full array, all loaded pages, is handed over each time.
				if (liveCourseListAdapter != null && groupInfos != null) {
					liveCourseListAdapter.setGroupInfos(groupInfos);
				}
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.serch_live_layout, null);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	private void init() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Pulling at the top is off and onHeaderRefresh is empty, so only the bottom pull fetches.
		mPullToRefreshView.setEnablePullTorefresh(false);

		// Stays empty until serchLive is called, so a bottom pull before any search only closes
		// the spinner.
		serchTitle = "";
		prefix = getString(R.string.prefix);
		if (getActivity() != null) {
			liveCourseListAdapter = new LiveCourseListAdapter(getActivity());
			gvCourseList.setAdapter(liveCourseListAdapter);
			gvCourseList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Bundle data = new Bundle();
							// A position past the array leaves the bundle empty; the details
							// screen still opens if an activity is attached.
							if (groupInfos != null && groupInfos.length() > arg2) {
								try {
									data.putString("group", groupInfos
											.getJSONObject(arg2).toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (getActivity() != null) {
								IntentUtils.toActivity(getActivity(),
										LiveCourseDetailsActivity.class, data,
										false);
							}
						}
					});
		}
	}

	/**
	 * Starts again at page 1, also while a fetch is running: the earlier reply is then dropped.
	 */
	public void serchLive(String title) {
		serchTitle = title;
		findGroupInfoByPage(true);
	}

	private void findGroupInfoByPage(final boolean isclear) {
		// isLoad admits one page fetch at a time (a new search runs anyway) and is cleared by the
		// handler, which each reply to the latest request reaches.
		if (!isLoad || isclear) {
			isLoad = true;
			if (isclear) {
				page = 1;
			} else {
				page += 1;
			}
			// Numbers this fetch; compared with request after the reply arrives to spot an
			// overtaken search.
			final int asked = ++request;
			new Thread() {
				@Override
				public void run() {

					String url = prefix
							+ "group/findGroupInfoByPage?type=&stage=&subject=&orderColumn=id&title="
							+ Uri.encode(serchTitle) + "&pageSize=10&page=" + page;
					String result = CommanHttpPostOrGet.doGet(url);
					// A newer fetch started meanwhile, so this reply is dropped without touching
					// groupInfos or the handler; the newer one's reply clears isLoad.
					if (asked != request) {
						return;
					}
					try {
						if (result != null) {
							JSONObject jsonObj = new JSONObject(result);
							if (jsonObj.getInt("errcode") == 1) {
								// A new search replaces the list, even with an empty array; a
								// later page is appended to the same array so earlier rows stay.
								if (isclear) {
									groupInfos = jsonObj
											.getJSONArray("groupInfos");
								} else if (groupInfos == null) {
									groupInfos = jsonObj
											.getJSONArray("groupInfos");
								} else {
									JSONArray jsonAry = jsonObj
											.getJSONArray("groupInfos");
									if (jsonAry != null && jsonAry.length() > 0) {
										for (int i = 0; i < jsonAry.length(); i++) {
											groupInfos
													.put(jsonAry
															.getJSONObject(i));
										}
									} else {
										isNotDate = true;
									}
								}

								Message msg = Message.obtain();
								msg.what = 1;
								handler.sendMessage(msg);
							} else {
								isNotDate = true;
								handler.sendEmptyMessage(1);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						isNotDate = true;
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		}
	}

	private void hideLoad() {
		if (mPullToRefreshView != null) {
			mPullToRefreshView.onFooterRefreshComplete();
			mPullToRefreshView.onHeaderRefreshComplete();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Without a title no request is made and the spinner is just closed.
		if (serchTitle != null && serchTitle.length() > 0) {
			findGroupInfoByPage(false);
		} else {
			hideLoad();
		}
	}
}
