/*
 * Shows the user's teachers as a list with swipe-to-delete rows, and lets the user cancel a
 * pending answer request. onCreateView binds the views, reads ids from the application object and
 * wires up the list, the swipe menu and the scroll listener. If a network is available, it then
 * starts getMyTeacherList, which fetches the data on a background thread and posts the reply to
 * myTeacherHandler. The handler parses the JSON into lists, orders the teachers by online status,
 * refreshes the adapter and restores the saved scroll position. The adapter, the handler and the
 * delete listener all share lists.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.adapter.FriendListAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.swipemenulistview.SwipeMenu;
import com.veldelor.swipemenulistview.SwipeMenuCreator;
import com.veldelor.swipemenulistview.SwipeMenuItem;
import com.veldelor.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面我的老师选项卡视图
 */
public class MyTeacherFragment extends Fragment {

	/**
	 * 标题文字
	 */
	@ViewInject(R.id.my_teacher_title_tv)
	private TextView tvTitle;

	/**
	 * 服务器地址前缀
	 */
	private String prefix;

	//当前页码
	private int page = 1;
	//侧滑列表加载
	private SwipeMenuListView mListView;

	private long beginLoadTime;
	/**
	 * Backing list of FriendListAdapter; the handler refills it in place and the delete listener
	 * removes from it, so this same instance must be kept.
	 */
	private List<OneToOne> lists = new ArrayList<OneToOne>();
	private CommonLoading commonLoading;
	/**
	 * Guards against starting a load while one is pending: it is cleared before a request and set
	 * again when the handler receives any reply.
	 */
	private boolean isGetMyTeacherList;
	private FriendListAdapter friendListAdapter;
	private String courseId;
	private String phasesId;
	private Activity activity;
	private UserInfoApplication application;
	private String subjectPrice;
	private JudgeNetworkIsAvailable available;
	private JSONArray array;
	/**
	 * The scroll listener records the position only while this is true; the handler sets it again
	 * after each reply.
	 */
	private boolean isRefreshing = true;
	/**
	 * First visible row and its top offset in pixels. The scroll listener saves them and the
	 * handler passes them to setSelectionFromTop after a reload, so the list stays where it was.
	 */
	private int scrollPos;
	private int scrollTop;

	private boolean isAnswer = false;
	
	/**
	 * 消息类型：-1->无法连接服务器 1->加载好友列表
	 */
	@SuppressLint("HandlerLeak")
	private Handler myTeacherHandler = new Handler(){
		// Runs on the Looper of the thread that constructs this fragment. The loading dialog is
		// closed and the load guard is reset for every message, even when activity is null and
		// nothing else happens.
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			isGetMyTeacherList = true;
			Bundle dataBundle = msg.getData();
			if(activity != null){
				switch (msg.what) {
				case -1:
					Toast.makeText(activity, "无法连接服务器", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					if(dataBundle != null){
						try {
							String result = dataBundle.getString("result");
							JSONArray json = new JSONArray(result);
							lists.clear();
							// An empty array means no data came back: page goes back by one and a
							// toast says there is no more data.
							if(json.length() == 0){
								page--;
								isRefreshing = true;
								Toast.makeText(activity, "已经没有数据了", Toast.LENGTH_SHORT).show();
							}else{
								List<OneToOne> friendLists = new ArrayList<OneToOne>();
								for (int i = 0; i < json.length(); i++) {
									JSONObject jsonObjs = json.getJSONObject(i);
									// Each entry holds the friend record id under id and the
									// teacher under user. The teacher's nested curriculumPhase and
									// curriculum objects supply the price, title, subject id and
									// course id. A missing key throws JSONException, which
									// abandons the whole parse before anything is added to lists.
									JSONObject userTeacher = jsonObjs.getJSONObject("user");
									OneToOne tBean = new OneToOne();
									tBean.setFriendId(jsonObjs.getString("id"));
									JSONObject curriculumPhase = userTeacher.getJSONObject("curriculumPhase");
									tBean.setPrice(curriculumPhase.getString("price"));
									tBean.setTitle(curriculumPhase.getString("name"));
									tBean.setSubjectId(curriculumPhase.getString("id"));
									tBean.setCourseId(userTeacher.getJSONObject("curriculum").getString("id"));
									tBean.setHeadImg(prefix+userTeacher.getString("headUrl"));
									tBean.setUserId(userTeacher.getString("id"));
									String uname = userTeacher.getString("uname");
									// Keeps only the text before the first backslash, so a name
									// such as "ab\cd" becomes "ab".
									if(uname.contains("\\")){
										int firstBackslash = uname.indexOf("\\");
										uname = uname.substring(0,firstBackslash);
									}
									tBean.setUname(uname);
									tBean.setBrief(userTeacher.getString("brief"));
									tBean.setScore(userTeacher.getString("combinedScore"));
									tBean.setAnswerLongTime(userTeacher.getString("totalDuration"));
									tBean.setFriendTotal(userTeacher.getString("friendTotal"));
									tBean.setOnLineStatus(userTeacher.getString("onLineStatus"));
									friendLists.add(tBean);
								}

								//老师先按照在线条件来排序
								for(int j=0;j<friendLists.size();j++){
									OneToOne teacher = friendLists.get(j);
									if("1".equals(teacher.getOnLineStatus())){
										lists.add(teacher);
									}
								}
								for(int j=0;j<friendLists.size();j++){
									OneToOne teacher = friendLists.get(j);
									if("2".equals(teacher.getOnLineStatus())){
										lists.add(teacher);
									}
								}
								for(int j=0;j<friendLists.size();j++){
									OneToOne teacher = friendLists.get(j);
									if("0".equals(teacher.getOnLineStatus())){
										lists.add(teacher);
									}
								}
								friendListAdapter.notifyDataSetChanged();
							}
							// Restores the row and offset saved by the scroll listener; this also
							// runs on the empty-array path.
							mListView.setSelectionFromTop(scrollPos, scrollTop);
							isRefreshing = true;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;

				default:
					break;
				}
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_teacher_fragment, null);
		ViewUtils.inject(this, view);
		// prefix is the server base address from resources; request URLs and head image URLs are
		// built by appending paths to it.
		prefix = getString(R.string.prefix);
		activity = getActivity();
		// The cast requires the app's Application class to be UserInfoApplication, which supplies
		// the user and course ids used here.
		application = (UserInfoApplication) activity.getApplicationContext();
		isGetMyTeacherList = true;
		courseId = application.getUserCourseId();
		phasesId = application.getUserPhaseId();
		
		mListView = view.findViewById(android.R.id.list);
		// The adapter receives lists itself, so it shows later in-place edits once it is notified.
		mListView.setAdapter(friendListAdapter = new FriendListAdapter(activity, lists));
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		
		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Skips building the red delete item while activity is null; dp2px(90) converts
				// the item's width to pixels for the current screen density.
				if(activity != null){
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							activity.getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
							63, 37)));
					// set item width
					deleteItem.setWidth(dp2px(90));
					// set a icon
					deleteItem.setIcon(R.drawable.ic_delete);
					// add to menu
					menu.addMenuItem(deleteItem);
				}

			}
		};
		// set creator
		mListView.setMenuCreator(creator);

		// step 2. listener item click event
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

				// Index 0 is the delete item, the only item the creator adds.
				switch (index) {
				case 0:
                    System.out.println(position+"--------position-----------");
					// The bean is captured before removal so the background request still has the
					// teacher's id. The row is removed and the adapter refreshed at once, without
					// waiting for or checking the server reply.
					final OneToOne tBean = lists.get(position);
					System.out.println(position+"---------TeacherId----------"+lists.get(position).getUserId());
					new Thread(){
						@Override
						public void run() {
							String url = prefix+"friend/deleteFriend?userId="+application.getsUserId()+"&friendId="+tBean.getUserId();
							CommanHttpPostOrGet.doGet(url);
						}
					}.start();
					lists.remove(position);
					friendListAdapter.notifyDataSetChanged();
					break;
				}

				return false;
			}
		});

		// other setting
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	            // When the list comes to rest, the first visible position is saved. The top offset
	            // of the first child is saved on every state change, or 0 if no rows are shown.
	            if(isRefreshing){
	            	if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		            {	
		                //此处得到的scrollPos就是滚动到的item的位置			 
		                scrollPos=mListView.getFirstVisiblePosition();			 
	
		            }
	            	View v = mListView.getChildAt(0);
		            scrollTop = (v == null) ? 0 : v.getTop();
		            if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						if(view.getLastVisiblePosition() == view.getCount()-1) { //判断是否滚到最后一行
							//滑动到最底部时
							if(lists.size() != 1) {
							} else {
							}
						} else if(view.getFirstVisiblePosition() == 0) {
							//滑动到最顶部时
						}
					}
	            }
			}
        });
		// No request is made without a network. isGetMyTeacherList is cleared before the load, so
		// this path does not start a second request while the first is pending.
		if(JudgeNetworkIsAvailable.isNetworkAvailable(activity)){		
			if(isGetMyTeacherList){
				isGetMyTeacherList = false;
				getMyTeacherList(page);
			}
		}else{
			Toast.makeText(activity, "当前没有可用网络", Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Publishes the host activity through a static field of the application class while this
		// page is shown.
		UserInfoApplication.myTeacherListview = this.activity;
	}

	/**
	 * 获取好友列表
	 * @param page
	 */
	private void getMyTeacherList(final int page){
		// Shows a cancelable loading dialog, then fetches on a new thread. The reply reaches the
		// UI only through myTeacherHandler: as what 1 with the body under "result", or as what -1
		// when the body is exactly "{}".
		if(activity != null){
			commonLoading.createLoading(activity, "获取数据中...");
			commonLoading.setCancelable(true);
			new Thread(){
				@Override
				public void run() {
					String url = prefix+"friend/findFriendByUserId?userId="+application.getsUserId();
					String result = CommanHttpPostOrGet.doGet(url);// 得到的结果在result里
					Message msg = new Message();
					System.out.println(result);
					if("{}".equals(result)){
						msg.what=-1;
						myTeacherHandler.sendMessage(msg);
					}else{
						msg.what=1;
						Bundle bundle = new Bundle();
						bundle.putString("result", result);
						msg.setData(bundle);
						myTeacherHandler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * 返回键调用
	 */
	public void onBackPressed(){
		// Only asks when an answer request is pending. Confirming sends command byte 32 with the
		// user id and the requested teacher id over the shared chat sender, if one exists, and
		// clears the pending flag. Unlike cancel, the send runs on the thread that handles the
		// click.
		System.out.println("********操作取消********");	
		if(activity != null){
			if(UserInfoApplication.isRequestAnswer){
				AlertDialog ad = new AlertDialog.Builder(activity)
						.setTitle("确认取消答疑吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								byte[] message= CommandHeader.GetMessageString((byte)32, application.getsUserId(), UserInfoApplication.requestAnswerTeacherId, "");
								if(UserInfoApplication.sendChat!=null){
									UserInfoApplication.sendChat.sendDataWrap(message);
								}
								UserInfoApplication.isRequestAnswer = false;
							}
						}).setNegativeButton("取消", 
								new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
			}
		}
	}

	/*
	 * 对物理按键的事件进行处理
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as not handled on key down, while every other key is claimed; the back
		// action itself runs in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	/*
	 * 对物理按键的事件进行处理
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returns true for every key, so each key release is reported as handled.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			System.out.println("********取消键********");			
			cancel();

			break;
		default:
			break;
		}

		return true;
	}
	
	private void cancel(){
		if(UserInfoApplication.isRequestAnswer){
			if(activity != null){
				AlertDialog ad = new AlertDialog.Builder(activity)
						.setTitle("确认取消答疑吗？")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The send runs off the click thread, but the pending flag is
								// cleared right away, before the message has gone out.
								new Thread(){
									@Override
									public void run() {
										byte[] message= CommandHeader.GetMessageString((byte)32, application.getsUserId(), UserInfoApplication.requestAnswerTeacherId, "");
										if(UserInfoApplication.sendChat!=null){
											UserInfoApplication.sendChat.sendDataWrap(message);
										}
									}
								}.start();
								UserInfoApplication.isRequestAnswer = false;
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
			}
		}
	}

	private int dp2px(int dp) {
		// applyDimension multiplies dp by the display density, and the cast drops the fraction: 90
		// dp at density 1.5 gives 135 px, and at 2.75 gives 247.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		// commonLoading is null if onCreateView never ran. Otherwise this closes any dialog still
		// open from a load, and the shared list is emptied before the fragment goes away.
		if(commonLoading != null){
			commonLoading.dismiss();
		}
		lists.clear();
		super.onDestroy();
	}

}
