/*
 * Lists lessons as rows with a status label, coloured title, start time, join count and serial
 * number, and lets the user ask the server for a lesson's live state. Tapping the to-class button
 * sends GetCourseInfo.getCourseInfoById a bundle with the lesson's id and info, plus the handler.
 * The handler takes the GETCOURSEINFO reply, reads the first object of the returned JSON array,
 * and either shows a toast or calls toClassroom. The isGetCourseInfo flag lets only one request
 * run at a time, and the init field carries the numbering offset from row 0 to later rows.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.video.show.GetCourseInfo;
import com.veldelor.video.show.VideoShowInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseItemAdapter extends BaseAdapter {

	private Activity activity;
	private List<VideoShowInfo> infos;
	/**
	 * Request code sent with each request and matched against msg.what in the handler.
	 */
	private final int GETCOURSEINFO = 1;
	/**
	 * Cleared when a request starts and set again when the handler gets a GETCOURSEINFO message;
	 * while it is false, taps on any row's button do nothing.
	 */
	private boolean isGetCourseInfo=true;


	public CourseItemAdapter(Activity activity, List<VideoShowInfo> infos) {
		this.activity = activity;
		this.infos = infos;
		
	}
	
	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * Offset added to position for the serial number; it stays 1 unless row 0 is live, in which
	 * case it is 0. The numbering assumes row 0 is bound before later rows.
	 */
	private int init = 1;
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final VideoShowInfo info  = infos.get(position);
		// Binding row 0 resets the offset, so a change in row 0's state takes effect on the next
		// full redraw.
		if(position == 0){
			init = 1;
		}
		CourseItemHolder ul = null;
		if (view == null) {
			ul = new CourseItemHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.course_item, null);
			ul.course_status = (TextView) view.findViewById(R.id.course_status);
			ul.video_titel = (TextView) view.findViewById(R.id.video_titel);
			ul.video_time = (TextView) view.findViewById(R.id.video_time);
			ul.tv_join_num = (TextView) view.findViewById(R.id.tv_join_num);
			ul.course_status_tow = (TextView) view.findViewById(R.id.course_status_tow);
			ul.course_serial_number = (TextView) view.findViewById(R.id.course_serial_number);
			
			ul.btn_to_class = (Button) view.findViewById(R.id.btn_to_class);
			ul.iv_to_class = (ImageView) view.findViewById(R.id.iv_to_class);
			
			view.setTag(ul);

		}else{
			ul = (CourseItemHolder) view.getTag();
		}
		
		final CourseItemHolder cih=ul;
		// Lesson states map to labels: 0 not started, 1 live, 2 and 4 ended, 3 break.
		// course_status holds a two-line form and course_status_tow a one-line form in a matching
		// colour.
		if(info.getLessonstate() == 0){
			cih.course_status.setText("未\n开始");
			cih.course_status_tow.setText("未开始");
			cih.course_status_tow.setTextColor(Color.parseColor("#000000"));
		}else if(info.getLessonstate() == 1){
			cih.course_status.setText("正在\n直播");
			cih.course_status_tow.setText("正在直播");
			cih.course_status_tow.setTextColor(Color.parseColor("#72B276"));
		}else if(info.getLessonstate() == 2){
			cih.course_status.setText("已\n结束");
			cih.course_status_tow.setText("已结束");
			cih.course_status_tow.setTextColor(Color.parseColor("#9B9B9B"));
		}else if(info.getLessonstate() == 3){
			cih.course_status.setText("课间\n休息");
			cih.course_status_tow.setText("课间休息");
			cih.course_status_tow.setTextColor(Color.parseColor("#000000"));
		}else if(info.getLessonstate() == 4){
			cih.course_status.setText("已\n结束");
			cih.course_status_tow.setText("已结束");
			cih.course_status_tow.setTextColor(Color.parseColor("#9B9B9B"));
		}
		// Only a live lesson (state 1) shows the button and icon; every other state hides them, so
		// recycled rows are reset.
		if(info.getLessonstate() == 1){
			cih.iv_to_class.setVisibility(View.VISIBLE);
			cih.btn_to_class.setVisibility(View.VISIBLE);
			cih.video_titel.setTextColor(Color.parseColor("#72B276"));
		}else if(info.getLessonstate() == 2){
			cih.iv_to_class.setVisibility(View.GONE);
			cih.btn_to_class.setVisibility(View.GONE);
			cih.video_titel.setTextColor(Color.parseColor("#9B9B9B"));
		}else if(info.getLessonstate() == 4){
			cih.iv_to_class.setVisibility(View.GONE);
			cih.btn_to_class.setVisibility(View.GONE);
			cih.video_titel.setTextColor(Color.parseColor("#9B9B9B"));
		}else{
			cih.iv_to_class.setVisibility(View.GONE);
			cih.btn_to_class.setVisibility(View.GONE);
			cih.video_titel.setTextColor(Color.parseColor("#000000"));
		}
		cih.video_titel.setText(info.getTitel());
		cih.video_time.setText(info.getStartTime());
		cih.tv_join_num.setText(info.getJoinNum().intern());
		// A live first row gets a large status label and no serial number, button or small status.
		// init becomes 0, so row 1 is numbered "1"; with any other first row, rows 0 and 1 read
		// "1" and "2".
		if(info.getLessonstate() == 1 && position == 0){
			cih.iv_to_class.setVisibility(View.GONE);
			cih.btn_to_class.setVisibility(View.GONE);
			cih.course_serial_number.setVisibility(View.GONE);
			cih.course_status_tow.setVisibility(View.GONE);
			cih.course_status.setVisibility(View.VISIBLE);
			init = 0;
			cih.course_serial_number.setText(init + position+"");
		}else{
			cih.course_status.setVisibility(View.GONE);
			cih.course_status_tow.setVisibility(View.VISIBLE);
			cih.course_serial_number.setVisibility(View.VISIBLE);
			cih.course_serial_number.setText(init + position+"");
		}

		
		// A new listener is set on each bind and captures this row's info, so a recycled button
		// always acts on the lesson it currently shows.
		ul.btn_to_class.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(isGetCourseInfo){
					isGetCourseInfo=false;
					// The handler reads "groupId" and "info" from the reply message's data, next
					// to the "data" JSON string, so the request must carry this bundle through.
					Bundle data = new Bundle();
					data.putString("groupId", info.getId());
					data.putSerializable("info", info);
					GetCourseInfo.getCourseInfoById(activity, info.getId(), handler, data, GETCOURSEINFO);
					
				}
			
				
			}
		});
		
		return view;
	}
	
	/**
	 * Created on the thread that builds the adapter, so messages are handled on that thread's
	 * looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			JSONArray jsonAry = null;
			JSONObject jsonObj = null;
			switch (msg.what) {
			case GETCOURSEINFO:
				// The flag is reset before parsing, so a malformed reply still lets the next tap
				// send a new request.
				isGetCourseInfo=true;
				String json_data = data.getString("data");
				try {
					jsonAry = new JSONArray(json_data);
					// An empty array ends handling without a toast.
					if(jsonAry.length() > 0){
						jsonObj = jsonAry.getJSONObject(0);
						

						
						 // The server's lessonstate decides the outcome: 1 opens the classroom; 2
						 // and 3 show ended and break toasts; 0 and any other value show a
						 // not-started toast.
						 if(jsonObj.getInt("lessonstate") == 0){
							Toast.makeText(activity, "直播未开始", Toast.LENGTH_SHORT).show(); 
						}else if(jsonObj.getInt("lessonstate") == 1){
							
							VideoShowInfo info = ((VideoShowInfo)data.getSerializable("info"));
							toClassroom(data.getString("groupId"),info);
						}else if(jsonObj.getInt("lessonstate") == 2){
							Toast.makeText(activity, "直播已结束", Toast.LENGTH_SHORT).show(); 
						}else if(jsonObj.getInt("lessonstate") == 3){
							Toast.makeText(activity, "课间休息", Toast.LENGTH_SHORT).show(); 
						}else{
							Toast.makeText(activity, "直播未开始", Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			default:
				break;
			}
		}

	};
	/**
	 * Called from the handler with the lesson id and its info only when the server reports state
	 * 1.
	 */
	public void toClassroom(String courseId,VideoShowInfo info){
		
	};

	   
		private class CourseItemHolder {
			Button btn_to_class;
			ImageView iv_to_class;
			TextView course_status_tow;
			TextView course_status;
			TextView video_titel;
			TextView video_time;
			TextView tv_join_num;
			TextView course_serial_number;
			LinearLayout tv_to_class;
		}

}
