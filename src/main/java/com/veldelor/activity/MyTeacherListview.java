/*
 * Shows the signed-in user's friend list from the server in a swipe-to-delete list, and handles
 * cancelling a pending answer request. onCreate wires the shared `lists` into the adapter,
 * installs the swipe menu and scroll listener, then starts getMyTeacherList if a network is
 * available. That method fetches on a worker thread and posts a Message to myTeacherHandler, which
 * rebuilds `lists` on the main thread and restores the saved scroll position. The back key and
 * onBackPressed both check the static UserInfoApplication.isRequestAnswer flag and, after
 * confirmation, send a 0x20 command through UserInfoApplication.sendChat and clear that flag.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.FriendListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.swipemenulistview.SwipeMenu;
import com.veldelor.swipemenulistview.SwipeMenuCreator;
import com.veldelor.swipemenulistview.SwipeMenuItem;
import com.veldelor.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeacherListview extends Activity implements View.OnClickListener {
	private UserInfoApplication application;
	@ViewInject(R.id.my_teacher_back_btn)
	private ImageView my_teacher_back_btn;
	private JSONArray array;
	private SwipeMenuListView mListView;
	private CommonLoading commonLoading;
	private FriendListAdapter friendListAdapter;
	/**
	 * Guards against overlapping fetches: cleared just before a request starts in onCreate and set
	 * back to true as the first step of every handler message.
	 */
	private boolean isGetMyTeacherList;
	/**
	 * Decremented by the handler when the server returns an empty array.
	 */
	private int page = 1;
	private String prefix;
	private List<OneToOne> lists = new ArrayList<OneToOne>();
	/**
	 * scrollPos and scrollTop are captured by the scroll listener and passed to
	 * setSelectionFromTop after each reload.
	 */
	private int scrollPos;// 滑动的位置
	private int scrollTop;// 偏移量
	/**
	 * The scroll listener records positions only while this is true; the handler sets it to true
	 * after each data message.
	 */
	private boolean isRefreshing = true;
	private JudgeNetworkIsAvailable available;
	@ViewInject(R.id.my_teacher_title_tv)
	private TextView tvTitle;
	private String phasesId, courseId, subjectPrice;
	private boolean isAnswer = false;
	private long beginLoadTime;

	@SuppressLint("HandlerLeak")
	private Handler myTeacherHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Done before the switch, so the loading dialog closes and fetching is re-enabled for
			// every message type.
			commonLoading.dismiss();
			isGetMyTeacherList = true;
			Bundle data = msg.getData();
			switch (msg.what) {
			case 1:// 数据处理
				if (data != null) {
					try {
						String result = data.getString("result");
						JSONArray json = new JSONArray(result);
						// `lists` is the adapter's own list, so it is cleared and refilled in
						// place instead of being replaced. A JSONException after this point skips
						// notifyDataSetChanged.
						lists.clear();
						if (json.length() != 0) {
							List<OneToOne> friendLists = new ArrayList<OneToOne>();
							for (int i = 0; i < json.length(); i++) {
								JSONObject jsonObjs = json.getJSONObject(i);
								// Entries whose "user" is null are skipped. Any other missing key
								// makes getJSONObject or getString throw, which aborts the whole
								// parse.
								if (!jsonObjs.isNull("user")) {
									JSONObject userTeacher = jsonObjs
											.getJSONObject("user");
									OneToOne oneToOne = new OneToOne();
									oneToOne.setFriendId(jsonObjs
											.getString("id"));
									JSONObject curriculumPhase = userTeacher
											.getJSONObject("curriculumPhase");
									oneToOne.setPrice(curriculumPhase
											.getString("price"));
									oneToOne.setTitle(curriculumPhase
											.getString("name"));
									/* 获取科目id */
									oneToOne.setSubjectId(curriculumPhase
											.getString("id"));
									/* 获取课程id */
									oneToOne.setCourseId(userTeacher
											.getJSONObject("curriculum")
											.getString("id"));
									/* 获取课程名称 */
									oneToOne.setPhaseName(userTeacher
											.getJSONObject("curriculum")
											.getString("name"));
									oneToOne.setSubjectName(userTeacher
											.getJSONObject("curriculumPhase")
											.getString("name"));
									/* 设置用户头像 */
									oneToOne.setHeadImg(prefix
											+ userTeacher.getString("headUrl"));
									// 用户id
									oneToOne.setUserId(userTeacher
											.getString("id"));
									// 用户昵称
									String uname = userTeacher.getString("uname");
									// The nickname is cut at its first backslash, so "Tom\2"
									// becomes "Tom". A name without a backslash is kept as is.
									if (uname.contains("\\")) {
										int firstBackslash = uname.indexOf("\\");
										uname = uname.substring(0, firstBackslash);
									}
									oneToOne.setUname(uname);
									// 个人简介
									oneToOne.setBrief(userTeacher
											.getString("brief"));
									// 综合评分
									oneToOne.setScore(userTeacher
											.getString("combinedScore"));
									oneToOne.setAnswerLongTime(userTeacher
											.getString("totalDuration"));
									oneToOne.setFriendTotal(userTeacher.getString("friendTotal"));
									oneToOne.setOnLineStatus(userTeacher
											.getString("onLineStatus"));
									friendLists.add(oneToOne);
								}
							}
							// Three passes order the rows by status "1", then "2", then "0", each
							// keeping server order. Statuses [0,1,2,1] give rows 2, 4, 3, 1. Any
							// other status value is left out of `lists`.
							for (int j = 0; j < friendLists.size(); j++) {
								OneToOne oneToOne = friendLists.get(j);
								if ("1".equals(oneToOne.getOnLineStatus())) {
									lists.add(oneToOne);
								}
							}
							for (int j = 0; j < friendLists.size(); j++) {
								OneToOne oneToOne = friendLists.get(j);
								if("2".equals(oneToOne.getOnLineStatus())){
									lists.add(oneToOne);
								}
							}
							for (int j = 0; j < friendLists.size(); j++) {
								OneToOne oneToOne = friendLists.get(j);
								if("0".equals(oneToOne.getOnLineStatus())){
									lists.add(oneToOne);
								}
								
							}
							
							friendListAdapter.notifyDataSetChanged();
						} else {
							// An empty array means nothing came back, so the page counter is
							// stepped back and a toast is shown.
							page--;
							isRefreshing = true;
							Toast.makeText(MyTeacherListview.this, "已经没有数据了", Toast.LENGTH_SHORT)
									.show();
						}
						// Runs for both empty and non-empty results, so the list returns to where
						// the user last stopped scrolling.
						mListView.setSelectionFromTop(scrollPos, scrollTop);
						isRefreshing = true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case -1:
				Toast.makeText(MyTeacherListview.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_teacher_listview);
		ViewUtils.inject(this);
		prefix = getString(R.string.prefix);
		// The activity is registered with the screen manager and also stored in a static field on
		// the application class, which onResume sets again.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		UserInfoApplication.myTeacherListview = this;
		application = (UserInfoApplication) this.getApplicationContext();
		isGetMyTeacherList = true;
		// 设置课程id
		courseId = application.getUserCourseId();
		// 设置科目id
		phasesId = application.getUserPhaseId();
		// The adapter keeps a reference to `lists`, so every later change to `lists` must be
		// followed by notifyDataSetChanged.
		friendListAdapter = new FriendListAdapter(this, lists);
		mListView = findViewById(android.R.id.list);
		mListView.setAdapter(friendListAdapter);
		// 判断网络是否可用
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			// Each row's swipe menu gets one red delete item, 90dp wide, so index 0 in the click
			// listener is always delete.
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);

		// step 2. listener item click event
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				case 0:
					System.out.println(position + "--------position-----------");
					// The bean is captured as a final before the row is removed, so the background
					// request uses the right user id even after the list shifts.
					final OneToOne tBean = lists.get(position);
					System.out.println(position
							+ "---------TeacherId----------"
							+ lists.get(position).getUserId());
					// The delete request runs as fire-and-forget and its result is ignored. The
					// row is removed locally right away, whatever the server answers.
					new Thread() {
						@Override
						public void run() {
							String url = prefix
									+ "friend/deleteFriend?userId="
									+ application.getsUserId() + "&friendId="
									+ tBean.getUserId();
							CommanHttpPostOrGet.doGet(url);
						};
					}.start();
					lists.remove(position);
					friendListAdapter.notifyDataSetChanged();
					break;
				}
				return false;
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// scrollPos is updated only when scrolling comes to rest. scrollTop is the first
				// visible child's top offset, taken on every state change, or 0 when no child is
				// laid out.
				if (isRefreshing) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// 获取当前滚动到的位置
						scrollPos = mListView.getFirstVisiblePosition();
					}

					View v = mListView.getChildAt(0);
					// 获取偏移量
					scrollTop = (v == null) ? 0 : v.getTop();

					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// 判断是否滚动到底部
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							lists.size();
						} else {
							view.getFirstVisiblePosition();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Without a network, only a toast is shown and the list stays empty until the activity is
		// created again.
		if (JudgeNetworkIsAvailable.isNetworkAvailable(MyTeacherListview.this)) {
			if (isGetMyTeacherList) {
				isGetMyTeacherList = false;
				getMyTeacherList(page);
			}
		} else {
			Toast.makeText(MyTeacherListview.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UserInfoApplication.myTeacherListview = this;
	}

	// 获取我的老师列表
	private void getMyTeacherList(final int page) {
		// The loading dialog can be cancelled by the user. The handler dismisses it again when the
		// response arrives.
		commonLoading.createLoading(this, "获取数据中...");
		commonLoading.setCancelable(true);
		// The request runs on a worker thread because Android forbids network I/O on the main
		// thread. The result reaches the UI only through myTeacherHandler.
		new Thread() {
			@Override
			public void run() {
				String url = prefix + "friend/findFriendByUserId?userId="
						+ application.getsUserId();
				String result = CommanHttpPostOrGet.doGet(url);
				Message message = new Message();
				System.out.println(result);
				// Only the exact string "{}" is treated as a connection failure. Any other text is
				// sent as what 1, and a parse error there is caught in the handler.
				if ("{}".equals(result)) {
					message.what = -1;
					myTeacherHandler.sendMessage(message);
				} else {
					message.what = 1;
					Bundle data = new Bundle();
					data.putString("result", result);
					message.setData(data);
					myTeacherHandler.sendMessage(message);
				}
			};
		}.start();
	}

	/**
	 * Does nothing unless an answer request is pending. super is not called, so this path never
	 * closes the activity.
	 */
	public void onBackPressed() {
		System.out.println("********操作取消********");
		if (UserInfoApplication.isRequestAnswer) {
			new AlertDialog.Builder(this)
					.setTitle("确认取消答疑吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 向服务器发送取消答疑请求
									final byte[] message = CommandHeader
											.GetMessageString((byte) 0x20,
													MyTeacherListview.this.application
															.getsUserId(),
													UserInfoApplication.requestAnswerTeacherId,
													"");
									if (UserInfoApplication.sendChat != null) {
										UserInfoApplication.sendChat
												.sendDataWrap(message);
									}
									UserInfoApplication.isRequestAnswer = false;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	/**
	 * A back key-down finishes the activity only when no answer request is pending, and it returns
	 * false. All other key-downs return true, which consumes them.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (UserInfoApplication.isRequestAnswer == false) {
				finish();
			}

			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent arg1) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键
			System.out.println("********取消键********");
			cancel();
		}
		return true;
	}

	// 取消答疑请求
	private void cancel() {
		// Shows the same confirmation as onBackPressed. On confirm, the flag is cleared on the
		// main thread right away, before the background send has finished.
		if (UserInfoApplication.isRequestAnswer) {
			new AlertDialog.Builder(this)
					.setTitle("确认取消答疑吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new Thread() {
										public void run() {
											// 向服务器发送取消答疑请求
											final byte[] message = CommandHeader
													.GetMessageString((byte) 0x20,
															application
																	.getsUserId(),
															UserInfoApplication.requestAnswerTeacherId,
															"");
											if (UserInfoApplication.sendChat != null) {
												UserInfoApplication.sendChat
														.sendDataWrap(message);
											}
										}
									}.start();
									UserInfoApplication.isRequestAnswer = false;
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}
	}

	/**
	 * Converts density-independent pixels to pixels with the screen's metrics, truncating the
	 * result. At density 2.0, 90 becomes 180.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	@OnClick({ R.id.my_teacher_back_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_teacher_back_btn:
			finish();
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Any loading dialog still showing is dismissed before the activity is torn down, and the
		// shared row list is emptied.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}

		lists.clear();
		super.onDestroy();
	}
}
