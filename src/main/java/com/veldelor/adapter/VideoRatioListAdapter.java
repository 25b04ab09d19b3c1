/*
 * Lists video ratio choices given as plain strings and marks one of them as selected. Each row
 * shows its label beside an oval. The oval's background is the highlight drawable for the selected
 * index and the plain one for every other row. setiTool swaps the labels and the selection, then
 * asks the list to redraw.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;

public class VideoRatioListAdapter extends BaseAdapter {
	
	private Activity activity;
	private String[] iTool;
	private int selectIndex;
	
	public VideoRatioListAdapter(Activity activity,String[] iTool,int selectIndex){
		this.activity=activity;
		this.iTool=iTool;
		this.selectIndex=selectIndex;
	}

	@Override
	public int getCount() {
		return iTool.length;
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
	public View getView(int arg0, View view, ViewGroup arg2) {
		AreaParameters paramter;
		if (view == null) {
			paramter = new AreaParameters();
			view = LayoutInflater.from(activity).inflate(R.layout.video_ratio_list_item, null);
			paramter.ivVideoRatioItem = (ImageView) view.findViewById(R.id.ivVideoRatioItem);
			paramter.tvVideoRatioItem = (TextView) view.findViewById(R.id.tvVideoRatioItem);
			view.setTag(paramter);
		}else {
			paramter = (AreaParameters) view.getTag();
		}
		// Both branches set the background, so a recycled row that was highlighted is cleared when
		// it now shows an unselected entry. A selectIndex outside the array highlights no row.
		if (selectIndex==arg0) {
			paramter.ivVideoRatioItem.setBackgroundResource(R.drawable.oval_bg_47b0dd);
		}else {
			paramter.ivVideoRatioItem.setBackgroundResource(R.drawable.oval_bg_fff);
		}
		paramter.tvVideoRatioItem.setText(iTool[arg0]);
		return view;
	}

	public void setiTool(String[] iTool,int selectIndex) {
		if (iTool!=null) {
			this.iTool = iTool;
		}
		// A null array keeps the current labels, but the new selection is still applied.
		this.selectIndex=selectIndex;
		this.notifyDataSetChanged();
	}
	
	private class AreaParameters{
		ImageView ivVideoRatioItem;
		TextView tvVideoRatioItem;
	}

}
