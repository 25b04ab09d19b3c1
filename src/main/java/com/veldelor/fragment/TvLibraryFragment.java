/*
 * Shows the first three hot and the first three new library notices as rows, each with a like
 * button that adds or removes the current user's like. findNoticeByHotAndNew fetches both notice
 * arrays and the like list on a worker thread into fields, then handler message 1 inflates one row
 * per notice. Tapping a row opens the details activity; tapping like checks noticeLikes, posts an
 * add or a delete, and handler messages 2 and 3 adjust the count and icon of the row remembered in
 * the click fields. Worker threads write the JSON fields and the main-thread handler reads them
 * only after the matching message.
 */
package com.veldelor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.LibraryDetailsActivity;
import com.veldelor.activity.LibraryListActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.utils.IntentUtils;
import com.veldelor.view.TvNewsShowView;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvLibraryFragment extends Fragment implements View.OnClickListener {
	
	
//	变量声明
	private View view;
	
	/**
	 * Given the activity in onCreateView; its bitmaps are released in onDestroy.
	 */
	@ViewInject(R.id.libraryBanner)
	private TvNewsShowView libraryBanner;
	
	/**
	 * Rows are only appended to these two containers; nothing in this class removes them.
	 */
	@ViewInject(R.id.llHotLibrary)
	private LinearLayout llHotLibrary;
	
	@ViewInject(R.id.llNewLibrary)
	private LinearLayout llNewLibrary;
	
/********************* 业务需要的变量 ************************/
	
	private UserInfoApplication application;
	
	private String prefix;
	
	/** 显示网络图的工具*/
	private BitmapUtils bitmapUtils;
	
	/**
	 * Written by the fetch thread before message 1 is sent; the handler reads them when building
	 * rows.
	 */
	private JSONArray hotNotices;
	
	private JSONArray newNotices;
	
	/** 公告的点赞信息 */
	private JSONArray noticeLikes;
	
/*********************** 函数代码块 ****************************/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.index_tv_library_layout, null);
		ViewUtils.inject(this, view);
		
		// getsUserId is later passed through Integer.parseInt, so it must be a decimal integer
		// string or a NumberFormatException is thrown.
		application = (UserInfoApplication) getActivity().getApplicationContext();
		
		prefix = getString(R.string.prefix); // 获取网络连接前缀
		
		libraryBanner.setActivity(getActivity());
		
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		
		// Runs each time the view is created.
		findNoticeByHotAndNew();
		
		return view;
	}
	
	@Override
	@OnClick({R.id.tvMoreHotBtn, R.id.tvMoreNewBtn})
	public void onClick(View arg0) {
		// Both buttons open the same list activity; only the "flag" extra differs, "0" for the hot
		// button and "1" for the new one.
		switch (arg0.getId()) {
		case R.id.tvMoreHotBtn:
			Bundle data = new Bundle();
			data.putString("flag", "0");
			IntentUtils.toActivity(getActivity(), LibraryListActivity.class, data, false);
			break;

		case R.id.tvMoreNewBtn:
			Bundle bundle = new Bundle();
			bundle.putString("flag", "1");
			IntentUtils.toActivity(getActivity(), LibraryListActivity.class, bundle, false);
			break;
			
		default:
			break;
		}
	}
	
	
// 网络请求代码块
	

	/**
	 * 该方法主要请求最热和最新的通告以及所有的点赞信息
	 */
	private void findNoticeByHotAndNew() {
		
		new Thread(){
			public void run() {
				
				// Fixed to the first page of three notices for each list.
				String url = prefix + "notice/noticeByHotAndNew?pageNumber=1&pageSize=3&uid=" + application.getsUserId();
				
				String result = CommanHttpPostOrGet.doGet(url);
				
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Only errcode 1 sends a message; any other code or a parse error builds no
					// rows.
					if(jsonObj.getInt("errcode") == 1) {
						
						hotNotices = jsonObj.getJSONArray("hotNotices");
						newNotices = jsonObj.getJSONArray("newNotices");
						noticeLikes = jsonObj.getJSONArray("noticeLikes");
						
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			};
		}.start();
		
	}
	
	
	/**
	 * Set when a like request starts and cleared only by handler messages 2 and 3, so one like
	 * request runs at a time.
	 */
	private boolean isUploadClickLike;
	
	/**
	 * These two views and clickNoticeJson belong to the row whose like button was tapped last;
	 * messages 2 and 3 update them.
	 */
	private TextView clickTvPraise;
	/** 用于标识点赞图片改变 */
	private ImageView clickIvPraise;
	
	private JSONObject clickNoticeJson;
	
	/**
	 * 用于上传点赞
	 * @param uid
	 * @param nid
	 */
	public void clickLike(final String uid, final String nid) {
		
		// On errcode 1 the reply's like list replaces noticeLikes and message 2 raises the shown
		// count.
		new Thread(){
			
			public void run() {
				
				String url = prefix + "noticeLike/addNoticeLike";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("nid", nid));
				params.add(new BasicNameValuePair("uid", uid));
				
				String result = CommanHttpPostOrGet.doPost(url, params);
				
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode") == 1) {
						
						noticeLikes = jsonObj.getJSONArray("noticeLikes");
						
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			};
			
		}.start();
		
	}

	/**
	 * lid is the id of the like record found by isClickLike; on errcode 1 the list is replaced and
	 * message 3 lowers the count.
	 */
	public void delLike(final String uid, final String nid, final String lid) {
		
		new Thread(){
			
			public void run() {
				
				String url = prefix + "noticeLike/delNoticeLike";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("nid", nid));
				params.add(new BasicNameValuePair("uid", uid));
				params.add(new BasicNameValuePair("id", lid));
				
				String result = CommanHttpPostOrGet.doPost(url, params);
				
				System.out.println(result);
				try {
					JSONObject jsonObj = new JSONObject(result);
					if(jsonObj.getInt("errcode") == 1) {
						
						noticeLikes = jsonObj.getJSONArray("noticeLikes");
						
						Message msg = Message.obtain();
						msg.what = 3;
						handler.sendMessage(msg);
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			};
			
		}.start();
		
	}
	
	/**
	 * 用于判断该通告中该用户是否已经存在赞信息，如果是则返回该点赞信息
	 * @param nid
	 * @param uid
	 * @return
	 */
	public JSONObject isClickLike(int nid, int uid) {
		
		// Linear scan returning the first entry whose nid and uid both match, or null when none
		// matches or the list is not loaded yet. A malformed entry is skipped and the scan goes
		// on. Example: [{nid:5,uid:9,id:12}] with (5, 9) returns that entry, and its id 12 goes to
		// delLike.
		if(noticeLikes != null) {
			for(int i = 0; i < noticeLikes.length(); i++) {

				try {

					JSONObject noticeLike = noticeLikes.getJSONObject(i);
					if(noticeLike.getInt("nid") == nid && noticeLike.getInt("uid") == uid) {
						return noticeLike;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	private View.OnClickListener itemOnclick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The tag is the notice JSON string set on the row in handler case 1.
			String notice = (String) v.getTag();
			
			Bundle data = new Bundle();
			data.putString("notice", notice);
			// Rows exist only after message 1, by which time noticeLikes has been set.
			data.putString("noticeLikes", noticeLikes.toString());
			
			IntentUtils.toActivity(getActivity(), LibraryDetailsActivity.class, data, false);
			
		}
	};
	
	
	/** 点赞或取消点赞，按钮的tag是它所在的条目 */
	private View.OnClickListener likeOnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isUploadClickLike)
				return;
			// The button's tag is its row view and the row's tag is the notice JSON, so the count
			// and icon are found within the same row.
			View item = (View) v.getTag();
			clickTvPraise = item.findViewById(R.id.tvLibraryItemPraise);
			clickIvPraise = item.findViewById(R.id.ivLibraryItemPraise);
			try {
				clickNoticeJson = new JSONObject((String) item.getTag());
				String uid = application.getsUserId();
				// A like already recorded for this user means the tap removes it; otherwise it
				// adds one.
				JSONObject like = isClickLike(clickNoticeJson.getInt("id"), Integer.parseInt(uid));
				// Set before the thread starts, so a second tap while the request runs returns at
				// the guard above.
				isUploadClickLike = true;
				if (like == null) {
					clickLike(uid, clickNoticeJson.getString("id"));
				} else {
					delLike(uid, clickNoticeJson.getString("id"), like.getString("id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// A reply that arrives after the fragment is detached has no context for inflating
				// rows.
				if (getActivity() == null) return;
				
				// The try sits inside the loop, so a notice with bad JSON skips only its own row.
				for(int i = 0; i < hotNotices.length(); i ++) {
					
					try {
						JSONObject hotNotice = hotNotices.getJSONObject(i);
						
						JSONArray noticeEvaluates = hotNotice.getJSONArray("noticeEvaluates");
						
						View libraryItemView = LayoutInflater.from(getActivity()).inflate(R.layout.index_tv_library_item, null, false);
						ImageView ivLibraryItemPreview = libraryItemView.findViewById(R.id.ivLibraryItemPreview);
						ImageView ivLibraryItemPraise = libraryItemView.findViewById(R.id.ivLibraryItemPraise);
						TextView tvLibraryItemTitle = libraryItemView.findViewById(R.id.tvLibraryItemTitle);
						TextView tvLibraryItemDate = libraryItemView.findViewById(R.id.tvLibraryItemDate);
						TextView tvLibraryItemPraise = libraryItemView.findViewById(R.id.tvLibraryItemPraise);
						TextView tvLibraryItemEvaluate = libraryItemView.findViewById(R.id.tvLibraryItemEvaluate);
						
						Button btnLibraryItemPraise = libraryItemView.findViewById(R.id.btnLibraryItemPraise);
						// Row and button tags link a like tap back to its row and notice.
						btnLibraryItemPraise.setTag(libraryItemView);
						btnLibraryItemPraise.setOnClickListener(likeOnclick);
						
						libraryItemView.setTag(hotNotice.toString());
						
						libraryItemView.setOnClickListener(itemOnclick);
						
						tvLibraryItemTitle.setText(hotNotice.getString("title"));
						tvLibraryItemPraise.setText(hotNotice.getString("likeNum"));
						
						String noticeDate = hotNotice.getString("noticeDate");
						// getString can return the text "null" for a JSON null, so that case is
						// skipped along with empty dates; slashes become dashes, e.g. "a/b/c" →
						// "a-b-c".
						if(noticeDate != null && !noticeDate.equals("null") && noticeDate.trim().length() > 0) {
							noticeDate = noticeDate.replaceAll("/", "-");
							tvLibraryItemDate.setText(noticeDate);
						}
						
						// The shown comment count is the length of the notice's noticeEvaluates
						// array.
						tvLibraryItemEvaluate.setText(noticeEvaluates.length() + "");
						
						bitmapUtils.display(ivLibraryItemPreview, hotNotice.getString("previewImg"));
						
						// The blue icon marks a notice the current user has already liked.
						if(isClickLike(hotNotice.getInt("id"), Integer.parseInt(application.getsUserId())) == null) {
							ivLibraryItemPraise.setImageResource(R.drawable.icon_praise);
						} else {
							ivLibraryItemPraise.setImageResource(R.drawable.icon_praise_blue);
						}
						
						llHotLibrary.addView(libraryItemView);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				// Builds the new-notice rows the same way as the hot rows, adding them to
				// llNewLibrary.
				for(int i = 0; i < newNotices.length(); i ++) {
					
					try {
						
						JSONObject newNotice = newNotices.getJSONObject(i);
						JSONArray noticeEvaluates = newNotice.getJSONArray("noticeEvaluates");
						
						View libraryItemView = LayoutInflater.from(getActivity()).inflate(R.layout.index_tv_library_item, null, false);
						ImageView ivLibraryItemPreview = libraryItemView.findViewById(R.id.ivLibraryItemPreview);
						
						ImageView ivLibraryItemPraise = libraryItemView.findViewById(R.id.ivLibraryItemPraise);
						
						TextView tvLibraryItemTitle = libraryItemView.findViewById(R.id.tvLibraryItemTitle);
						TextView tvLibraryItemDate = libraryItemView.findViewById(R.id.tvLibraryItemDate);
						TextView tvLibraryItemPraise = libraryItemView.findViewById(R.id.tvLibraryItemPraise);
						TextView tvLibraryItemEvaluate = libraryItemView.findViewById(R.id.tvLibraryItemEvaluate);
						
						Button btnLibraryItemPraise = libraryItemView.findViewById(R.id.btnLibraryItemPraise);
						btnLibraryItemPraise.setTag(libraryItemView);
						btnLibraryItemPraise.setOnClickListener(likeOnclick);
						
						libraryItemView.setTag(newNotice.toString());
						
						libraryItemView.setOnClickListener(itemOnclick);
						
						tvLibraryItemTitle.setText(newNotice.getString("title"));
						tvLibraryItemPraise.setText(newNotice.getString("likeNum"));
						
						String noticeDate = newNotice.getString("noticeDate");
						if(noticeDate != null && !noticeDate.equals("null") && noticeDate.trim().length() > 0) {
							noticeDate = noticeDate.replaceAll("/", "-");
							tvLibraryItemDate.setText(noticeDate);
						}
						
						tvLibraryItemEvaluate.setText(noticeEvaluates.length() + "");
						
						bitmapUtils.display(ivLibraryItemPreview, newNotice.getString("previewImg"));
						
						if(isClickLike(newNotice.getInt("id"), Integer.parseInt(application.getsUserId())) == null) {
							ivLibraryItemPraise.setImageResource(R.drawable.icon_praise);
						} else {
							ivLibraryItemPraise.setImageResource(R.drawable.icon_praise_blue);
						}
						
						llNewLibrary.addView(libraryItemView);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				break;
				
			case 2:
				isUploadClickLike = false;
				// The count is raised by one on screen, e.g. "4" becomes "5", instead of being
				// read from the reply; the replaced noticeLikes makes the next tap remove the
				// like.
				int praise2 = Integer.parseInt(clickTvPraise.getText().toString());
				clickTvPraise.setText(praise2 + 1 + "");
				clickIvPraise.setImageResource(R.drawable.icon_praise_blue);
				
				break;
				
			case 3:
				isUploadClickLike = false;
				int praise = Integer.parseInt(clickTvPraise.getText().toString());
				// The guard keeps the count from going below zero; at 0 neither the text nor the
				// icon changes.
				if(praise > 0) {
					clickTvPraise.setText(praise - 1 + "");
					clickIvPraise.setImageResource(R.drawable.icon_praise);
				}
				
				break;
			default:
				break;
			}

		};
	
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Releases the banner's bitmaps when the fragment is destroyed.
		libraryBanner.destoryBitmaps();
		
	}

}
