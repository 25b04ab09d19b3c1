/*
 * Fills the famous-teacher cells from a JSON array, one cell per group entry. The first seven
 * positions show the group's user: a head image loaded through the shared xUtils bitmap loader
 * from the string-resource prefix joined with headUrl, and the user's name below it. Every later
 * position shows a fixed oval icon and the group's own name instead. A JSONException on any row is
 * printed, and the view is returned as far as it was filled.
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

public class TvLIveFamousTeachAdapter extends BaseAdapter {
	
	private BitmapUtils bitmapUtils;
	private Activity activity;
	private JSONArray teachGroupInfos;
	private String prefix;
	
	public TvLIveFamousTeachAdapter(Activity activity,JSONArray teachGroupInfos){
		this.bitmapUtils=BitmapHelp.getBitmapUtils(activity);
		this.activity=activity;
		this.teachGroupInfos=teachGroupInfos;
		// The prefix is read once here and then joined to each relative headUrl in getView.
		this.prefix=activity.getString(R.string.prefix);
	}

	@Override
	public int getCount() {
		return teachGroupInfos.length();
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
			JSONObject groupInfo = teachGroupInfos.getJSONObject(point);
			JSONObject user = null;
			if (!groupInfo.isNull("user")) {
				user=groupInfo.getJSONObject("user");
			}
			Hotel hotel;
			if (view == null) {
				hotel = new Hotel();
				view = LayoutInflater.from(activity).inflate(R.layout.index_tv_famous_teach_item, null);
				hotel.ivFamousTeachPreview = (ImageView) view.findViewById(R.id.ivFamousTeachPreview);
				hotel.tvFamousTeachTitle = (TextView) view.findViewById(R.id.tvFamousTeachTitle);
				view.setTag(hotel);
			}else {
				hotel = (Hotel) view.getTag();
			}
			if (point<7) {
				if (user!=null) {
					bitmapUtils.display(hotel.ivFamousTeachPreview, prefix+user.getString("headUrl"));
				}
				String uname="";
				if (user!=null) {
					uname=user.getString("uname");
					// An empty name falls back to a fixed placeholder label, while a missing user
					// leaves the title as an empty string.
					if (uname==null||uname.length()==0) {
						uname="无名称";
					}
				}
				hotel.tvFamousTeachTitle.setText(uname);
			}else{
				hotel.ivFamousTeachPreview.setImageResource(R.drawable.icon_more_oval);
				hotel.tvFamousTeachTitle.setText(groupInfo.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	private class Hotel{
		ImageView ivFamousTeachPreview;
		TextView tvFamousTeachTitle;
	}
	
}
