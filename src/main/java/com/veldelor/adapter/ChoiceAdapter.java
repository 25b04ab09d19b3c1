/*
 * Lists course phases by name, one text row per CoursePhase in the list passed in. The list is
 * read live, so the caller changes it and calls notifyDataSetChanged to refresh.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.bean.CoursePhase;

import java.util.List;

public class ChoiceAdapter extends BaseAdapter {
	
	private List<CoursePhase> coursePhases;
	private Context context;

	public ChoiceAdapter(Context context,List<CoursePhase> coursePhases) {
		this.coursePhases = coursePhases;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return coursePhases.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int point, View convertView, ViewGroup parent) {
		final TimeList timeList;
		// Only a new row is inflated and gets its TextView cached in the tag. A recycled row takes
		// the TextView back from the tag, so each bind resets just the text.
		if (null == convertView) {
			timeList = new TimeList();
			convertView = LayoutInflater.from(context).inflate(R.layout.choice_time_item, null);
			timeList.timeTitle = (TextView) convertView.findViewById(R.id.choice_time);
			convertView.setTag(timeList);
		} else
			timeList = (TimeList) convertView.getTag();
		timeList.timeTitle.setText(coursePhases.get(point).getName());


		return convertView;
	}

	private class TimeList{
		private TextView timeTitle;
	}
}
