/*
 * Shows one notice, passed as a JSON string in the intent's "notice" extra, with its title, date,
 * text, like count, images and comments, and lets the user like or unlike it and post comments.
 * Each network call runs on its own thread, writes its result into a field, then posts a numeric
 * code to the handler, which updates the views on the main thread. The handler, the worker threads
 * and the click handlers share the comment list, the like lists and like count, and the isSubmit
 * and isClickLike flags that allow one request of each kind at a time. init must parse the extras
 * before the comment-like fetch starts, and that fetch's code 2 is what first fills the comment
 * list.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.LibraryDetailsAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommonDpToPxOrPxToDp;
import com.veldelor.common.CommonLoading;
import com.veldelor.dialog.ContactUsDialog;
import com.veldelor.utils.Utils;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryDetailsActivity extends Activity implements View.OnClickListener, View.OnLayoutChangeListener {

	@ViewInject(R.id.rlLibraryDetailsRootView)
	private RelativeLayout rlLibraryDetailsRootView;

	@ViewInject(R.id.tvLibraryDetailsTitle)
	private TextView tvLibraryDetailsTitle;

	@ViewInject(R.id.tvLibraryDetailsDate)
	private TextView tvLibraryDetailsDate;

	// 点赞数
	@ViewInject(R.id.tvLibraryLikeNum)
	private TextView tvLibraryLikeNum;

	// 描述
	@ViewInject(R.id.tvLibraryDetailsDescribe)
	private TextView tvLibraryDetailsDescribe;

	@ViewInject(R.id.lvLibraryDetailsList)
	private ListView lvLibraryDetailsList;

	@ViewInject(R.id.llLibraryDetailsImg)
	private LinearLayout llLibraryDetailsImg;

	@ViewInject(R.id.evLibraryDetailsSendEvaluate)
	private EditText evLibraryDetailsSendEvaluate;

	@ViewInject(R.id.rlLibraryDetailsSendEvaluate)
	private RelativeLayout rlLibraryDetailsSendEvaluate;

	@ViewInject(R.id.svImgAndText)
	private ScrollView svImgAndText;

	/**
	 * Loads each image URL into the views added in init, replacing their placeholder drawable.
	 */
	private BitmapUtils bitmapUtils;

	// 屏幕高度
	private int screenHeight = 0;

	// 判断软键盘弹起的高度阈值
	private int keyHeight = 0;

	private CommonLoading commonLoading;

	// 前缀
	private String prefix;
	// 新闻实体类
	private JSONObject noticeJson;
	// 资讯ID
	private String nid;
	// 限制频繁提交
	private boolean isSubmit;

	/**
	 * Stays null until handler code 2, or code 1 if a comment is posted first, builds it.
	 */
	private LibraryDetailsAdapter libraryDetailsAdapter;

	/**
	 * Supplies the user id sent with every request and used by isClickLike.
	 */
	private UserInfoApplication application;

	// 用户点赞是否请求数据结束
	private boolean isClickLike;

	// 点赞
	private JSONArray noticeLikes;

	/**
	 * Count shown in tvLibraryLikeNum; it starts from the notice's likeNum and is moved by handler
	 * codes 3 and 4.
	 */
	private int likeNum;

	/**
	 * Set only when the comment-like query returns errcode 1; otherwise it stays null and is
	 * handed to the adapter as null.
	 */
	private JSONArray noticeEvaluateLikes;
	
	private JSONArray noticeEvaluates = new JSONArray();// 资讯未带评论时为空
	
	/**
	 * 异步加载后更新UI
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissLoading();
			// Codes posted by the worker threads: 1 after a comment is sent, 2 once comment likes
			// are loaded or have failed to load, 3 after a like is added, 4 after a like is removed.
			// Every code dismisses the loading dialog first. 5 gives a comment that was not sent
			// back.
			switch (msg.what) {
			case 1:
				// This code clears isSubmit after a successful send, and code 5 after a failed
				// one.
				isSubmit = false;
				// The height is set before the adapter gets the new list so the list is sized for
				// the new comment count.
				updateListViewHeight();
				// code 2 has not come yet, so no list was made: this reply makes it, as code 2 does
				if (libraryDetailsAdapter == null) {
					libraryDetailsAdapter = new LibraryDetailsAdapter(LibraryDetailsActivity.this, noticeEvaluates,
							noticeEvaluateLikes, nid);
					lvLibraryDetailsList.setAdapter(libraryDetailsAdapter);
				}
				libraryDetailsAdapter.setNoticeEvaluates(noticeEvaluates);
				break;
			case 2:
				// Code 1 needs no such call because submitEvaluate already reordered the list on
				// its worker thread.
				noticeEvaluates = mostLikedFirst(noticeEvaluates);
				updateListViewHeight();

				// The adapter is created here, or by code 1 if this code never arrives.
				libraryDetailsAdapter = new LibraryDetailsAdapter(LibraryDetailsActivity.this, noticeEvaluates,
						noticeEvaluateLikes, nid);
				lvLibraryDetailsList.setAdapter(libraryDetailsAdapter);

				break;
			case 3:
				likeNum = likeNum + 1;
				tvLibraryLikeNum.setText(likeNum + "");
				break;
			case 4:
				// The guard keeps the shown count from going below zero.
				if (likeNum > 0) {
					likeNum = likeNum - 1;
					tvLibraryLikeNum.setText(likeNum + "");
				}
				break;
			case 5:
				// the comment was not sent: it goes back into the box, and another send is taken
				isSubmit = false;
				evLibraryDetailsSendEvaluate.setText((String) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, and the injection must come before
		// init, which uses the injected views.
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_tv_library_details);
		ViewUtils.inject(this);
		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		init();
	}

	/**
	 * 初始化
	 */
	public void init() {
		application = (UserInfoApplication) getApplicationContext();
		prefix = getString(R.string.prefix);
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// For example, a 1920 px screen gives 640, so only a shrink of the root layout by more
		// than 640 px counts as the keyboard opening.
		keyHeight = screenHeight / 3;
		Bundle bundle = getIntent().getExtras();
		try {
			String strNotice = bundle.getString("notice");
			String strNoticeLikes = bundle.getString("noticeLikes");
			// Without this extra the like list is fetched in the background; until it arrives,
			// noticeLikes is null and the like button does nothing.
			if (strNoticeLikes == null) {
				findNoticeLikeAll();
			} else {
				noticeLikes = new JSONArray(strNoticeLikes);
			}
			noticeJson = new JSONObject(strNotice);
			nid = noticeJson.getString("id");
			// likeNum is read as a string and parsed, so a non-numeric value throws into the catch
			// below.
			likeNum = Integer.parseInt(noticeJson.getString("likeNum"));
			// 点赞数
			tvLibraryLikeNum.setText(noticeJson.getString("likeNum"));
			// 标题
			tvLibraryDetailsTitle.setText(noticeJson.getString("title"));
			// 时间
			tvLibraryDetailsDate.setText(noticeJson.getString("noticeDate"));
			// 描述
			tvLibraryDetailsDescribe.setText(noticeJson.getString("notice"));

			// If the key is absent, getJSONArray throws: noticeEvaluates keeps its empty default
			// and no images are added.
			noticeEvaluates = noticeJson.getJSONArray("noticeEvaluates");

			// 图片集合
			JSONArray jsonAry = noticeJson.getJSONArray("noticeImgs");
			if (jsonAry != null && jsonAry.length() > 0) {
				for (int i = 0; i < jsonAry.length(); i++) {
					JSONObject jsonObj = jsonAry.getJSONObject(i);
					ImageView imgView = new ImageView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// Margins are raw pixels, not dp.
					params.bottomMargin = 4;
					params.topMargin = 4;
					params.leftMargin = 4;
					params.rightMargin = 4;
					// 设置scaleType="fitStart" 针对宽度
					imgView.setScaleType(ImageView.ScaleType.FIT_START);
					// 开启 android:adjustViewBounds = "true",来调整ImageView的Bounds属性
					imgView.setAdjustViewBounds(true);
					// 显示图片
					imgView.setImageResource(R.drawable.pic);
					// The pic placeholder shows until bitmapUtils has loaded this URL into the
					// view.
					bitmapUtils.display(imgView, jsonObj.getString("imgurl"));
					llLibraryDetailsImg.addView(imgView, params);
				}
			}

		} catch (Exception e) {
			// A parse failure leaves the later views unset, but the touch listener and the
			// comment-like fetch below still run.
			e.printStackTrace();
		}
		// 处理滑动冲突
		lvLibraryDetailsList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On a press the enclosing ScrollView is told not to intercept, so the nested list
				// scrolls itself; on release the ScrollView may scroll again. Returning false lets
				// the list handle the event as usual.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					svImgAndText.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					svImgAndText.requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});
		// Ends in handler code 2, whether it succeeds or fails, which lays out and fills the
		// comment list.
		findNoticeEvaluateLikes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		rlLibraryDetailsRootView.addOnLayoutChangeListener(this);
		Utils.closeSoftInput(this);
	}

	/**
	 * 监听软键盘弹起 界面变化
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
			int oldBottom) {
		// Zero bottoms are skipped. Example: oldBottom 1920 and bottom 1100 give 820, above the
		// 640 threshold, so the send bar is laid out again at its current bounds.
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
			// 输入法打开
			int l = rlLibraryDetailsSendEvaluate.getLeft();
			int b = rlLibraryDetailsSendEvaluate.getBottom();
			int r = rlLibraryDetailsSendEvaluate.getRight();
			int t = rlLibraryDetailsSendEvaluate.getTop();
			rlLibraryDetailsSendEvaluate.layout(l, t, r, b);
		}
	}

	/**
	 * 
	 * 事件监听 1. 返回资讯列表 2.分享 3.点赞 4.提交评论
	 */
	@OnClick({ R.id.ivLibraryDetailsBack, R.id.ivLibraryDetailsShare, R.id.btnLibraryDetailsLike,
			R.id.btnLibraryDetailsSendEvaluate })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ivLibraryDetailsBack:
			finish();
			break;
		case R.id.ivLibraryDetailsShare:
			Dialog shareDialog = new ContactUsDialog(this);
			Window window = shareDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			shareDialog.show();
			// The decor view's padding is cleared after show so the dialog content reaches the
			// window edges.
			window.getDecorView().setPadding(0, 0, 0, 0);
			break;
		case R.id.btnLibraryDetailsLike:
			try {
				// isClickLike finds the user's like record for this notice: with none a like is
				// added, otherwise that record's id is sent to delete it.
				if (noticeLikes != null) {
					JSONObject likeJson = isClickLike(noticeJson.getInt("id"));
					if (likeJson == null) {
						clickLike(noticeJson.getString("id"));
					} else {
						delLike(noticeJson.getString("id"), likeJson.getString("id"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.btnLibraryDetailsSendEvaluate:
			// The field is cleared before sending; a failed send puts the text back (code 5).
			String content = evLibraryDetailsSendEvaluate.getText().toString();
			evLibraryDetailsSendEvaluate.setText("");
			submitEvaluate(content);
			// The keyboard is closed whether or not the send was taken.
			Utils.closeSoftInput(this);
			break;
		}
	}

	/**
	 * 关闭加载框
	 */
	public void dismissLoading() {
		// The dialog is made lazily, so it may not exist yet.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
	}

	/**
	 * 查询评论点赞
	 */
	private void findNoticeEvaluateLikes() {
		// One CommonLoading is made on first use and then reused by submitEvaluate.
		if (commonLoading == null) {
			commonLoading = new CommonLoading();
		}
		commonLoading.createLoading(this, "加载详细信息...");
		new Thread() {
			public void run() {
				// GET with the user id and notice id; the result is the user's likes on this
				// notice's comments.
				String url = prefix + "noticeEvaluateLike/findNoticeEvaluateLike?uid=" + application.getsUserId()
						+ "&nid=" + nid;
				String result = CommanHttpPostOrGet.doGet(url);
				System.out.println(result);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					// errcode 1 means success. Any other result still lists the comments (code 2),
					// with no likes known.
					if (jsonObj.getInt("errcode") == 1) {
						noticeEvaluateLikes = jsonObj.getJSONArray("noticeEvaluateLikes");
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/**
	 * 提交评论
	 */
	private void submitEvaluate(final String content) {
		// While a post is in flight, further sends are ignored; handler code 1 or 5 clears the
		// flag.
		if (!isSubmit) {
			isSubmit = true;
			if (commonLoading == null) {
				commonLoading = new CommonLoading();
			}
			commonLoading.createLoading(this, "正在提交评论...");
			new Thread() {
				public void run() {
					String url = prefix + "noticeEvaluate/addNoticeEvaluate";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("user.id", application.getsUserId()));
					params.add(new BasicNameValuePair("nid", nid));
					params.add(new BasicNameValuePair("content", content));

					// POST with fields user.id, nid and content.
					String result = CommanHttpPostOrGet.doPost(url, params);
					System.out.println(result);
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						if (jsonObj.getInt("errcode") == 1) {
							// The server's full comment list replaces the local one and is
							// reordered here, so code 1 only has to show it.
							noticeEvaluates = jsonObj.getJSONArray("noticeEvaluates");
							noticeEvaluates = mostLikedFirst(noticeEvaluates);
							Message msg = Message.obtain();
							msg.what = 1;
							handler.sendMessage(msg);
						} else {
							handler.obtainMessage(5, content).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.obtainMessage(5, content).sendToTarget();
					}
				}
			}.start();
		}
	}

	/**
	 * 点赞
	 * 
	 * @param nid
	 */
	public void clickLike(final String nid) {
		// One flag guards both clickLike and delLike, so only one like request runs at a time; it
		// is cleared as soon as the response string arrives, before parsing.
		if (!isClickLike) {
			isClickLike = true;
			new Thread() {
				public void run() {
					String url = prefix + "noticeLike/addNoticeLike";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("nid", nid));
					params.add(new BasicNameValuePair("uid", application.getsUserId()));
					String result = CommanHttpPostOrGet.doPost(url, params);
					isClickLike = false;
					System.out.println(result);
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						if (jsonObj.getInt("errcode") == 1) {
							// The server's like list replaces the local one, so the next tap finds
							// the new record and deletes it instead.
							noticeLikes = jsonObj.getJSONArray("noticeLikes");
							Message msg = Message.obtain();
							msg.what = 3;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * 获取用户的所有点赞
	 */
	public void findNoticeLikeAll() {
		new Thread() {
			public void run() {
				// Runs without a loading dialog or handler message; noticeLikes is set only on
				// errcode 1.
				String url = prefix + "noticeLike/findNoticeLikeAll?uid=" + application.getsUserId();
				String result = CommanHttpPostOrGet.doGet(url);
				System.out.println(result);
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					if (jsonObj.getInt("errcode") == 1) {
						noticeLikes = jsonObj.getJSONArray("noticeLikes");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 删除点赞
	 * 
	 * @param nid
	 * @param id
	 */
	public void delLike(final String nid, final String id) {
		if (!isClickLike) {
			isClickLike = true;
			new Thread() {
				public void run() {
					String url = prefix + "noticeLike/delNoticeLike";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// id is the like record's own id taken from isClickLike, sent with the notice
					// and user ids.
					params.add(new BasicNameValuePair("id", id));
					params.add(new BasicNameValuePair("nid", nid));
					params.add(new BasicNameValuePair("uid", application.getsUserId()));
					String result = CommanHttpPostOrGet.doPost(url, params);
					isClickLike = false;
					System.out.println(result);
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(result);
						if (jsonObj.getInt("errcode") == 1) {
							noticeLikes = jsonObj.getJSONArray("noticeLikes");
							Message msg = Message.obtain();
							msg.what = 4;
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * 更新listview 高度
	 */
	private void updateListViewHeight() {
		// Each comment gets 90 dp for at most four rows, plus 10 dp for one comment or 20 dp for
		// more. Example: 3 comments give 270 + 20 = 290 dp, and 6 give 360 + 20 = 380 dp,
		// converted to px. A null or empty list leaves the height unchanged.
		if (noticeEvaluates != null && noticeEvaluates.length() > 0) {
			int count = 0;
			int size = noticeEvaluates.length();
			if (size > 4) {
				count = CommonDpToPxOrPxToDp.dip2px(this, 90) * 4;
			} else {
				count = CommonDpToPxOrPxToDp.dip2px(this, 90) * size;
			}
			// 如果只有一条评论那么就加上一条空白
			if (size == 1) {
				count = count + CommonDpToPxOrPxToDp.dip2px(this, 10);
			} else if (size > 1) {
				count = count + CommonDpToPxOrPxToDp.dip2px(this, 20);
			}
			ViewGroup.LayoutParams params = lvLibraryDetailsList.getLayoutParams();
			params.height = count;
			lvLibraryDetailsList.setLayoutParams(params);
		}
	}

	/**
	 * 获取赞最多的评论
	 * 
	 * @param noticeEvaluates
	 * @return 赞最多的评论排在首位的评论列表
	 */
	public JSONArray mostLikedFirst(JSONArray noticeEvaluates) {
		// The first comment with the strictly highest likeNum wins, so ties keep the earlier one.
		// If it is not already first, a new array puts it first and the rest in their order:
		// likeNum [2, 5, 5, 1] gives [5, 2, 5, 1], using the comment at index 1. An empty array, a
		// winner at index 0 or a JSONException returns the input as it was.
		int index = -1;
		JSONObject hotNoticeEvaluate = null;
		try {
			for (int i = 0; i < noticeEvaluates.length(); i++) {
				JSONObject noticeEvaluate = noticeEvaluates.getJSONObject(i);
				if (index > -1) {
					if (hotNoticeEvaluate != null
							&& noticeEvaluate.getInt("likeNum") > hotNoticeEvaluate.getInt("likeNum")) {
						hotNoticeEvaluate = noticeEvaluate;
						index = i;
					}
				} else {
					hotNoticeEvaluate = noticeEvaluate;
					index = i;
				}
			}
			if (index > 0) {
				JSONArray newJsonAry = new JSONArray();
				newJsonAry.put(hotNoticeEvaluate);
				for (int i = 0; i < noticeEvaluates.length(); i++) {
					if (index != i) {
						JSONObject noticeEvaluate = noticeEvaluates.getJSONObject(i);
						newJsonAry.put(noticeEvaluate);
					}
				}
				noticeEvaluates = newJsonAry;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return noticeEvaluates;
	}

	/**
	 * 判断用户是否点赞
	 * 
	 * @param nid
	 * @return 用户的点赞记录，未点赞时为null
	 */
	public JSONObject isClickLike(int nid) {
		// Returns the first record whose nid and uid both match; entries that fail to parse are
		// skipped.
		int uid = Integer.parseInt(application.getsUserId());
		if (noticeLikes != null) {
			for (int i = 0; i < noticeLikes.length(); i++) {
				try {
					JSONObject noticeEvaluateLike = noticeLikes.getJSONObject(i);
					if (noticeEvaluateLike.getInt("nid") == nid && noticeEvaluateLike.getInt("uid") == uid) {
						return noticeEvaluateLike;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any loading dialog still showing as the activity ends.
		dismissLoading();
	}
}
