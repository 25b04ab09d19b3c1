/*
 * Feeds a list view one row per CourseBean, and each row shows only the course's child name in a
 * single text field. When the list offers a recycled view, the row reuses it. The text view is
 * kept in a holder stored as the view's tag, so it is looked up once per inflated row.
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

public class SubjectAdapter extends BaseAdapter {
	
	private Context context;
	private List<CourseBean> sSubjectList;
	
	public SubjectAdapter(Context context,List<CourseBean> sSubjectList){
		this.sSubjectList=sSubjectList;
		this.context=context;
	}
	
	@Override
	public int getCount() {
		return sSubjectList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int point, View view, ViewGroup arg2) {
		TimeList timeList;
		if (view == null) {
			timeList = new TimeList();
			view = LayoutInflater.from(context).inflate(R.layout.choice_time_item, null);
			timeList.timeTitle = (TextView) view.findViewById(R.id.choice_time);
			view.setTag(timeList);
		}else {
			timeList = (TimeList) view.getTag();
		}
		// This line runs on both paths, so a recycled row always gets this position's name rather
		// than the text it held before.
		timeList.timeTitle.setText(sSubjectList.get(point).getCourseChildName());
		return view;
	}
	
	private class TimeList{
		private TextView timeTitle;
	}
}
