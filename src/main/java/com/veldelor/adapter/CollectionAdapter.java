/*
 * Lists collection entries held in a JSONArray, one row per entry, showing the thumbnail, name and
 * likeNum of its curriculum object. The adapter starts with an empty array, so it shows no rows
 * until setCurriculumCollections supplies data and calls notifyDataSetChanged. Images go through
 * the BitmapUtils from BitmapHelp, with home_head_bg configured both as the loading image and as
 * the failure image.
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

public class CollectionAdapter extends BaseAdapter {

	
	private Activity activity;
	private JSONArray curriculumCollections;
	private BitmapUtils bitmapUtils;

	public CollectionAdapter(Activity activity) {
		this.activity = activity;
		this.curriculumCollections = new JSONArray();
		
		// The same placeholder is shown while an image loads and when loading it fails.
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
	}

	@Override
	public int getCount() {
		return curriculumCollections.length();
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
			// A JSONException thrown from here on, such as one for a missing thumbnails, name or
			// likeNum key, is printed and the view is returned without the remaining updates.
			JSONObject collection = curriculumCollections.getJSONObject(point);
			JSONObject curriculum = null;
			// isNull is true both when the key is absent and when it holds JSON null.
			if(!collection.isNull("curriculum")){
				curriculum = collection.getJSONObject("curriculum");
			}
			CollectionHolder ul = null;
			if (view == null) {
				ul = new CollectionHolder();
				view = LayoutInflater.from(activity).inflate(R.layout.live_course_item, null);
				ul.ivCollectionPreview = (ImageView) view.findViewById(R.id.ivCollectionPreview);
				ul.tvCollectionTvTitle = (TextView) view.findViewById(R.id.tvCollectionTvTitle);
				ul.tvCollectionTotal = (TextView) view.findViewById(R.id.tvCollectionTotal);
				view.setTag(ul);

			}else{
				ul = (CollectionHolder) view.getTag();
			}
			// Only entries with a non-null curriculum show an image and texts; otherwise the
			// row's views are cleared.
			if(curriculum != null){
				String thumbnails = curriculum.getString("thumbnails");
				String name = curriculum.getString("name");
				String likeNum = curriculum.getString("likeNum");
				// Loads the thumbnail URL into the preview, with the placeholder configured in the
				// constructor showing meanwhile.
				bitmapUtils.display(ul.ivCollectionPreview, thumbnails);
				ul.tvCollectionTvTitle.setText(name);
				ul.tvCollectionTotal.setText(likeNum);
			} else {
				ul.ivCollectionPreview.setImageDrawable(null);
				ul.tvCollectionTvTitle.setText("");
				ul.tvCollectionTotal.setText("");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	
	/**
	 * The array is kept by reference; notifyDataSetChanged makes the list call getCount and
	 * getView again.
	 */
	public void setCurriculumCollections(JSONArray curriculumCollections) {
		this.curriculumCollections = curriculumCollections;
		notifyDataSetChanged();
	}

	private class CollectionHolder {
		ImageView ivCollectionPreview;
		TextView tvCollectionTvTitle;
		TextView tvCollectionTotal;	
	}

}
