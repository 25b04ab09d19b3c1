/*
 * Hosts the main screen after login. It has a left drawer of account entries and three top tabs
 * that show TvFragment, AnswerFragment and WorldFragment in fl_index; tabs are hidden and shown
 * rather than rebuilt. On creation it reads the UserInfoBean from the intent, registers a
 * CREATE_CONNECT receiver and starts ConnectService, and each such broadcast restarts the service
 * two seconds later. Every resume copies the name and province from UserInfoApplication into the
 * bean and posts message 1 to a main-thread handler. That handler fills the drawer header and may
 * warn that a monthly package ends within three days. Leaving takes two back presses within two
 * seconds, and destruction reports the user offline and stops the service.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.UserInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.DateUtils;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.fragment.AnswerFragment;
import com.veldelor.fragment.TvFragment;
import com.veldelor.fragment.WorldFragment;
import com.veldelor.service.ConnectService;
import com.veldelor.utils.IntentUtils;
import com.veldelor.xutils.BitmapHelp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IndexActivity extends FragmentActivity implements
		View.OnClickListener {

	private final String tag = "IndexActivity";
	
	@ViewInject(R.id.drawer_layout)
	private DrawerLayout drawerLayout;
	@ViewInject(R.id.ivIndexMore)
	private ImageView ivIndexMore;
	@ViewInject(R.id.ivIndexSerch)
	private ImageView ivIndexSerch;
	@ViewInject(R.id.ivIndexHead)
	private ImageView ivIndexHead;
	@ViewInject(R.id.ivIndexGrade)
	private TextView ivIndexGrade;
	@ViewInject(R.id.ivIndexAddress)
	private TextView ivIndexAddress;
	@ViewInject(R.id.ivIndexName)
	private TextView ivIndexName;
	// 用户id
	@ViewInject(R.id.ivIndexUid)
	private TextView ivIndexUid;

	@ViewInject(R.id.ivTvBtn)
	private ImageView ivTvBtn;
	@ViewInject(R.id.ivAnswerBtn)
	private ImageView ivAnswerBtn;
	@ViewInject(R.id.ivFriendsBtn)
	private ImageView ivFriendsBtn;
	@ViewInject(R.id.fl_index)
	private FrameLayout fl_index;

	/**
	 * Each tab fragment is created on first use by its to...Fragment method and then reused for
	 * the life of the activity.
	 */
	private TvFragment tvFragment;
	private AnswerFragment answerFragment;
	private WorldFragment worldFragment;

	@SuppressWarnings("unused")
	private String prefix;
	// 用户信息
	private UserInfoBean userInfoBean;
	private BitmapUtils bitmapUtils;

	/**
	 * The fragment now shown in fl_index, or null before the first switchContent call;
	 * switchContent reads it to choose between add, show or nothing.
	 */
	private Fragment fromFragment;

	/**
	 * Receivers match on the string value, not the constant's name, so senders must broadcast
	 * exactly this value.
	 */
	public static final String CREATE_CONNECT = "CREATEC_ONNECT";

	private UserInfoApplication application;

	private JudgeNetworkIsAvailable available;

	//退出程序上次点击时间
	private long firstTime = 0;
	
	/**
	 * Indexed by the position argument of switchContent: 0 is the TV tab, 1 answer, 2 world;
	 * stateCheck finds added fragments by these same tags.
	 */
	private String [] tags={"tags1","tags2","tags3"};
	//链接服务器断开
	public static long DISCON_CONNECT_TIME = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragments are restored: init adds the first tab afresh, so restored ones would
		// lie under it with the same tag.
		super.onCreate(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index_layout);
		ViewUtils.inject(this);
		// Static reference on the application class, cleared again in onDestroy.
		UserInfoApplication.myTeacherListview = this;
		// Registering here lets popAllActivityExceptOne2 finish this screen; onDestroy removes it
		// with popActivity.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}

	private void init() {
		bitmapUtils = BitmapHelp.getBitmapUtils(IndexActivity.this);
		bitmapUtils.configDefaultLoadingImage(R.drawable.two);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.two);
		prefix = getString(R.string.prefix);
		// The bean must be in the starting intent: the next lines and onResume dereference it
		// without a null check.
		userInfoBean = (UserInfoBean) getIntent().getSerializableExtra(
				"userInfoBean");
		application = (UserInfoApplication) getApplicationContext();
		ivIndexUid.setText("（" + userInfoBean.getUserId() + "）");
		IntentFilter controlFilter = new IntentFilter();
		controlFilter.addAction(CREATE_CONNECT);
		// The receiver is registered before the service is started, so a CREATE_CONNECT sent early
		// by the service is not missed.
		registerReceiver(controlReceiver, controlFilter);
		Intent service = new Intent(IndexActivity.this, ConnectService.class);
		startService(service);
		// fromFragment is still null here, so switchContent adds tvFragment under tag "tags1".
		toTvFragment();

	}

	@Override
	public void onResume() {
		// onResume also runs right after onCreate, so the header is filled on first start as well
		// as on every return to this screen.
		super.onResume();
		// 更新昵称
		userInfoBean.setUserName(application.getUserName());
		// 更新地址
		userInfoBean.setUserInTheProvince(application.getUserInTheProvince());
		// 显示用户信息，加载头像，提示包月
		userInfohandler.sendEmptyMessage(1);
	}

	@Override
	@OnClick({ R.id.ivIndexMore, R.id.ivIndexSerch, R.id.ivTvBtn,
			R.id.ivAnswerBtn, R.id.ivFriendsBtn, R.id.llIndexUserInfo,
			R.id.llIndexRecharge, R.id.llIndexMyTeach, R.id.llIndexCollection,
			R.id.llIndexLearningRecord, R.id.llIndexUpdatePwd,
			R.id.rlIndexSetting, R.id.rlIndexOut })
	public void onClick(View v) {
		// Clicks arrive through the xUtils @OnClick binding; tab clicks update the icons before
		// switching, and every other entry opens an activity without extras.
		switch (v.getId()) {
		// 点击弹出菜单
		case R.id.ivIndexMore:
			drawerLayout.openDrawer(Gravity.LEFT);
			break;
			// 搜索
		case R.id.ivIndexSerch:
			IntentUtils.toActivity(IndexActivity.this, SerchActivity.class,
					null, false);
			break;
		case R.id.ivTvBtn:
			selectTopTab(v.getId());
			toTvFragment();
			break;
		case R.id.ivAnswerBtn:
			selectTopTab(v.getId());
			toAnswerFragment();
			break;
		case R.id.ivFriendsBtn:
			selectTopTab(v.getId());
			toWorldFragment();
			break;
		case R.id.llIndexUserInfo:
			IntentUtils.toActivity(IndexActivity.this,
					PersonalInformationActivity.class, null, false);
			break;
		case R.id.llIndexRecharge:
			IntentUtils.toActivity(IndexActivity.this,
					OnlineRechargeActivity.class, null, false);
			break;
		case R.id.llIndexMyTeach:
			IntentUtils.toActivity(IndexActivity.this,
					MyTeacherListview.class, null, false);
			break;
		case R.id.llIndexCollection:// 收藏
			IntentUtils.toActivity(IndexActivity.this,
					CollectionActivity.class, null, false);
			break;
		case R.id.llIndexLearningRecord:
			IntentUtils.toActivity(IndexActivity.this,
					ShakeAShakeListview.class, null, false);
			break;
		case R.id.llIndexUpdatePwd:
			IntentUtils.toActivity(IndexActivity.this,
					UploadPassWordActivity.class, null, false);
			break;
		case R.id.rlIndexSetting:
			IntentUtils.toActivity(IndexActivity.this, SettingActivity.class,
					null, false);
			break;
		case R.id.rlIndexOut:
			 exit();
			break;
		default:
			break;
		}
	}

	/**
	 * Lazily builds the answer tab and switches to it at position 1, so its tag is "tags2".
	 */
	private void toAnswerFragment() {
		if (answerFragment == null) {
			answerFragment = new AnswerFragment(this);
		}
		switchContent(fromFragment, answerFragment, 1);
	}

	/**
	 * 加载电视页面
	 */
	private void toTvFragment() {
		if (tvFragment == null) {
			tvFragment = new TvFragment(this);
		}
		switchContent(fromFragment, tvFragment, 0);
	}

	private void toWorldFragment() {
		if (worldFragment == null) {
			worldFragment = new WorldFragment(this);
		}
		switchContent(fromFragment, worldFragment, 2);
	}

	/**
	 * The icon ending in _1 marks the selected tab and _0 the others; an id that is not a tab
	 * leaves all three icons as they are.
	 */
	private void selectTopTab(int id) {
		switch (id) {
		case R.id.ivTvBtn:
			ivTvBtn.setImageResource(R.drawable.icon_tv_1);
			ivAnswerBtn.setImageResource(R.drawable.icon_answer_0);
			ivFriendsBtn.setImageResource(R.drawable.icon_friends_0);
			break;
		case R.id.ivAnswerBtn:
			ivTvBtn.setImageResource(R.drawable.icon_tv_0);
			ivAnswerBtn.setImageResource(R.drawable.icon_answer_1);
			ivFriendsBtn.setImageResource(R.drawable.icon_friends_0);
			break;
		case R.id.ivFriendsBtn:
			ivTvBtn.setImageResource(R.drawable.icon_tv_0);
			ivAnswerBtn.setImageResource(R.drawable.icon_answer_0);
			ivFriendsBtn.setImageResource(R.drawable.icon_friends_1);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * replace removes every fragment in fl_index, hidden tabs included, and fromFragment is left
	 * unchanged. commitAllowingStateLoss lets the call run even after state has been saved.
	 */
	public void changeTabFragment(final Fragment fragment){
		FragmentManager fragmentManager=getSupportFragmentManager();
		FragmentTransaction ft=fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.fl_index, fragment);
		ft.commitAllowingStateLoss();
	}
	
	
	//switch fragment
	public void switchContent(Fragment from ,Fragment to, int position){
		FragmentManager fm=getSupportFragmentManager();
		
		FragmentTransaction transaction =fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		
		if(fromFragment==null){
			transaction.add(R.id.fl_index,to,tags[position]).commit();
			fromFragment=to;
		}else if(fromFragment!=to){
			// fromFragment is updated before the commit, so the next call sees the new tab even
			// while this transaction is still pending.
			fromFragment=to;
			if(!to.isAdded()){
				transaction.hide(from).add(R.id.fl_index, to,tags[position]).commit();
			}else{
				//每次切到答疑的页面，就刷新请求数据
				if(tags[1].equals(to.getTag())){
					if(answerFragment!=null){						
						answerFragment.subjectId=""; //这里要清空选中状态
						answerFragment.isclear = true;
						answerFragment.getDate(true);
					}
				}
				
				//每次切到世界的页面，就刷新请求数据
				else if(tags[2].equals(to.getTag())){
					if(worldFragment!=null){
						worldFragment.getWorldData();
					}
				}
				
				
				transaction.hide(from).show(to).commit();
			}
		}
	}
	
	
	/**
	 * The framework passes a non-null outState, so stateCheck takes its else branch here, after
	 * super has written the saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(tag, "-------------onSaveInstanceState-------------");
		super.onSaveInstanceState(outState);
		stateCheck(outState);
	}
	
	/**
	 * With a bundle, it shows the first tagged fragment equal to fromFragment and hides every
	 * other tagged fragment that exists. With null, it falls back to showing the TV tab.
	 */
	private void stateCheck(Bundle savedInstanceState) {
		Log.i(tag, "-------------stateCheck-------------");
		if(savedInstanceState==null){
			Log.i(tag, "-------------stateCheck------true-------");
			toTvFragment();
		}else{
			Log.i(tag, "-------------stateCheck------false-------");
			FragmentManager fragmentManager=getSupportFragmentManager();
			FragmentTransaction ft=fragmentManager.beginTransaction();
			
			if(fragmentManager!=null&&ft!=null){
				boolean isShow = true;  
				for(int i=0;i<tags.length;i++){
					Fragment fragment = fragmentManager.findFragmentByTag(tags[i]);
					// isShow drops to false after one show, so at most one fragment stays visible
					// even if several tags matched.
					if(isShow&&fromFragment==fragment){
						if(fragment!=null){
							isShow=false;
							ft.show(fragment);
						}
					}else{
						if(fragment!=null){	
							ft.hide(fragment);
						}
					}
				}
				// State has already been saved when this runs from onSaveInstanceState, so a plain
				// commit is not used.
				ft.commitAllowingStateLoss();
			}
		}
	}

	// 显示用户信息，并提示即将到期的包月
	@SuppressLint("HandlerLeak")
	private Handler userInfohandler = new Handler() {
		// Message 1 comes from onResume. The three package blocks share one shape: they act only
		// when the static flag is set and the end date is non-empty and not the text "null".
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				ivIndexName.setText(userInfoBean.getUserName() + "（"
						+ userInfoBean.getUserId() + "）");
				ivIndexAddress.setText(userInfoBean.getUserInTheProvince());
				bitmapUtils.display(ivIndexHead, userInfoBean.getHeadUrl());
				int days;
				String message;
				// 小学包月
				if (UserInfoApplication.isPackageMonth) {
					String packageMonthEndDate = application.getPackageMonthEndDate();
					if (packageMonthEndDate != null
							&& packageMonthEndDate.trim().length() > 0
							&& !packageMonthEndDate.equals("null")) {
						days = daysBetween(DateUtils.getStringFormatDateTime(),
								packageMonthEndDate);
						if (days <= 3) {
							// The flag is cleared before the dialog, so each package warns at most
							// once until the static flag is set again.
							UserInfoApplication.isPackageMonth = false;
							message = "距离您的小学包月结束日期还有" + days + "天.";
							if (days == 0) {
								message = "距离您的小学包月结束日期不足1天.";
							} else if (days < 0) {
								message = "您的小学包月已到期.";
							}
							// A null button listener only closes the dialog.
							AlertDialog.Builder builder = new AlertDialog.Builder(IndexActivity.this);
							builder.setMessage(message);
							builder.setTitle("小学包月提示");
							// Only one button, so the dialog never leads to any other action.
							builder.setPositiveButton("确认", null);
							builder.show();
						}
					}
				}
				// 初中包月
				if (UserInfoApplication.isJuniorPackageMonth) {
					String juniorPackageMonthEndDate = application.getJuniorPackageMonthEndDate();
					if (juniorPackageMonthEndDate != null
							&& juniorPackageMonthEndDate.trim().length() > 0
							&& !juniorPackageMonthEndDate.equals("null")) {
						days = daysBetween(DateUtils.getStringFormatDateTime(),
								juniorPackageMonthEndDate);
						if (days <= 3) {
							// Same single-warning rule as the primary-school block, on the junior
							// flag.
							UserInfoApplication.isJuniorPackageMonth = false;
							message = "距离您的初中包月结束日期还有" + days + "天.";
							if (days == 0) {
								message = "距离您的初中包月结束日期不足1天.";
							} else if (days < 0) {
								message = "您的初中包月已到期.";
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(IndexActivity.this);
							builder.setMessage(message);
							builder.setTitle("初中包月提示");
							builder.setPositiveButton("确认", null);
							builder.show();
						}
					}
				}
				// 高中包月
				if (UserInfoApplication.isSeniorPackageMonth) {
					String seniorPackageMonthEndDate = application.getSeniorPackageMonthEndDate();
					if (seniorPackageMonthEndDate != null
							&& seniorPackageMonthEndDate.trim().length() > 0
							&& !seniorPackageMonthEndDate.equals("null")) {
						days = daysBetween(DateUtils.getStringFormatDateTime(),
								seniorPackageMonthEndDate);
						if (days <= 3) {
							// Same single-warning rule again, on the senior flag.
							UserInfoApplication.isSeniorPackageMonth = false;
							message = "距离您的高中包月结束日期还有" + days + "天.";
							if (days == 0) {
								message = "距离您的高中包月结束日期不足1天.";
							} else if (days < 0) {
								message = "您的高中包月已到期.";
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(IndexActivity.this);
							builder.setMessage(message);
							builder.setTitle("高中包月提示");
							builder.setPositiveButton("确认", null);
							builder.show();
						}
					}
				}
				break;
			case -1:
				// 链接服务器失败
				Toast.makeText(IndexActivity.this, "链接服务器失败", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 创建链接广播
	 */
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The ConnectService restart comes two seconds after the broadcast. onReceive runs on
			// the main thread, so the wait runs on a worker thread.
			if (CREATE_CONNECT.equals(action)) {

				// An interrupted sleep is only logged, and the service is still started.
				new Thread() {
				public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("homeactivity", "--------------CREATEC_ONNECT-------------");
				// startService on a running service delivers a new start command rather than a
				// second instance.
				Intent service = new Intent(IndexActivity.this, ConnectService.class);
				startService(service);

				}
				}.start();
			}
		}

	};

	//比较时间
	public int daysBetween(String smdate,String bdate){    
        // Both strings are parsed as yyyy-MM-dd HH:mm:ss. The millisecond gap is then divided by a
        // day's length, which truncates toward zero. Example: an end 60 hours after the start
        // gives 2, and 10 hours after gives 0. An end at or before the start gives -1. A parse
        // failure is caught, so the initial 0 is returned.
        int between_days = 0;  
        try {
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();    
			cal.setTime(sdf.parse(smdate));    
			long time1 = cal.getTimeInMillis();                 
			cal.setTime(sdf.parse(bdate)); 
			long time2 = cal.getTimeInMillis();       
			// Here 1000*3600*24 is 86,400,000, which fits in an int before it meets the long
			// difference.
			long between_days2 = (time2 - time1)/(1000*3600*24); 
			if(time2>time1){
				 between_days = Integer.parseInt(String.valueOf(between_days2));   
			 }else{
				 between_days = -1;  
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}

        return between_days;         

	}  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The answer fragment sees the key first; when it returns true, the two-press exit is
		// skipped and the key goes straight to super.onKeyDown.
		boolean backtag = false;
		if(answerFragment!=null){
			backtag = answerFragment.onKeyDown(keyCode, event);
		}
		if(!backtag){
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
					long secondTime = System.currentTimeMillis();
					// Example: firstTime is 0, so the first press shows the toast, stores the time
					// and consumes the key. A second press within 2000 ms finishes every activity
					// except LoadingActivity and then falls through to super.
					if (secondTime - firstTime > 2000) {
						Toast.makeText(IndexActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT)
								.show();
						firstTime = secondTime;
						return true;
					} else { // 完全退出
						ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(
								LoadingActivity.class);
					}
				break;
			default:
				
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Sets the stored autoLogin value to "0" before closing every screen except LoadingActivity.
	 */
	public void exit() {
		SharedPreferencesUtil.setValue(getApplicationContext(), "autoLogin", "0");
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(
				LoadingActivity.class);
	}

	@Override
	protected void onDestroy() {
		// Runs for every destruction of this activity, whether from exit(), the double back press
		// or the system.
		super.onDestroy();
		Log.i(tag, "---------------onDestroy-----------------");
		// Pairs with registerReceiver in init.
		unregisterReceiver(controlReceiver);
		UserInfoApplication.myTeacherListview = null;
		//发送离线状态通知
		if (JudgeNetworkIsAvailable.isNetworkAvailable(this)) {
			new Thread() {
				public void run() {
					String url = getString(R.string.prefix);
					String strUrls = url+"user/updateOnLineStatus?userId="
							+ application.getsUserId()+"&onLineStatusNum=0";
					CommanHttpPostOrGet.doGet(strUrls);

				};
			}.start();
		}
		// Clears another static reference on UserInfoApplication.
		UserInfoApplication.homeActivity = null;
		// The service is reached through the static reference on UserInfoApplication; when that is
		// null, no stop is requested.
		if (UserInfoApplication.connectService != null) {
			UserInfoApplication.connectService.stopSelf();
		}
		// Removes this activity from the ScreenStopManager stack filled in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);

	}

}
