/*
 * Shows live-course comments from a list of LiveCourseEvaluate beans, each row with an optional
 * role badge, the author's name followed by a colon, and the comment text.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.bean.LiveCourseEvaluate;

import java.util.List;

//评论的适配器
public class LiveCourseEvaluateAdapter extends BaseAdapter{
	
	private Activity activity;
	private List<LiveCourseEvaluate> liveCourseEvaluates;
	
	public LiveCourseEvaluateAdapter(Activity activity,List<LiveCourseEvaluate> liveCourseEvaluates){
		this.activity = activity;
		this.liveCourseEvaluates = liveCourseEvaluates;
	}
	
	
	@Override
	public int getCount() {
		// Reads the list size on each call, so the list must not be null.
		return liveCourseEvaluates.size();
	}


	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	/**
	 * Reuses convertView through the ViewHolder kept in its tag, so every field below is set on
	 * each bind.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LiveCourseEvaluate liveCourseEvaluate = liveCourseEvaluates.get(position);
		ViewHolder holder = null;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.course_evaluate_item, null);
			holder.tvCourseEvaluateItemRole = (TextView) convertView.findViewById(R.id.tvCourseEvaluateItemRole);
			holder.tvCourseEvaluateItemName = (TextView) convertView.findViewById(R.id.tvCourseEvaluateItemName);
			holder.tvCourseEvaluateItemContent = (TextView) convertView.findViewById(R.id.tvCourseEvaluateItemContent);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		//设置角色描述
		if(liveCourseEvaluate.getRole()==2){
			holder.tvCourseEvaluateItemRole.setVisibility(View.VISIBLE);
			holder.tvCourseEvaluateItemRole.setText("超管");
			holder.tvCourseEvaluateItemRole.setTextColor(Color.parseColor("#FE6404"));
			holder.tvCourseEvaluateItemRole.setBackgroundResource(R.drawable.round_2_frame_fe6404);
		}else if(liveCourseEvaluate.getRole()==1){
			holder.tvCourseEvaluateItemRole.setVisibility(View.VISIBLE);
			holder.tvCourseEvaluateItemRole.setText("助教");
			holder.tvCourseEvaluateItemRole.setTextColor(Color.parseColor("#F00000"));
			holder.tvCourseEvaluateItemRole.setBackgroundResource(R.drawable.round_2_frame_f00000);
		}else{
			holder.tvCourseEvaluateItemRole.setVisibility(View.GONE);
		}
		String name = liveCourseEvaluate.getName();
		// A null or empty name falls back to a fixed placeholder, so the colon added below never
		// stands alone.
		if(name==null || name.length()==0){
			name = "无昵称";
		}
		holder.tvCourseEvaluateItemName.setText(name+"：");
		holder.tvCourseEvaluateItemContent.setText(liveCourseEvaluate.getContent());
		return convertView;
	}
	
	private class ViewHolder{
		TextView tvCourseEvaluateItemRole;
		TextView tvCourseEvaluateItemName;
		TextView tvCourseEvaluateItemContent;
	}
}
