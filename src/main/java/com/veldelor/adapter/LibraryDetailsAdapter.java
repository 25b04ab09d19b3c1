/*
 * Lists the comments on one notice and lets the current user like or unlike each comment. getView
 * draws each row from noticeEvaluates and picks the praise icon by finding the user's like record
 * in noticeEvaluateLikes through isClickLike. Tapping a row's button starts clickLike or delLike
 * on a new thread. That thread posts to the server, changes the row's likeNum in place and
 * replaces noticeEvaluateLikes with the array the server returns. Every request path then sends
 * handler message 1, which clears isUpload and redraws the list on the UI thread.
 */
package com.veldelor.adapter;

import android.app.Activity;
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
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryDetailsAdapter extends BaseAdapter{
	/**
	 * Set when a like button is tapped and cleared only by handler message 1, sent when a request
	 * ends, so only one like or unlike request runs at a time across all rows.
	 */
	private boolean isUpload;
	private Activity activity;
	private BitmapUtils bitmapUtils;
	/**
	 * Comment objects, read for id, createDate, likeNum, content and an optional user; getCount
	 * follows this array's length, and setNoticeEvaluates swaps it.
	 */
	private JSONArray noticeEvaluates;
	/**
	 * Server base string from resources, put in front of both request paths and avatar headUrl
	 * values.
	 */
	private String prefix;
	/**
	 * Like records matched on eid and uid. When this is null, no comment shows as liked. After
	 * each successful request it is replaced wholesale by the server's array.
	 */
	private JSONArray noticeEvaluateLikes;
	private UserInfoApplication application;
	/**
	 * Id of the notice the comments belong to, sent with every like and unlike request.
	 */
	private String nid;
	
	/**
	 * Built on the thread that creates the adapter, normally the main thread. Worker threads send
	 * message 1 here when a request ends so that notifyDataSetChanged runs on the UI
	 * thread.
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
	
	/*
	 * 构造方法
	 */
	public LibraryDetailsAdapter(Activity activity,JSONArray noticeEvaluates,JSONArray noticeEvaluateLikes,String nid){
		this.activity = activity;
		this.noticeEvaluates = noticeEvaluates;
		this.noticeEvaluateLikes = noticeEvaluateLikes;
		this.nid = nid;
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		prefix = activity.getString(R.string.prefix);
		// The application context must be a UserInfoApplication, because it supplies the current
		// user id used for matching likes and in requests.
		application = (UserInfoApplication) activity.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		return noticeEvaluates.length();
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
	 * Reuses convertView through the ViewHolder stored in its tag. A JSONException while filling
	 * the row is printed, and the view is returned as far as it was filled.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			final JSONObject noticeEvaluate = noticeEvaluates.getJSONObject(position);
			JSONObject user = null;
			// user may be missing or JSON null; then the name and avatar views are not set for
			// this row.
			if(!noticeEvaluate.isNull("user")){
				user = noticeEvaluate.getJSONObject("user"); 
			}
			ViewHolder holder = null;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.index_tv_library_details_evaluate_item, null);
				holder.ivLibraryDetailsPreview = (ImageView) convertView.findViewById(R.id.ivLibraryDetailsPreview);
				holder.vLibraryLine = convertView.findViewById(R.id.vLibraryLine);
				holder.ivLibraryDetailsPraise = (ImageView) convertView.findViewById(R.id.ivLibraryDetailsPraise);
				holder.ivLibraryDetailsEvaluateTitle = (TextView) convertView.findViewById(R.id.ivLibraryDetailsEvaluateTitle);
				holder.tvLibraryDetailsTitle = (TextView) convertView.findViewById(R.id.tvLibraryDetailsTitle);
				holder.tvLibraryDetailsDate = (TextView) convertView.findViewById(R.id.tvLibraryDetailsDate);
				holder.tvLibraryDetailsPraise = (TextView) convertView.findViewById(R.id.tvLibraryDetailsPraise);
				holder.tvLibraryDetailsEvaluate = (TextView) convertView.findViewById(R.id.tvLibraryDetailsEvaluate);
				holder.btnLibraryDetailsPraise = (Button) convertView.findViewById(R.id.btnLibraryDetailsPraise);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Row 0 shows the first section title without a divider, row 1 the second title with a
			// divider, and later rows only the divider. Each branch sets visibility explicitly
			// because the holder may come from a recycled row.
			if(position==0){
				holder.ivLibraryDetailsEvaluateTitle.setVisibility(View.VISIBLE);
				holder.ivLibraryDetailsEvaluateTitle.setText("精彩评论");
				holder.vLibraryLine.setVisibility(View.GONE);
			}else if(position==1){
				holder.ivLibraryDetailsEvaluateTitle.setVisibility(View.VISIBLE);
				holder.ivLibraryDetailsEvaluateTitle.setText("最新评论");
				holder.vLibraryLine.setVisibility(View.VISIBLE);
			}else{
				holder.ivLibraryDetailsEvaluateTitle.setVisibility(View.GONE);
				holder.vLibraryLine.setVisibility(View.VISIBLE);
			}
			if(user!=null && !user.isNull("uname")){
				holder.tvLibraryDetailsTitle.setText(user.getString("uname"));
			}
			// A non-null like record for this comment and user means it is already liked, so the
			// blue icon is used.
			if(isClickLike(noticeEvaluate.getInt("id"))==null){
				holder.ivLibraryDetailsPraise.setImageResource(R.drawable.icon_praise_right);
			}else{
				holder.ivLibraryDetailsPraise.setImageResource(R.drawable.icon_praise_right_blue);
			}
			// The listener is set again on every bind so that a recycled button acts on this row's
			// comment and position.
			holder.btnLibraryDetailsPraise.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// While one request is running, taps are ignored on every row, since the
						// flag is shared.
						if(!isUpload){
							isUpload = true;
							// Looked up again at tap time because noticeEvaluateLikes may have
							// been replaced since the row was drawn. The record's own id is what
							// delLike sends to the server.
							JSONObject jsonObj = isClickLike(noticeEvaluate.getInt("id"));
							if(jsonObj==null){
								clickLike(noticeEvaluate.getString("id"),position);
							}else{
								delLike(noticeEvaluate.getString("id"),jsonObj.getString("id"),position);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// getString throws if a key is missing, which skips the rest of this row's fill.
			holder.tvLibraryDetailsDate.setText(noticeEvaluate.getString("createDate"));
			holder.tvLibraryDetailsPraise.setText(noticeEvaluate.getString("likeNum"));
			holder.tvLibraryDetailsEvaluate.setText(noticeEvaluate.getString("content"));
			if(user!=null && !user.isNull("headUrl")){
				// headUrl is joined to prefix, so prefix "P" and headUrl "a.png" load "Pa.png".
				bitmapUtils.display(holder.ivLibraryDetailsPreview, prefix + user.getString("headUrl"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Only the comment array is replaced; noticeEvaluateLikes keeps its current contents.
	 */
	public void setNoticeEvaluates(JSONArray noticeEvaluates) {
		this.noticeEvaluates = noticeEvaluates;
		notifyDataSetChanged();
	}
	
	private class ViewHolder{
		ImageView ivLibraryDetailsPraise;
		ImageView ivLibraryDetailsPreview;
		TextView ivLibraryDetailsEvaluateTitle;
		TextView tvLibraryDetailsTitle;
		TextView tvLibraryDetailsDate;
		TextView tvLibraryDetailsPraise;
		TextView tvLibraryDetailsEvaluate;
		Button btnLibraryDetailsPraise;
		View vLibraryLine;
	}
	
	/**
	 * Scans the like records in order and returns the first whose eid and uid both match, or null
	 * if none do or the array is null. The user id string is parsed as an int first, so a
	 * non-numeric id throws NumberFormatException. A malformed entry is printed and skipped.
	 */
	public JSONObject isClickLike(int eid){
		int uid = Integer.parseInt(application.getsUserId());
		if(noticeEvaluateLikes!=null){
			for (int i = 0; i < noticeEvaluateLikes.length(); i++) {
				try {
					JSONObject noticeEvaluateLike = noticeEvaluateLikes.getJSONObject(i);
					if(noticeEvaluateLike.getInt("eid")==eid && noticeEvaluateLike.getInt("uid")==uid){
						return noticeEvaluateLike;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs the add-like request on a new thread. errcode 1 is the only reply treated as success:
	 * likeNum of the comment at position goes up by one, for example 4 to 5, and the server's
	 * noticeEvaluateLikes array becomes the new like state. Any other errcode or an unparsable
	 * reply changes nothing but still sends message 1, so isUpload is cleared.
	 */
	public void clickLike(final String eid,final int position){
		//开启线程请求数
		new Thread(){
			@Override
			public void run() {
				//url
				String url = prefix + "noticeEvaluateLike/addNoticeEvaluateLike";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("nid", nid));
				params.add(new BasicNameValuePair("uid", application.getsUserId()));
				params.add(new BasicNameValuePair("eid", eid));
				//发送请求数据
				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						// position is the index captured when the row was bound, so the count
						// change lands on whatever object sits at that index in the current array.
						JSONObject noticeEvaluate = noticeEvaluates.getJSONObject(position);
						int likeNum = noticeEvaluate.getInt("likeNum");
						likeNum = likeNum + 1;
						noticeEvaluate.put("likeNum", likeNum);
						noticeEvaluateLikes = jsonObj.getJSONArray("noticeEvaluateLikes");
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
	 * Follows the same flow as clickLike but removes a like, also sending id, the like record's
	 * own id. On success likeNum is lowered only while above zero, so a count of 0 stays 0 instead
	 * of going to -1.
	 */
	public void delLike(final String eid,final String id,final int position){
		//开启线程请求数
		new Thread(){
			@Override
			public void run() {
				//url
				String url = prefix + "noticeEvaluateLike/delNoticeEvaluateLike";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("id", id));
				params.add(new BasicNameValuePair("nid", nid));
				params.add(new BasicNameValuePair("uid", application.getsUserId()));
				params.add(new BasicNameValuePair("eid", eid));
				//发送请求数据
				String result = CommanHttpPostOrGet.doPost(url, params);
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode")==1){
						JSONObject noticeEvaluate = noticeEvaluates.getJSONObject(position);
						int likeNum = noticeEvaluate.getInt("likeNum");
						if(likeNum>0){
							likeNum = likeNum - 1;
							noticeEvaluate.put("likeNum", likeNum);
						}
						noticeEvaluateLikes = jsonObj.getJSONArray("noticeEvaluateLikes");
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
}
