/*
 * Shows catalog entries from a JSONArray as rows numbered from 1, each with its name, a completion
 * percentage and a "more" icon. The percentage compares catalogProgressaAry[point] with the
 * entry's duration string converted to milliseconds. The progress array must therefore have an
 * entry for every catalog row. Tapping the icon passes that row's JSON object to the activity's
 * curriculumCatalogDetails. setCatalogProgressaAry swaps the progress values and redraws the list.
 */
package com.veldelor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.veldelor.activity.CurriculumDetailsActivity;
import com.veldelor.common.NumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumCatalogAdapter extends BaseAdapter {

	private CurriculumDetailsActivity activity;
	private JSONArray catalogs;
	private String[] catalogProgressaAry;

	

	public CurriculumCatalogAdapter(CurriculumDetailsActivity activity,JSONArray catalogs,String[] catalogProgressaAry) {
		this.activity = activity;
		this.catalogs = catalogs;
		this.catalogProgressaAry  = catalogProgressaAry;
	}

	@Override
	public int getCount() {
		return catalogs.length();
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
		
		try {
			final JSONObject catalog = catalogs.getJSONObject(point);
			CurriculumCatalogHolder ul = null;
			if (view == null) {
				ul = new CurriculumCatalogHolder();
				view = LayoutInflater.from(activity).inflate(R.layout.curriculum_catalog_layout, null);
				ul.ibCurriculumCatalogMore = (ImageView) view.findViewById(R.id.ibCurriculumCatalogMore);
				ul.tvCurriculumCatalogNumber = (TextView) view.findViewById(R.id.tvCurriculumCatalogNumber);
				ul.tvCurriculumCatalogName = (TextView) view.findViewById(R.id.tvCurriculumCatalogName);
				ul.tvCurriculumCatalogPlayProgress = (TextView) view.findViewById(R.id.tvCurriculumCatalogPlayProgress);
				view.setTag(ul);
	
			}else{
				ul = (CurriculumCatalogHolder) view.getTag();
			}
			// Rows are numbered from 1.
			ul.tvCurriculumCatalogNumber.setText((point+1)+"");
			ul.tvCurriculumCatalogName.setText(catalog.getString("name"));
			
			// Each progress entry must be a decimal long in the same millisecond unit as the
			// duration; a non-numeric entry throws NumberFormatException, which the JSONException
			// catch does not cover.
			long actualProgress = Long.parseLong(catalogProgressaAry[point]);
			long totalProgress = 0;
			// duration is "h:m:s" or "m:s"; converted to milliseconds
			String duration = catalog.getString("duration");
			if(duration != null){
				String[] durations = duration.split(":");
				// A duration without a colon leaves totalProgress at 0, so no percentage is shown.
				if(durations.length > 1){
						if(durations.length == 3){
							int hour = Integer.parseInt(durations[0]);
					        int min = Integer.parseInt(durations[1]);
					        int sec = Integer.parseInt(durations[2]);
					        // For example, "1:02:03" gives 3600+120+3 = 3723 s, which is 3,723,000
					        // ms.
					        long  totalSec = hour*3600 + min * 60 + sec;
					        long msec = totalSec * 1000;
					        totalProgress += msec;
						}else if(durations.length == 2){
							int min = Integer.parseInt(durations[0]);
					        int sec = Integer.parseInt(durations[1]);
					        // For example, "05:30" gives 330 s, which is 330,000 ms.
					        long  totalSec = min * 60 + sec;
					        long msec = totalSec * 1000;
					        totalProgress += msec;
						}
				}
				
			}
			
			// With zero progress or zero duration the progress text is cleared, so a recycled row
			// does not keep its old text.
			if(actualProgress!=0 && totalProgress!=0){
				// NumberUtil.div is called with the progress and duration as doubles and 2 as its
				// third argument; the result times 100 is truncated to an int. If it returns 0.27,
				// the text reads 27%.
				int number = (int)(NumberUtil.div(actualProgress+0.00, totalProgress+0.00, 2)*100);
				// Progress that runs past the duration is capped at 100%.
				if(number>100){
					number = 100;
				}
			
				ul.tvCurriculumCatalogPlayProgress.setText("已完成"+number+"%");
			} else {
				ul.tvCurriculumCatalogPlayProgress.setText("");
			}
			// The listener is replaced on each bind and captures this row's catalog, so a recycled
			// row opens its current entry.
			ul.ibCurriculumCatalogMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					activity.curriculumCatalogDetails(catalog);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	private class CurriculumCatalogHolder {
		ImageView ibCurriculumCatalogMore;
		TextView tvCurriculumCatalogNumber;
		TextView tvCurriculumCatalogName;
		TextView tvCurriculumCatalogPlayProgress;
	}


	/**
	 * The new array is kept by reference, and notifyDataSetChanged redraws every row's percentage.
	 */
	public void setCatalogProgressaAry(String[] catalogProgressaAry) {
		this.catalogProgressaAry = catalogProgressaAry;
		notifyDataSetChanged();
	}

}
