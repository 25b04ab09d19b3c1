/*
 * Shows the replies to one problem and lets the user like or unlike each reply. getView fills a
 * row from its reply JSON and picks the praise icon by searching problemReplyLikes for an entry
 * whose rid matches the reply id. A praise tap sets isUpload, stores the row, and starts a
 * background request. On success, that request replaces problemReplyLikes with the server's array
 * and messages the handler. The handler then clears isUpload, and for a success updateDate shifts
 * the tapped row's like count by one and redraws.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class problemReplyAdapter extends BaseAdapter {
	
	private JSONArray reply;
	private Context context;
	private int pid;
	private BitmapUtils bitmapUtils;
	private UserInfoApplication application;
	private JSONArray problemReplyLikes;
	/**
	 * This is true while a like or unlike request is in flight; praise taps are ignored until the
	 * handler resets it.
	 */
	private boolean isUpload;
	
	public problemReplyAdapter(Context context,JSONArray reply,JSONArray problemReplyLikes,int pid){
		this.reply=reply;
		this.pid=pid;
		this.context=context;
		this.problemReplyLikes=problemReplyLikes;
		this.bitmapUtils=BitmapHelp.getBitmapUtils(context);
		application=(UserInfoApplication)context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return reply.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		try {
			final JSONObject jsonObj=reply.getJSONObject(position);
			ProblemReply item;
			if (convertView==null) {
				convertView = LinearLayout.inflate(context, R.layout.problem_reply_item, null);
				item = new ProblemReply();
				item.reply_context = (TextView) convertView.findViewById(R.id.reply_context);
				item.reply_date = (TextView) convertView.findViewById(R.id.reply_date);
				item.tvProblemReplyPraise = (TextView) convertView.findViewById(R.id.tvProblemReplyPraise);
				item.reply_name = (TextView) convertView.findViewById(R.id.reply_name);
				item.reply_img = (ImageView) convertView.findViewById(R.id.reply_img);
				item.reply_user_img = (ImageView) convertView.findViewById(R.id.reply_user_img);
				item.ivProblemReplyTitle = (TextView) convertView.findViewById(R.id.ivProblemReplyTitle);
				item.ivProblemReplyPraise = (ImageView) convertView.findViewById(R.id.ivProblemReplyPraise);
				convertView.setTag(item);
			} else{
				item = (ProblemReply) convertView.getTag();
			}
			
			// The icon state comes from the likes array, not from the reply, so it changes only
			// after a request replaces that array.
			JSONObject likeObj = isClickLike(jsonObj.getInt("id"));
			if (likeObj==null) {
				item.ivProblemReplyPraise.setImageResource(R.drawable.icon_praise_right);
			}else{
				item.ivProblemReplyPraise.setImageResource(R.drawable.icon_praise_right_blue);
			}
			item.reply_context.setText(jsonObj.getString("content"));
			item.tvProblemReplyPraise.setText(jsonObj.getString("like"));
				
			// replyDate must match yyyy-MM-dd HH:mm:ss; its epoch milliseconds are shown as a
			// relative minute, hour or day text.
			long createDate = DateUtil.getDate(jsonObj.getString("replyDate"), "yyyy-MM-dd HH:mm:ss").getTime();
			item.reply_date.setText(DateUtil.timeToMinOrHourOrDay(createDate));
				
			item.reply_name.setText(jsonObj.getJSONObject("user").getString("uname"));
			String headUrl = jsonObj.getJSONObject("user").getString("headUrl");
			String url = jsonObj.getString("url");
			// The literal text null is treated like an empty URL, and both show the default
			// student head.
			if (headUrl!=null&&!"".equals(headUrl)&&!"null".equals(headUrl)) {
				bitmapUtils.display(item.reply_user_img, context.getString(R.string.prefix)+headUrl);
			} else {
				item.reply_user_img.setImageResource(R.drawable.student_head);
			}
			// Rows 0 and 1 each get a fixed section heading. From row 2 on, the heading is hidden,
			// which also clears it on recycled rows.
			if (position==0) {
				item.ivProblemReplyTitle.setVisibility(View.VISIBLE);
				item.ivProblemReplyTitle.setText("精彩评论");
			}else if (position==1) {
				item.ivProblemReplyTitle.setVisibility(View.VISIBLE);
				item.ivProblemReplyTitle.setText("最新评论");
			}else {
				item.ivProblemReplyTitle.setVisibility(View.GONE);
			}
			// The URL is kept as the view's tag. With no URL, the image and the tag are both
			// cleared so a recycled row drops the old picture.
			if (url!=null&&!"".equals(url)&&!"null".equals(url)) {
				bitmapUtils.display(item.reply_img, url);
				item.reply_img.setTag(url);
			} else {
				item.reply_img.setImageDrawable(null);
				item.reply_img.setTag(null);
			}
			// The drawing cache lets the click handler hand the image as drawn to the application
			// before it opens the full-screen viewer.
			item.reply_img.setDrawingCacheEnabled(true); 
			item.reply_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ImageView imgView = (ImageView) arg0;
					application.setSearchProblemOriginalBitmap(imgView.getDrawingCache());
					Intent intent = new Intent(context, TouchImageActivity.class);
					context.startActivity(intent);
				}
			});
			item.ivProblemReplyPraise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (!isUpload) {
							isUpload=true;
							clickLikePosition=position;
							// The reply and its like entry are looked up again at tap time. For
							// example, if reply 12 has no entry with rid 12, it is liked. If such
							// an entry exists, that entry's id is sent to remove it, together with
							// reply id 12.
							JSONObject jsonObj = reply.getJSONObject(position);
							JSONObject likeObj = isClickLike(jsonObj.getInt("id"));
							if (likeObj==null) {
								isClickLikeBtn=true;
								clickLicke(jsonObj.getInt("id"), Integer.parseInt(application.getsUserId()));
							}else{
								delClickLicke(likeObj.getInt("id"), Integer.parseInt(application.getsUserId()), jsonObj.getInt("id"));
								isClickLikeBtn=false;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Returns the first likes entry whose rid equals the reply id. Entries that fail to parse are
	 * skipped. The result is null when the array is null or holds no match.
	 */
	public JSONObject isClickLike(int rid){
		if (problemReplyLikes!=null) {
			for (int i = 0; i < problemReplyLikes.length(); i++) {
				try {
					JSONObject jsonObj=problemReplyLikes.getJSONObject(i);
					if (rid==jsonObj.getInt("rid")) {
						return jsonObj;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Runs off the UI thread and posts the reply id and user id. errcode 1 brings back the full
	 * likes array, which replaces the field before message 1 is sent. Any other errcode, or a
	 * result that cannot be parsed, sends message 0.
	 */
	public void clickLicke(final int rid,final int uid){
		new Thread(){
			@SuppressLint("SimpleDateFormat") 
			public void run() {
				String urlString = context.getString(R.string.prefix);
				List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>();  
		        nameValuePairs.add(new BasicNameValuePair("id",rid+""));
		        nameValuePairs.add(new BasicNameValuePair("uid",uid+""));
		        String result = CommanHttpPostOrGet.doPost(urlString+"problemReply/clickLike", nameValuePairs);
		        System.out.println(result+"********************************");
		        try {
					JSONObject jsonObject = new JSONObject(result);
					int errcode = jsonObject.getInt("errcode");
					if (errcode==1) {
						problemReplyLikes=jsonObject.getJSONArray("problemReplyLikes");
						Message msg=Message.obtain();
						msg.what=1;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			};
		}.start();
	}
	
	/**
	 * Follows the same pattern as clickLicke, but uses a GET carrying id, pid, uid and rid in the
	 * query. Success replaces the likes array and sends message 2.
	 */
	public void delClickLicke(final int id,final int uid,final int rid){
		new Thread(){
			@SuppressLint("SimpleDateFormat") 
			public void run() {
				String urlString = context.getString(R.string.prefix);
		        String result = CommanHttpPostOrGet.doGet(urlString+"problemReplyLike/delProblemReplyLike?id="+id+"&pid="+pid+"&uid="+uid+"&rid="+rid);
		        System.out.println(result+"********************************");
		        try {
		        	JSONObject jsonObject = new JSONObject(result);
		        	if (jsonObject.getInt("errcode")==1){
		        		problemReplyLikes=jsonObject.getJSONArray("problemReplyLikes");
		        		Message msg=Message.obtain();
						msg.what=2;
						handler.sendMessage(msg);
		        	} else {
		        		handler.sendEmptyMessage(0);
		        	}
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        	handler.sendEmptyMessage(0);
		        }
			};
		}.start();
	}
	
	/**
	 * Bound to the looper of the thread that built the adapter. Both messages update the same row,
	 * because isClickLikeBtn already holds the direction; a failed request sends 0, which only
	 * takes taps again.
	 */
	private Handler handler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isUpload=false;
			switch (msg.what) {
			case 1:
				updateDate(clickLikePosition);
				break;
			case 2:
				updateDate(clickLikePosition);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Holds the row of the last praise tap, which the handler reads when the request returns.
	 */
	private int clickLikePosition;
	/**
	 * Holds the direction of the last tap, true for like and false for unlike, and updateDate
	 * reads it.
	 */
	private boolean isClickLikeBtn;
	
	/**
	 * Adjusts the local count instead of refetching the replies. A like adds one, and an unlike
	 * subtracts one but never goes below zero, so 3 becomes 4 on a like while 0 stays 0 on an
	 * unlike. A null count is left untouched.
	 */
	public void updateDate(int position){
		try {
			JSONObject jsonObj = reply.getJSONObject(position);
			if (isClickLikeBtn) {
				if (!jsonObj.isNull("like")) {
					jsonObj.put("like", jsonObj.getInt("like")+1);
				}
			} else {
				if (!jsonObj.isNull("like")) {
					int like=jsonObj.getInt("like");
					if(like>0){
						jsonObj.put("like", like-1);
					}
				}
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public class ProblemReply{
		public TextView reply_context;
		public TextView reply_date;
		public TextView reply_name;
		public TextView tvProblemReplyPraise;
		public TextView ivProblemReplyTitle;
		public ImageView reply_img;
		public ImageView reply_user_img;
		public ImageView ivProblemReplyPraise;
	}
	
}
