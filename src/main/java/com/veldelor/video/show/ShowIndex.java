package com.veldelor.video.show;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.ScreenStopManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播课程列表（首页直播按钮），可按标题搜索，点击进入课程详情
 */
public class ShowIndex extends Activity {
	@ViewInject(R.id.video_show_edit)
	private EditText etSearch;
	@ViewInject(R.id.video_show_listview)
	private ListView listView;
	private List<VideoShowInfo> infos = new ArrayList<VideoShowInfo>();
	private CourseListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_show_index);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		adapter = new CourseListAdapter(this, infos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ShowIndex.this, CourseDetail.class);
				intent.putExtra("info", infos.get(position));
				startActivity(intent);
			}
		});
		getData("");
	}

	@OnClick(R.id.video_show_text)
	public void onClick(View v) {
		getData(etSearch.getText().toString().trim());
	}

	private void getData(final String title) {
		new Thread() {
			public void run() {
				String url = getString(R.string.prefix) + "group/findGroupInfoByPage?type=&stage=&subject=&orderColumn=id&title="
						+ title + "&pageSize=10&page=1";
				Message msg = Message.obtain();
				msg.obj = CommanHttpPostOrGet.doGet(url);
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String prefix = getString(R.string.prefix);
			try {
				JSONArray groupInfos = new JSONObject((String) msg.obj).getJSONArray("groupInfos");
				infos.clear();
				for (int i = 0; i < groupInfos.length(); i++) {
					JSONObject group = groupInfos.getJSONObject(i);
					VideoShowInfo info = new VideoShowInfo();
					info.setId(group.getString("id"));
					info.setTitel(group.getString("title"));
					info.setJoinNum(group.getString("joinNum"));
					info.setPrice(group.getString("price"));
					info.setStartTime(group.getString("beginTime"));
					info.setTeacherId(group.getString("createrId"));
					info.setTeacherName(group.getString("createrName"));
					info.setDescribe(group.getString("describe"));
					info.setImage(prefix + group.getString("poster"));
					info.setLessonstate(group.getInt("lessonstate"));
					infos.add(info);
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Toast.makeText(ShowIndex.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
