/*
 * Fetches the first page of recorded courses on a worker thread and flattens each course's
 * chapters into one list of VideoInfoBean rows. The handler parses the JSON on the main thread.
 * Each chapter gets its course's thumbnail and a video URL made from R.string.videoURL plus the
 * chapter's video path. downLoadVideo is static and needs only an Activity and a URL; it hands the
 * file to the system DownloadManager.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.veldelor.adapter.LearnVideoAdapter;
import com.veldelor.bean.VideoInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学习视频：录播课程的各章视频，可下载观看
 */
public class StudyVideoFragment extends Fragment {
	@ViewInject(R.id.list_view)
	private ListView listView;
	private List<VideoInfoBean> videoInfoBeans = new ArrayList<VideoInfoBean>();
	private LearnVideoAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.learning_video, null);
		ViewUtils.inject(this, view);
		adapter = new LearnVideoAdapter(getActivity(), this, videoInfoBeans);
		listView.setAdapter(adapter);
		// Type, grade and subject filters are left empty, and only page 1 of size 10 is requested;
		// this fragment never asks for a later page.
		final String url = getString(R.string.prefix) + "curriculum/findCurriculum?type=&grade=&subject=&orderColumn=id&pageSize=10&page=1";
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				// doGet does not throw and returns "{}" on failure; that parses but has no
				// "curriculums" array, so it ends in the JSONException branch below.
				msg.obj = CommanHttpPostOrGet.doGet(url);
				handler.sendMessage(msg);
			}
		}.start();
		return view;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			try {
				JSONArray curriculums = new JSONObject((String) msg.obj).getJSONArray("curriculums");
				// Cleared before refilling, so a later reply replaces the rows instead of adding
				// to them; the adapter holds this same list.
				videoInfoBeans.clear();
				for (int i = 0; i < curriculums.length(); i++) {
					JSONObject curriculum = curriculums.getJSONObject(i);
					JSONArray childs = curriculum.getJSONArray("curriculumChilds");
					for (int j = 0; j < childs.length(); j++) {
						VideoInfoBean bean = new VideoInfoBean();
						bean.setVideoName(childs.getJSONObject(j).getString("name"));
						bean.setVideoCreateDate(childs.getJSONObject(j).getString("createDate"));
						// Thumbnails belong to the course, so every chapter of one course shows
						// the same image.
						bean.setVideoImgUrl(curriculum.getString("thumbnails"));
						bean.setVideoUrl(getString(R.string.videoURL) + childs.getJSONObject(j).getString("video"));
						videoInfoBeans.add(bean);
					}
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 下载视频到下载目录，完成后可从通知栏打开观看
	 */
	public static void downLoadVideo(Activity activity, String url) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// The file is named after the URL's last path segment: ".../course/lesson1.mp4" is saved
		// as lesson1.mp4 in the public Downloads folder.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, url.substring(url.lastIndexOf("/") + 1));
		// The notification stays up after completion, which is where the downloaded file can be
		// opened.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		Toast.makeText(activity, "开始下载", Toast.LENGTH_SHORT).show();
	}
}
