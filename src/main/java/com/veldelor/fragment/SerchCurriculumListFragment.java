/*
 * Searches curriculums by name on the server and shows them page by page in a grid, with a pull at
 * the bottom loading the next page. serchCurriculum starts a fresh search; findCurriculum runs the
 * HTTP request on a worker thread, stores or appends the rows in curriculums, and posts message 1.
 * The handler then closes the pull spinner, steps page back when nothing came, and gives the whole
 * array to the adapter. The request counter keeps a late reply from overwriting a newer search,
 * and tapping a cell opens the details screen with that row's JSON.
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
import com.veldelor.activity.CurriculumDetailsActivity;
import com.veldelor.adapter.CurriculumListAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.IntentUtils;
import com.veldelor.view.PullToRefreshView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerchCurriculumListFragment extends Fragment implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	@ViewInject(value = R.id.main_pull_refresh_view)
	private PullToRefreshView mPullToRefreshView;
	@ViewInject(value = R.id.gvSerchCurriculumList)
	private GridView gvCourseList;
	private View view;
	/**
	 * True from the start of a fetch until the handler handles its reply; blocks further page
	 * fetches meanwhile.
	 */
	private boolean isLoad;
	/**
	 * One-based page last asked for; raised before each fetch and lowered by the handler when that
	 * page brings nothing.
	 */
	private int page = 1;
	private String prefix;
	/**
	 * Rows on screen, written by the fetch thread and read by the handler and the click listener;
	 * a new search replaces it and later pages are appended to it.
	 */
	private JSONArray curriculums;
	private CurriculumListAdapter curriculumListAdapter;
	/**
	 * Set by the fetch thread when a page has no rows, errcode is not 1, or the JSON fails to
	 * parse; cleared by the handler.
	 */
	private boolean isNotDate;
	private String serchText;
	/** Number of the latest request; the reply of an earlier one is dropped. */
	private int request;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Posted after each reply to the latest request; a failed one sets isNotDate, so page
			// steps back and the next pull asks for the same page.
			case 1:
				isLoad = false;
				hideLoad();
				// Example: pull for page 3 returns an empty array, so the thread sets isNotDate;
				// here the toast shows and page goes back to 2, and the next pull asks for 3
				// again. A search with no hits also lands here, at page 1.
				if (isNotDate || curriculums == null
						|| curriculums.length() == 0) {
					isNotDate = false;
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "没有数据了", Toast.LENGTH_SHORT).show();
					}
					if (page > 1) {
						page--;
					}
				}
				// The adapter gets the whole array, earlier pages included, not just the new rows.
				if (curriculumListAdapter != null && curriculums != null) {
					curriculumListAdapter.setCurriculums(curriculums);
				}
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.serch_curriculum_layout, null);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	private void init() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		// Pulling at the top is turned off and onHeaderRefresh does nothing, so only the bottom
		// pull fetches.
		mPullToRefreshView.setEnablePullTorefresh(false);

		// Empty until serchCurriculum is called, so bottom pulls before any search only close the
		// spinner.
		serchText = "";
		prefix = getString(R.string.prefix);
		if (getActivity() != null) {
			curriculumListAdapter = new CurriculumListAdapter(getActivity());
			gvCourseList.setAdapter(curriculumListAdapter);
			gvCourseList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Bundle data = new Bundle();
							// If the position is past the array, the bundle stays empty but the
							// details screen still opens.
							if (curriculums != null && curriculums.length() > arg2) {
								try {
									data.putString("curriculum", curriculums
											.getJSONObject(arg2).toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							IntentUtils.toActivity(getActivity(),
									CurriculumDetailsActivity.class, data,
									false);
						}
					});
		}
	}

	/**
	 * Restarts at page 1, also while a fetch is running: the earlier reply is then dropped.
	 */
	public void serchCurriculum(String text) {
		serchText = text;
		findCurriculum(true);
	}

	private void findCurriculum(final boolean isclear) {
		// Only one page fetch runs at a time; a new search runs anyway. page is changed before the
		// thread starts and is read by it when building the URL.
		if (!isLoad || isclear) {
			isLoad = true;
			if (isclear) {
				page = 1;
			} else {
				page += 1;
			}
			// Numbers this fetch; the thread keeps its own copy to compare with request once the
			// reply arrives.
			final int asked = ++request;
			new Thread() {
				@Override
				public void run() {
					String url = prefix
							+ "curriculum/findCurriculum?type=&grade=&subject=&orderColumn=id&name="
							+ Uri.encode(serchText) + "&pageSize=10&page=" + page;
					String result = CommanHttpPostOrGet.doGet(url);
					// A newer call raised request while this one waited, so this reply changes
					// nothing and posts nothing; the newer fetch's reply clears isLoad.
					if (asked != request) {
						return;
					}
					try {
						if (result != null) {
							JSONObject jsonObj = new JSONObject(result);
							if (jsonObj.getInt("errcode") == 1) {
								// A new search replaces the list outright, even with an empty
								// array, while a later page appends into the same array.
								if (isclear) {
									curriculums = jsonObj
											.getJSONArray("curriculums");
								} else if (curriculums == null) {
									curriculums = jsonObj
											.getJSONArray("curriculums");
								} else {
									JSONArray jsonAry = jsonObj
											.getJSONArray("curriculums");
									if (jsonAry != null && jsonAry.length() > 0) {
										for (int i = 0; i < jsonAry.length(); i++) {
											curriculums.put(jsonAry.getJSONObject(i));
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
		// Without search text no request is made and the spinner is just closed.
		if (serchText != null && serchText.length() > 0) {
			findCurriculum(false);
		} else {
			hideLoad();
		}
	}
}
