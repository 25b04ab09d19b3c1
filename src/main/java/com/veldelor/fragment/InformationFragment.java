/*
 * Lists notices: onCreateView fetches the first page on a worker thread, and the handler fills the
 * list on the thread that created it.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.LibraryListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯：最新的文库公告，点击查看详情
 */
public class InformationFragment extends Fragment {
	@ViewInject(R.id.list_view)
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_bulletin, null);
		// Fills the @ViewInject field listView from the inflated view; this must happen before the
		// handler uses listView.
		ViewUtils.inject(this, view);
		UserInfoApplication application = (UserInfoApplication) getActivity().getApplicationContext();
		// Requests the first page of ten notices, ordered by id, for the current user; the base
		// address comes from the prefix string resource.
		final String url = getString(R.string.prefix) + "notice/noticeAll?pageNumber=1&pageSize=10&orderColumn=id&uid="
				+ application.getsUserId();
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				msg.obj = CommanHttpPostOrGet.doGet(url);
				handler.sendMessage(msg);
			}
		}.start();
		return view;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The reply can arrive after the fragment is detached, and without an activity there
			// is nothing to show.
			if (getActivity() == null) {
				return;
			}
			try {
				JSONObject json = new JSONObject((String) msg.obj);
				listView.setAdapter(new LibraryListAdapter(getActivity(), json.getJSONArray("notices"), json
						.getJSONArray("noticeLikes")));
			} catch (JSONException e) {
				// A failed request returns "{}", which has no notices array, so failures end up
				// here too.
				Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
