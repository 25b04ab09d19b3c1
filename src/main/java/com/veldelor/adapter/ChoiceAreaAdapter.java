/*
 * Lists region names, one text row per string in the list passed in. Row position equals list
 * index, so a selected row maps back to its name through the same list.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.tutor.R;

import java.util.List;

/**
 * 地区选择列表的适配器
 */
public class ChoiceAreaAdapter extends BaseAdapter {

	private Activity activity;
	private List<String> provinceNameList;

	public ChoiceAreaAdapter(Activity activity, List<String> provinceNameList) {
		this.activity = activity;
		this.provinceNameList = provinceNameList;
	}
	
	@Override
	public int getCount() {
		return provinceNameList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		final AreaParameters areaParameters;
		// A new row is inflated only when none is recycled, and its TextView is cached in the tag.
		// The text is set on every bind, so a reused row never keeps an old name.
		if (convertView == null) {
			areaParameters = new AreaParameters();
			convertView = LayoutInflater.from(activity).inflate(R.layout.choice_area_item, null);
			areaParameters.areaTitle = (TextView) convertView.findViewById(R.id.area_title_tv);
			convertView.setTag(areaParameters);
		} else {
			areaParameters = (AreaParameters) convertView.getTag();
		}
		areaParameters.areaTitle.setText(provinceNameList.get(position));
		return convertView;
	}
	
	private class AreaParameters {
		TextView areaTitle;
	}
}
