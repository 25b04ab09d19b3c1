/*
 * Shows the groups of one teacher in a ListView. getData posts the teacher id on a new thread and
 * passes the reply text in a Message (what 0, key "str") to a Handler bound to the thread that
 * built the fragment. The Handler parses each JSON object with jsonToObj, appends the results to
 * the infos list that the adapter shares, and refreshes the list. Tapping a group starts VideoShow
 * with an RTSP path built from the group id. The view must exist before data arrives, since
 * getData is started from onCreateView and the Handler uses the adapter.
 */
package com.veldelor.video.show;

import android.content.Intent;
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
import com.veldelor.adapter.CourseItemAdapter;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the groups of one teacher. With the no-argument constructor (a fragment the system made
 * again) the class comes from the activity's "info" extra, as CourseDetail holds it.
 */
public class CourseCatalog extends Fragment {

	@ViewInject(R.id.teacher_course_list)
	private ListView teacher_course_list;
	/**
	 * The adapter holds this same list, so the Handler appends here and then only calls
	 * notifyDataSetChanged.
	 */
	private List<VideoShowInfo> infos = new ArrayList<VideoShowInfo>();
	private CourseItemAdapter courseItemAdapter;
	
	private VideoShowInfo info;

	private CommonLoading commonLoading;

	
	private JSONObject liveGroupJson = null;
	@Override
	/**
	 * 通过handle将jsonObj添加到集合中，通过集合来渲染数据
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.course_catalog, null);
		ViewUtils.inject(this, v);
		// An info passed to the constructor takes precedence over the activity extra.
		if (info == null)
			info = (VideoShowInfo) getActivity().getIntent().getSerializableExtra("info");
		// Cleared each time the view is built, so a rebuilt view does not show old items twice.
		infos.clear();
		courseItemAdapter = new CourseItemAdapter(getActivity(), infos) {
			@Override
			public void toClassroom(String courseId, VideoShowInfo info) {
				Intent intent = new Intent(getActivity(), VideoShow.class);
				// For course id 12, the path is the rtspIp string followed by "12.sdp".
				intent.putExtra("path", getString(R.string.rtspIp) + courseId + ".sdp");
				intent.putExtra("info", info);
				startActivity(intent);
			}
		};
		teacher_course_list.setAdapter(courseItemAdapter);
		getData();
		
		return v;
	}

	public CourseCatalog(){
		
	}
	public CourseCatalog(VideoShowInfo info){
		this.info = info;
	}
	
	/**
	 * Built with the fragment, so it runs on the thread that constructed it; messages whose what
	 * is not 0 are ignored.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				String strTemp = msg.getData().getString("str");
				try {
					List<VideoShowInfo> newinfos = new ArrayList<VideoShowInfo>();
					JSONArray jsonArray = new JSONArray(strTemp);
					int size = jsonArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						VideoShowInfo info = new VideoShowInfo();
						jsonToObj(info, jsonObject);
						newinfos.add(info);
					}
					// liveGroupJson is set by jsonToObj whenever lessonstate is 1, and it persists
					// across loads. That last marked entry is added once more, ahead of the rest.
					// For example, states [0, 1, 0] give items 2, 1, 2, 3.
					if (liveGroupJson != null) {
						VideoShowInfo  info = new VideoShowInfo();
	                    jsonToObj(info, liveGroupJson);
	                    infos.add(info);
					}
					for(int j =0;j<newinfos.size();j++){
						infos.add(newinfos.get(j));
					
					}
					
					courseItemAdapter
							.notifyDataSetChanged();
				} catch (JSONException e) {
					// A null activity means the fragment is detached, so the toast is skipped.
					if (getActivity() == null)
						return;
					Toast.makeText(getActivity(), "数据解析错误",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		};
	};
	
	private void getData(){
		
		// When offline, no request is made and no loading dialog is shown, so the list stays
		// empty.
		if (!JudgeNetworkIsAvailable.isNetworkAvailable(getActivity())) {
			return;
		}
		commonLoading = new CommonLoading();
		commonLoading.createLoading(getActivity(), "加载中");
		commonLoading.setCancelable(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// With no info, the request asks for teacher "0".
				String teacherId = "0";
				if(info!=null) 
					teacherId = info.getTeacherId();
				list.add(new BasicNameValuePair("teacherId", teacherId));
				String strTemp = CommanHttpPostOrGet.doPost(getActivity()
						.getString(R.string.prefix) + "group/getGroupListByTeacherId",
						list);
				// Dismissed before the result is checked, so the dialog also closes on an empty
				// reply.
				commonLoading.dismiss();
				// A null or empty reply sends no message and leaves the list as it is.
				if (strTemp == null || strTemp.equals("")) {
					return;
				}
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("str", strTemp);
				message.setData(bundle);
				message.what = 0;
				handler.sendMessage(message);
			}
		}).start();
		
	}

	/**
	 * Fills info field by field. The first missing key or wrong type stops the filling at that
	 * point and is only printed, while the caller still adds the partly filled object. End time,
	 * image and student count are fixed values, and the teacher name comes from the fragment's
	 * info, which must be set.
	 */
	public void jsonToObj(VideoShowInfo info, JSONObject jsonObject) {
		try {
			info.setJoinNum(jsonObject.getString("joinNum"));
			info.setEndTime("2015-06-08 12:00");
			info.setId(jsonObject.getString("id"));
			info.setImage("");
			info.setPrice(jsonObject.getString("price"));
			info.setStartTime(jsonObject.getString("createTime"));
			info.setStudentsNum("50");
			info.setTeacherId(jsonObject.getString("createrId"));
			info.setTeacherName(this.info.getTeacherName());
			info.setTitel(jsonObject.getString("title"));
			info.setLessonstate(jsonObject.getInt("lessonstate"));
			info.setDescribe(jsonObject.getString("describe"));
			// Reached only if every field above was read, so a record that failed part way never
			// becomes liveGroupJson.
			if(info.getLessonstate()==1){
				liveGroupJson = jsonObject;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
