/*
 * Shows live courses from a JSON array, one row per object, each with a poster image, a title and
 * a join count. The array starts empty and is replaced as a whole by setGroupInfos, which triggers
 * a redraw. getView reads the object at each position and fills a recycled row through a holder
 * kept in the view's tag.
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

public class LiveCourseListAdapter extends BaseAdapter{

	private Activity activity;
	private BitmapUtils bitmapUtils;
	private JSONArray groupInfos;
	
	private String prefix;
	
	public LiveCourseListAdapter(Activity activity) {
		this.activity = activity;
		groupInfos = new JSONArray();
		// Both loading and failed loads show home_head_bg, so a row has an image before its poster
		// arrives or when it cannot load.
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
		// This prefix is put in front of each poster path to form the full image address.
		prefix = activity.getString(R.string.prefix);
	}
	
	@Override
	public int getCount() {
		return groupInfos.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private class CourseHolder{
		ImageView ivCollectionPreview;
		ImageView ivCollectionTotal;
		TextView tvCollectionTvTitle;
		TextView tvCollectionTotal;

	}
	
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		try {
			JSONObject jb=groupInfos.getJSONObject(arg0);
			CourseHolder courseHolder;
		// A null view means there is no row to recycle, so one is inflated and its holder attached
		// as the tag; otherwise the tag set here is read back.
		if(arg1==null){
			courseHolder=new CourseHolder();
			arg1=LayoutInflater.from(activity).inflate(R.layout.live_course_item, null);
			courseHolder.ivCollectionPreview=(ImageView)arg1.findViewById(R.id.ivCollectionPreview);
			courseHolder.ivCollectionTotal=(ImageView)arg1.findViewById(R.id.ivCollectionTotal);
			courseHolder.tvCollectionTvTitle=(TextView)arg1.findViewById(R.id.tvCollectionTvTitle);
			courseHolder.tvCollectionTotal=(TextView)arg1.findViewById(R.id.tvCollectionTotal);

		
			arg1.setTag(courseHolder);
		}else{
			courseHolder=(CourseHolder) arg1.getTag();
		}
		courseHolder.ivCollectionTotal.setImageResource(R.drawable.icon_people_total);
		// getString throws JSONException when a key is missing, which stops filling the row and is
		// only logged.
		String imgUrl = jb.getString("poster");
		String title = jb.getString("title");
		String joinNum = jb.getString("joinNum");
		bitmapUtils.display(courseHolder.ivCollectionPreview,prefix+imgUrl);
		courseHolder.tvCollectionTvTitle.setText(title);
		courseHolder.tvCollectionTotal.setText(joinNum);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arg1;
	}
	public void setGroupInfos(JSONArray infos){
		groupInfos = infos;
		notifyDataSetChanged();
}
}
