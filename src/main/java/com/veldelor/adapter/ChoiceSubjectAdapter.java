/*
 * Shows the course name of each CourseBean as one text row, using the choice_time_item layout.
 * getItem returns null and getItemId returns 0 for every row, so callers must look rows up in
 * their own list by position. Recycled rows keep their text view in a TimeList holder.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.bean.CourseBean;

import java.util.List;

public class ChoiceSubjectAdapter extends BaseAdapter {
	private List<CourseBean> sSubjectList;
	private Context context;
	
	public ChoiceSubjectAdapter(Context context,List<CourseBean> sSubjectList){
		this.sSubjectList = sSubjectList;
		this.context = context;
	}
	@Override
	public int getCount() {
		return sSubjectList.size();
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
	public View getView(int point, View view, ViewGroup arg2) {
		TimeList ul = null;
		// Inflate and look up the text view only for a new row; a recycled row already carries its
		// holder in the tag.
		if (view == null) {
			ul = new TimeList();
			view = LayoutInflater.from(context).inflate(R.layout.choice_time_item, null);
			ul.timeTitle = (TextView) view.findViewById(R.id.choice_time);
			view.setTag(ul);

		}else{
			ul = (TimeList) view.getTag();
		}
		// Every bind overwrites the text, so a recycled row never shows an earlier course.
		ul.timeTitle.setText(sSubjectList.get(point).getCourseName());
		return view;
	}
	private class TimeList {
		private TextView timeTitle;
	}
}
