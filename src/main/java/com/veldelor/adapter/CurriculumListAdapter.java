/*
 * Backs a list of curriculum rows with a JSONArray, where each row shows a thumbnail loaded
 * through xUtils BitmapUtils plus the name and frequency strings of the JSON object at that
 * position. The array starts empty, so the list shows nothing until setCurriculums supplies data
 * and triggers a redraw.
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
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.xutils.BitmapHelp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumListAdapter extends BaseAdapter {

	private Activity activity;
	private JSONArray curriculums;
	private BitmapUtils bitmapUtils;
	private String prefix;

	public CurriculumListAdapter(Activity activity) {
		super();
		this.activity = activity;
		curriculums = new JSONArray();
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		// The same drawable serves as the placeholder while an image loads and as the image shown
		// after a failed load.
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
		prefix = activity.getString(R.string.prefix);
	}

	@Override
	public int getCount() {
		return curriculums.length();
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
		// If the object lacks any of the three keys, the exception is printed and the row keeps
		// whatever text and image it held when it was last bound.
		try {
			JSONObject curriculum = curriculums.getJSONObject(position);
			ViewHolder holder;
			// Child views are looked up only when a new row is inflated; a recycled view carries
			// its holder in the tag, so scrolling skips the findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.live_course_item, null);
				holder.ivCollectionPreview = (ImageView) convertView
						.findViewById(R.id.ivCollectionPreview);
				holder.tvCollectionTvTitle = (TextView) convertView
						.findViewById(R.id.tvCollectionTvTitle);
				holder.tvCollectionTotal = (TextView) convertView
						.findViewById(R.id.tvCollectionTotal);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String thumbnails = curriculum.getString("thumbnails");
			String name = curriculum.getString("name");
			String frequency = curriculum.getString("frequency");
			bitmapUtils.display(holder.ivCollectionPreview, thumbnails);
			holder.tvCollectionTvTitle.setText(name);
			holder.tvCollectionTotal.setText(frequency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Keeps the given array itself as the data source, and notifyDataSetChanged makes the list
	 * call getCount and getView again.
	 */
	public void setCurriculums(JSONArray curriculums) {
		this.curriculums = curriculums;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView ivCollectionPreview;
		TextView tvCollectionTvTitle;
		TextView tvCollectionTotal;
	}

}
