/*
 * Shows a list of notices with title, date, preview image, like count and comment count, and lets
 * the current user like or unlike a notice. getView finds the user's like record in noticeLikes
 * through isClickLike to choose the praise icon. The praise button starts clickLike or delLike on
 * a worker thread. Tapping elsewhere on the row opens LibraryDetailsActivity with the notice and
 * the whole noticeLikes array as JSON strings. The workers change likeNum in place, replace
 * noticeLikes with the server's array, then send handler message 1 to clear isUpload and redraw on
 * the UI thread.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.LibraryDetailsActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.IntentUtils;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryListAdapter extends BaseAdapter{
	
	private Activity activity;
	private BitmapUtils bitmapUtils;
	/**
	 * Notice objects, read for id, title, likeNum, noticeDate, previewImg and an optional
	 * noticeEvaluates array.
	 */
	private JSONArray notices;
	private String prefix;
	/**
	 * Like records matched on nid and uid. When this is null, nothing shows as liked. After each
	 * successful request it is replaced by the server's array.
	 */
	private JSONArray noticeLikes;
	private UserInfoApplication application;
	/**
	 * Set on tap and cleared only by handler message 1, sent when a request ends, so only one like
	 * request runs at a time.
	 */
	private boolean isUpload;
	
	/**
	 * Worker threads send message 1 here when a request ends, so the redraw runs on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case 1:
					isUpload = false;
					notifyDataSetChanged();
					break;
			}
		}
	};
	
	//构造方法
	public LibraryListAdapter(Activity activity,JSONArray notices,JSONArray noticeLikes){
		this.activity = activity;
		this.notices = notices;
		this.noticeLikes = noticeLikes;
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		// The same drawable is shown while an image loads and when loading fails.
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
		prefix = activity.getString(R.string.prefix);
		application = (UserInfoApplication) activity.getApplicationContext();
	}
	
	
	@Override
	public int getCount() {
		return notices.length();
	}


	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	/**
	 * Reuses convertView through the ViewHolder in its tag. A JSONException while filling is
	 * printed, and the partly filled view is still returned.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			final JSONObject notice = notices.getJSONObject(position);
			// A notice without a noticeEvaluates array has no comments. Its length is shown as the
			// comment count.
			JSONArray noticeEvaluates = notice.optJSONArray("noticeEvaluates");
			if(noticeEvaluates==null){
				noticeEvaluates = new JSONArray();
			}
			if(!notice.isNull("user")){
				notice.getJSONObject("user"); 
			}
			ViewHolder holder = null;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.index_tv_library_item, null);
				holder.ivLibraryItemPreview = (ImageView) convertView.findViewById(R.id.ivLibraryItemPreview);
				holder.ivLibraryItemPraise = (ImageView) convertView.findViewById(R.id.ivLibraryItemPraise);
				holder.tvLibraryItemTitle = (TextView) convertView.findViewById(R.id.tvLibraryItemTitle);
				holder.tvLibraryItemDate = (TextView) convertView.findViewById(R.id.tvLibraryItemDate);
				holder.tvLibraryItemPraise = (TextView) convertView.findViewById(R.id.tvLibraryItemPraise);
				holder.tvLibraryItemEvaluate = (TextView) convertView.findViewById(R.id.tvLibraryItemEvaluate);
				holder.btnLibraryItemPraise = (Button) convertView.findViewById(R.id.btnLibraryItemPraise);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// A matching like record for this notice and user selects the blue icon. Both branches
			// set the icon because the view may be recycled.
			if(isClickLike(notice.getInt("id"))==null){
				holder.ivLibraryItemPraise.setImageResource(R.drawable.icon_praise);
			}else{
				holder.ivLibraryItemPraise.setImageResource(R.drawable.icon_praise_blue);
			}
			holder.tvLibraryItemTitle.setText(notice.getString("title"));
			holder.tvLibraryItemPraise.setText(notice.getString("likeNum"));
			// The date is shown only when it is non-empty and is not the text "null", which
			// getString gives for a JSON null. Slashes become dashes, so "a/b/c" shows as "a-b-c".
			String noticeDate = notice.getString("noticeDate");
			if(noticeDate!=null && !noticeDate.equals("null") && noticeDate.trim().length()>0){
				noticeDate = noticeDate.replaceAll("/", "-");
				holder.tvLibraryItemDate.setText(noticeDate);
			}
			holder.tvLibraryItemEvaluate.setText(noticeEvaluates.length()+"");
			// previewImg is loaded as given, without the prefix that request paths use.
			bitmapUtils.display(holder.ivLibraryItemPreview, notice.getString("previewImg"));
			//赞
			holder.btnLibraryItemPraise.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The flag is shared by every row, so a tap on any row is ignored until the
					// running request sends message 1.
					if(!isUpload){
						isUpload = true;
						try {
							JSONObject likeJson = isClickLike(notice.getInt("id"));
							if(likeJson==null){
								clickLike(notice.getString("id"),position);
							}else{
								delLike(notice.getString("id"),likeJson.getString("id"),position);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			//点击查看详情
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle data = new Bundle();
					data.putString("notice", notice.toString());
					data.putString("noticeLikes", noticeLikes.toString());
					IntentUtils.toActivity(activity, LibraryDetailsActivity.class, data, false);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class ViewHolder{
		ImageView ivLibraryItemPreview;
		ImageView ivLibraryItemPraise;
		TextView tvLibraryItemTitle;
		TextView tvLibraryItemDate;
		TextView tvLibraryItemPraise;
		TextView tvLibraryItemEvaluate;
		Button btnLibraryItemPraise;
	}
	
	/**
	 * Returns the first like record whose nid and uid both match, or null if none do or the array
	 * is null. The user id string is parsed as an int, so a non-numeric id throws
	 * NumberFormatException. A malformed entry is printed and skipped.
	 */
	public JSONObject isClickLike(int nid){
		int uid = Integer.parseInt(application.getsUserId());
		if(noticeLikes!=null){
			for (int i = 0; i < noticeLikes.length(); i++) {
				try {
					JSONObject noticeLike = noticeLikes.getJSONObject(i);
					if(noticeLike.getInt("nid")==nid && noticeLike.getInt("uid")==uid){
						return noticeLike;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Posts nid and uid on a new thread. Only errcode 1 counts as success: the notice at position
	 * gets likeNum plus one, for example 7 to 8, and noticeLikes is replaced by the server's
	 * array. Other replies and parse failures change no data but still send message 1 to release
	 * isUpload.
	 */
	public void clickLike(final String nid,final int position){
		//开启线程请求数
		new Thread(){
			@Override
			public void run() {
				//url
				String url = prefix + "noticeLike/addNoticeLike";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("nid", nid));
				params.add(new BasicNameValuePair("uid", application.getsUserId()));
				//发送请求数据
				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						JSONObject notice = notices.getJSONObject(position);
						notice.put("likeNum", notice.getInt("likeNum") + 1);
						noticeLikes = jsonObj.getJSONArray("noticeLikes");
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	
	/**
	 * Like clickLike, but it removes the like identified by id. On success likeNum is lowered only
	 * while above zero, so a count of 0 stays 0.
	 */
	public void delLike(final String nid,final String id,final int position){
		//开启线程请求数
		new Thread(){
			@Override
			public void run() {
				//url
				String url = prefix + "noticeLike/delNoticeLike";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", id));
				params.add(new BasicNameValuePair("nid", nid));
				params.add(new BasicNameValuePair("uid", application.getsUserId()));
				//发送请求数据
				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						JSONObject notice = notices.getJSONObject(position);
						int likeNum = notice.getInt("likeNum");
						if(likeNum>0){
							likeNum -= 1;
							notice.put("likeNum", likeNum);
						}
						noticeLikes = jsonObj.getJSONArray("noticeLikes");
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	
	/**
	 * Replaces both arrays together and redraws; getCount then follows the new notices length.
	 */
	public void notifyDataChanged(JSONArray notices,JSONArray noticeLikes){
		this.notices = notices;
		this.noticeLikes = noticeLikes;
		notifyDataSetChanged();
	}
}
