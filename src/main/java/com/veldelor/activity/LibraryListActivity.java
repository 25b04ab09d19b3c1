/*
 * Lists notices page by page, ordered by like count when the intent's flag is "0" and by id
 * otherwise. A worker thread fetches a page of 10 and hands the raw response to the handler, which
 * parses it on the main thread, appends its notices and likes to the arrays the adapter holds, and
 * refreshes the list. Pulling up asks for the next page; isLoading stops a second load while one
 * is running.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.LibraryListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.xview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯列表
 */
public class LibraryListActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

	/**
	 * Tag for the refresh and load-more log lines.
	 */
	private final String tag = "LibraryListActivity";

	@ViewInject(R.id.lvLibraryList)
	private XListView lvLibraryList;

	@ViewInject(R.id.tvLibraryListTitle)
	private TextView tvLibraryListTitle;

	/**
	 * The adapter holds this same array, so pages are appended to it in place rather than
	 * replacing it.
	 */
	private JSONArray notices = new JSONArray();

	private JSONArray noticeLikes = new JSONArray();

	private UserInfoApplication application;

	// 前缀
	private String prefix;
	// 页码
	private int page = 1;
	// 排序字段最热 最新
	private String orderColumn;

	// 防止重复加载
	private boolean isLoading;

	private LibraryListAdapter libraryListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_tv_library_list);
		ViewUtils.inject(this);
		init();
	}

	/**
	 * 初始化
	 */
	public void init() {
		lvLibraryList.setPullLoadEnable(true);
		lvLibraryList.setXListViewListener(this);
		application = (UserInfoApplication) getApplicationContext();
		prefix = getString(R.string.prefix);
		String flag = this.getIntent().getExtras().getString("flag");
		// Only "0" selects the hot order; any other flag, or none, orders by id.
		if ("0".equals(flag)) {
			tvLibraryListTitle.setText("最热");
			orderColumn = "likeNum";
		} else {
			tvLibraryListTitle.setText("最新");
			orderColumn = "id";
		}
		// 设置一个适配器
		libraryListAdapter = new LibraryListAdapter(this, notices, noticeLikes);
		lvLibraryList.setAdapter(libraryListAdapter);
		findNoticeAll();
	}

	/**
	 * 事件监听
	 * 
	 * 1.返回
	 */
	@OnClick({ R.id.ivLibraryListBack })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivLibraryListBack:
			this.finish();
			break;
		}

	}

	/**
	 * 加载数据后刷新列表
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				try {
					JSONObject jsonObj = new JSONObject((String) msg.obj);
					// Rows are appended and the loading state reset only on errcode 1.
					if (jsonObj.getInt("errcode") == 1) {
						JSONArray newnotices = jsonObj.getJSONArray("notices");
						JSONArray newnoticeLikes = jsonObj.getJSONArray("noticeLikes");

						for (int i = 0; i < newnotices.length(); i++) {
							notices.put(newnotices.getJSONObject(i));
						}

						for (int i = 0; i < newnoticeLikes.length(); i++) {
							noticeLikes.put(newnoticeLikes.getJSONObject(i));
						}

						onLoad();
						libraryListAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * 根据字段查询所有咨询
	 */
	private void findNoticeAll() {
		isLoading = true;
		new Thread() {
			@Override
			public void run() {
				// Page size is fixed at 10; the user id goes with each page request.
				String url = prefix + "notice/noticeAll?pageNumber=" + page + "&pageSize=" + 10 + "&orderColumn="
						+ orderColumn + "&uid=" + application.getsUserId();
				String result = CommanHttpPostOrGet.doGet(url);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = result;
				// The raw string is passed on; parsing happens in the handler.
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void onLoad() {
		lvLibraryList.stopRefresh();
		lvLibraryList.stopLoadMore();
		lvLibraryList.setRefreshTime("");
		// onLoad is the only place that clears isLoading.
		isLoading = false;
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		Log.i(tag, "----------onRefresh---------");
		// Refresh only stops the indicators and fetches nothing.
		onLoad();
	}

	/**
	 * 上拉获取更多数据
	 */
	@Override
	public void onLoadMore() {
		Log.i(tag, "------------onLoadMore----------");
		// Example: after page 1 has loaded, pulling up asks for page 2; a pull while page 2 is
		// still loading is ignored and page stays 2.
		if (!isLoading) {
			page++;
			findNoticeAll();
		}
	}
}
