/*
 * Shows each string of sTimeList as one text row in the choice_time_item layout. getItem returns
 * null and getItemId returns 0, so callers must use the position against their own list. The text
 * view of each row is cached in a TimeList holder kept in the view's tag.
 */
package com.veldelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;

import java.util.List;

public class ChoiceTimeAdapter extends BaseAdapter {
	private List<String> sTimeList;
	private Context context;
	
	public ChoiceTimeAdapter(Context context,List<String> sTimeList){
		this.sTimeList = sTimeList;
		this.context = context;
	}
	@Override
	public int getCount() {
		return sTimeList.size();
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
		// Only a new row is inflated; a recycled one brings its holder back through getTag.
		if (view == null) {
			ul = new TimeList();
			view = LayoutInflater.from(context).inflate(R.layout.choice_time_item, null);
			ul.timeTitle = (TextView) view.findViewById(R.id.choice_time);
			view.setTag(ul);

		}else{
			ul = (TimeList) view.getTag();
		}
		ul.timeTitle.setText(sTimeList.get(point));
		return view;
	}
	private class TimeList {
		private TextView timeTitle;
	}
}
