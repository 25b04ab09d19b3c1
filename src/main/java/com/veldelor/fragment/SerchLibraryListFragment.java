/*
 * Searches notices by title and lists them with their like entries in a pull-to-load list.
 * serchNotice resets to page 1 and marks the list for clearing; onLoadMore asks for the next page
 * while no fetch is running. findNoticeAll sends the request on a worker thread and posts the raw
 * reply to the handler, tagged with its request number. On the main thread the handler drops stale
 * replies, parses the current one into notices and noticeLikes, gives both to the adapter and
 * stops the list's loading indicators.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.LibraryListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.xview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerchLibraryListFragment extends Fragment implements
		XListView.IXListViewListener {
	@ViewInject(value = R.id.lvSerchLibraryList)
	private XListView lvLibraryList;
	private UserInfoApplication application;
	private final String tag = "LibraryListActivity";
	private LibraryListAdapter libraryListAdapter;
	/**
	 * Notices on screen; kept across pages and swapped for a new array when a search's first reply
	 * comes in.
	 */
	private JSONArray notices = new JSONArray();
	private JSONArray noticeLikes = new JSONArray();
	private int page = 1;
	private String prefix;
	private boolean isLoading;
	private String orderColumn;
	/**
	 * Set by serchNotice; read and cleared by the handler on the next current reply, so page 1 of
	 * a search starts from an empty list.
	 */
	private boolean isclear;
	private String serchText;
	/** Number of the latest request; the reply of an earlier one is dropped. */
	private int request;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.serch_library_list_layout, null);
		ViewUtils.inject(this, view);
		init();
		return view;
	}

	public void init() {
		serchText = "";
		lvLibraryList.setPullLoadEnable(true);
		lvLibraryList.setXListViewListener(this);

		prefix = getString(R.string.prefix);
		if (getActivity() != null) {
			application = (UserInfoApplication) getActivity()
					.getApplicationContext();
			libraryListAdapter = new LibraryListAdapter(getActivity(), notices,
					noticeLikes);
			lvLibraryList.setAdapter(libraryListAdapter);
		}
	}

	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// arg1 holds the number the fetch was given; an older reply is skipped, leaving
				// the lists and the loading indicators as they are.
				if (msg.arg1 != request) {
					break;
				}
				if (msg.obj != null) {
					String result = (String) msg.obj;
					try {
						if (isclear) {
							isclear = false;
							// A new array is made rather than emptying in place; the adapter gets
							// the new reference through notifyDataChanged below.
							if (notices.length() > 0) {
								notices = new JSONArray();
							}
						}
						// Emptied on every reply, so it holds only the latest reply's entries,
						// while notices keeps earlier pages.
						if (noticeLikes.length() > 0) {
							noticeLikes = new JSONArray();
						}
						if (result != null) {
							JSONObject jsonObj = new JSONObject(result);
							if (jsonObj.getInt("errcode") == 1) {
								JSONArray newnotices = jsonObj
										.getJSONArray("notices");
								JSONArray newnoticeLikes = jsonObj
										.getJSONArray("noticeLikes");
								for (int i = 0; i < newnotices.length(); i++) {
									notices.put(newnotices.getJSONObject(i));
								}
								for (int i = 0; i < newnoticeLikes.length(); i++) {
									noticeLikes.put(newnoticeLikes
											.getJSONObject(i));
								}
							}
							// Reached also when errcode is not 1; the adapter then redraws the
							// unchanged lists.
							if (libraryListAdapter != null && notices != null
									&& noticeLikes != null) {
								libraryListAdapter.notifyDataChanged(notices,
										noticeLikes);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs after a parse error too, so isLoading is cleared and another page can
					// be asked for.
					onLoad();
				}
				break;
			}
		};
	};

	/**
	 * Always restarts at page 1 and does not check isLoading, so it can start a request while
	 * another is running. The handler then drops the earlier reply.
	 */
	public void serchNotice(String title) {
		serchText = title;
		isclear = true;
		page = 1;
		findNoticeAll();
	}

	private void findNoticeAll() {
		// application is set in init only when an activity is attached; without it nothing is sent
		// and isLoading stays as it was.
		if (application != null) {
			isLoading = true;
			final int asked = ++request;
			new Thread() {
				@Override
				public void run() {
					// page and serchText are read when the thread runs, after the caller has set
					// them.
					String url = prefix
							+ "notice/noticeAll?pageNumber=" + page
							+ "&pageSize=10&orderColumn=" + orderColumn
							+ "&uid=" + application.getsUserId() + "&title="
							+ Uri.encode(serchText);
					String result = CommanHttpPostOrGet.doGet(url);
					// 需要发送消息
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = result;
					msg.arg1 = asked;
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	private void onLoad() {
		if (lvLibraryList != null) {
			lvLibraryList.stopRefresh();
			lvLibraryList.stopLoadMore();
			lvLibraryList.setRefreshTime("");
			// Cleared only when the list view exists.
			isLoading = false;
		}
	}

	@Override
	public void onRefresh() {
		Log.i(tag, "----------onRefresh---------");
		// Pulling down makes no request; it only stops the indicators.
		onLoad();
	}

	@Override
	public void onLoadMore() {
		Log.i(tag, "------------onLoadMore----------");
		if (serchText != null && serchText.length() > 0) {
			if (!isLoading) {
				// Raised before the fetch and never lowered, even for an empty page: after a
				// search, two pulls ask for pages 2 and 3.
				page++;
				findNoticeAll();
			}
		} else {
			onLoad();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
