/*
 * Hosts the main screen: five bottom buttons each swap a fragment into the contactContent frame,
 * and horizontal swipes step between tabs. The page field numbers the tabs for switchPage (1 home,
 * 2 me, 3 recharge, 4 discover, 5 interact), while select holds the id of the highlighted button.
 * dispatchTouchEvent records each gesture and passes near-horizontal ones to pageTurning, which
 * moves page and calls switchPage. A CREATE_CONNECT broadcast starts ConnectService after a delay.
 * onDestroy reports the user offline, stops that service and unregisters the receiver.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.DiscoverFragment;
import com.veldelor.fragment.HomeFragment;
import com.veldelor.fragment.InteractFragment;
import com.veldelor.fragment.MeFragment;
import com.veldelor.fragment.RechargeFragment;
import com.veldelor.service.ConnectService;

/**
 * 
 * 类说明：首页
 */
@SuppressLint("NewApi")
public class HomeActivity extends FragmentActivity implements View.OnClickListener {
	@ViewInject(R.id.home_bottom_home_btn)//底部首页 按钮
	private Button homeBtn;
	@ViewInject(R.id.home_bottom_interact_btn)//底部互动 按钮
	private Button interactBtn;
	@ViewInject(R.id.home_bottom_discover_btn)//底部发现 按钮
	private Button discoverBtn;
	@ViewInject(R.id.home_bottom_recharge_btn)//底部充值 按钮
	private Button rechargeBtn;
	@ViewInject(R.id.home_bottom_me_btn)//底部我的 按钮
	private Button meBtn;
	@ViewInject(R.id.contactContent)//底部 fragment 展示区
	private FrameLayout contactContent;
	private HomeFragment homeFragment;//首页 fragment 切换区
	private DiscoverFragment discoverFragment;
	private RechargeFragment rechargeFragment;
	private MeFragment meFragment;
	private InteractFragment interac;
	/**
	 * Holds the R.id of the highlighted bottom button; each to... method compares against it so
	 * that tapping the current tab again does nothing.
	 */
	public int select ;
	private UserInfoApplication application;
	private JudgeNetworkIsAvailable available;
	/**
	 * Senders must use this exact action string for controlReceiver to react.
	 */
	public static final String CREATE_CONNECT = "CREATEC_ONNECT";
	public static long DISCON_CONNECT_TIME = 0;
	
	/**
	 * Tab number read by switchPage and changed by pageTurning; it starts at 1 to match the home
	 * tab that onCreate shows.
	 */
	private int page = 1;
	/**
	 * Time of the last back press that showed the exit toast; the starting value of 0 means the
	 * first press always falls outside the 2000 ms window.
	 */
	private long firstTime = 0; //第一次点击home

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);     
		setContentView(R.layout.home_layout);
		// Must follow setContentView and precede changeTabFragmentHome, which uses the injected
		// buttons and frame.
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		UserInfoApplication.homeActivity=this;//初始化 activity
		application=(UserInfoApplication) getApplicationContext();
		available=new JudgeNetworkIsAvailable();
		changeTabFragmentHome();//默认设置 为首页
		contactContent.setOnTouchListener(onTouch);
//		  注册广播
		IntentFilter controlFilter = new IntentFilter();   
		controlFilter.addAction(CREATE_CONNECT);   
		registerReceiver(controlReceiver, controlFilter);
	}
	/**
	 * 点击按钮 触发的方法
	 */
	@Override
	@OnClick({R.id.home_bottom_home_btn,R.id.home_bottom_interact_btn,R.id.home_bottom_recharge_btn,R.id.home_bottom_discover_btn,R.id.home_bottom_me_btn})
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.home_bottom_home_btn:
			changeTabFragmentHome();
			break;
		case R.id.home_bottom_interact_btn:
			toInterac();
			break;
		case R.id.home_bottom_recharge_btn:
			toRechargeFragment();
			break;
		case R.id.home_bottom_discover_btn:
			toDiscoverFragment();
			break;
		case R.id.home_bottom_me_btn:
			toMeFragment();
			break;
		}
	}
	/**
	 * 切换页面
	 */
	public void switchPage(){
		switch(page){
		case 1:
			changeTabFragmentHome();
			break;
		case 2:
			toMeFragment();
			break;
		case 3:
			toRechargeFragment();
			break;
		case 4:
			toDiscoverFragment();
			break;
		case 5:
			toInterac();
			break;
		}
	}
	/**
	 * 互动的页面
	 */
	public void toInterac(){
		if(select!=R.id.home_bottom_interact_btn){
			page = 5;
			select=R.id.home_bottom_interact_btn;
			resetHomeBtn();//重置 按钮
			interactBtn.setTextColor(Color.parseColor("#137DA5"));//点击后的按钮 颜色
			setDrawablesTop(interactBtn, R.drawable.home_interact_1);//更改图片
			// The interact fragment is kept and reset on return, while the me, recharge and
			// discover fragments are created anew on every switch.
			if(interac == null){
				interac = new InteractFragment(this);
			}else{
				interac.reset();
			}
			changeTabFragment(interac);
		}
	}
	/**
	 * 我的页面
	 */
	public void toMeFragment(){
		if(select!=R.id.home_bottom_me_btn){
			page = 2;
			select=R.id.home_bottom_me_btn;
			resetHomeBtn();
			meBtn.setTextColor(Color.parseColor("#137DA5"));
			setDrawablesTop(meBtn, R.drawable.home_me_1);
			meFragment = new MeFragment(this);
			changeTabFragment(meFragment);
		}
	}
	/**
	 * 充值的页面
	 */
	public void toRechargeFragment(){
		if(select!=R.id.home_bottom_recharge_btn){
			page = 3;
			select=R.id.home_bottom_recharge_btn;
			resetHomeBtn();
			rechargeBtn.setTextColor(Color.parseColor("#137DA5"));
			setDrawablesTop(rechargeBtn, R.drawable.home_recharge_1);
			rechargeFragment = new RechargeFragment();
			changeTabFragment(rechargeFragment);
		}
	}
	/**
	 * 发现的页面
	 */
	public void toDiscoverFragment(){
		if(select!=R.id.home_bottom_discover_btn){
			page = 4;
			select=R.id.home_bottom_discover_btn;
			resetHomeBtn();
			discoverBtn.setTextColor(Color.parseColor("#137DA5"));
			setDrawablesTop(discoverBtn, R.drawable.home_discover_1);
			discoverFragment = new DiscoverFragment();
			changeTabFragment(discoverFragment);
		}
	}
	/**
	 * 按钮样式恢复
	 */
	public void resetHomeBtn(){
		/**
		 * 更改 按钮字体颜色
		 */
		interactBtn.setTextColor(Color.parseColor("#999999"));
		meBtn.setTextColor(Color.parseColor("#999999"));
		homeBtn.setTextColor(Color.parseColor("#999999"));
		rechargeBtn.setTextColor(Color.parseColor("#999999"));
		discoverBtn.setTextColor(Color.parseColor("#999999"));
		/**
		 * 更改 按钮 图片
		 */
		setDrawablesTop(interactBtn, R.drawable.home_interact_0);
		setDrawablesTop(meBtn, R.drawable.home_me_0);
		setDrawablesTop(homeBtn, R.drawable.home_new_home_0);
		setDrawablesTop(rechargeBtn, R.drawable.home_recharge_0);
		setDrawablesTop(discoverBtn, R.drawable.home_discover_0);
	}
	/**
	 * 切换Fragment的方法,使用同一的方法
	 */
	public void changeTabFragment(Fragment f){
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.replace(R.id.contactContent, f);
		// Allows the commit even after the activity's state has been saved, in which case the
		// change may be lost when the state is restored.
		ft.commitAllowingStateLoss();
	}
	/**
	 * 首页Fragment显示
	 */
	public void changeTabFragmentHome(){
		// Unlike the other tabs, this has no select check, so calling it while home is shown still
		// replaces the fragment; homeFragment is reused once it has been created.
		select=R.id.home_bottom_home_btn;
		page = 1;
		resetHomeBtn();
		homeBtn.setTextColor(Color.parseColor("#137DA5"));
		setDrawablesTop(homeBtn, R.drawable.home_new_home_1);
		if(homeFragment == null){
			homeFragment = new HomeFragment(this);
		}
		changeTabFragment(homeFragment);
	}
	/**
	 * 设置TOP
	 */
	public void setDrawablesTop(Button btn,int id){
		// Places the drawable above the text at its intrinsic size and leaves the start, end and
		// bottom positions empty.
		btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getTabDrawable(id),null, null);
	}
	/**
	 * 获取 指定图片 的方法
	 */
	public Drawable getTabDrawable(int id){
		return getResources().getDrawable(id);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK://点击 返回按钮
			long secondTime=System.currentTimeMillis();
			// Example: a press at time t shows the toast; a second press before t+2000 ms calls
			// popAllActivityExceptOne2 and then falls through to the default back handling; a
			// later press restarts the window.
			if(secondTime-firstTime>2000){
				Toast.makeText(HomeActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime=secondTime;
				return true;
			}
			ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(LoadingActivity.class);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	float beginx = 0,beginy = 0,endx = 0,endy = 0;
	/**
	 * 触摸事件
	 */
	private View.OnTouchListener onTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.i("home", "---------onTouchEvent---------");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
		        //获取相对View的坐标，即以此View左上角为原点
		        beginx = event.getX();
		        beginy = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				endx = event.getX();
		        endy = event.getY();
		        pageTurning(beginx, endx);
				break;
			}
			// ACTION_DOWN is not consumed, so this view takes no ACTION_UP: dispatchTouchEvent has
			// already turned the page for the gesture, and this would turn it a second time.
			return false;
		}
	};
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("home", "----activity-----onTouchEvent---------");
		// Reports every touch that reaches the activity itself as consumed.
		return true;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i("home", "---------dispatchTouchEvent---------");
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            //获取相对View的坐标，即以此View左上角为原点
            beginx = event.getX();
            beginy = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            endx = event.getX();
            endy = event.getY();
            // A swipe counts only when vertical travel is within 50 px in either direction and it
            // starts at x above 50. For example, down at (120,300) and up at (400,330) gives dy
            // 30, so pageTurning runs; with dx 280 over 200, it moves to the previous tab.
            if((endy-beginy)>=0){
            	if(((endy-beginy)<=50)&&beginx>50)
                {
                	pageTurning(beginx, endx);
                }
            }else{
            	if(((endy-beginy)>=-50)&&beginx>50)
                {
            		pageTurning(beginx, endx);
                }
            }
            break;
        }
		// The event is still passed on, so the buttons and the fragment views receive it as usual.
		return super.dispatchTouchEvent(event);
	}
	/**
	 * 滑动翻页 转换
	 */
	public void pageTurning(float beginx,float endx){
		// Rightward travel over 200 px steps page back, wrapping 1 to 4, and leftward travel over
		// 200 px steps it forward, wrapping 4 to 1. For example, page 2 swiped right gives 1, page
		// 4 swiped left gives 1, and page 5 swiped right gives 4.
		if(beginx>=0&&(endx-beginx>200)&&endx>beginx)
        {      
			if(page == 1){
				page = 4;
			}else {
				page--;
			}
			switchPage();
        }
        if(beginx>=0&&(beginx-endx>200)&&endx<beginx)
        {
        	if(page == 4){
        		page = 1;
        	}else {
        		page++;
        	}
        	switchPage();
        }
	}
	/**
	 * 广播
	 */
	private BroadcastReceiver controlReceiver = new BroadcastReceiver() {   
		@Override   
		public void onReceive(Context context, Intent intent) {   
			String action = intent.getAction();
              //创建连接请求   
			if(CREATE_CONNECT.equals(action)){ 
				new Thread(){
				public void run() {
				try {
					// This receiver runs on the main thread, so the 2000 ms wait before starting
					// ConnectService runs on a worker thread.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				Log.i("homeactivity", "--------------CREATEC_ONNECT-------------");
				Intent service = new Intent(HomeActivity.this,ConnectService.class);
				startService(service);
				}
				}.start();
			}   
		}
	}; 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("homeactivity", "--------------onActivityResult-------------");
	}
	/**
	 * 页面销毁时
	 */
	@Override
	protected void onDestroy() {
		// The offline report is sent only when a network is present; it sends onLineStatusNum=0
		// for the current user id and ignores the response.
		if(JudgeNetworkIsAvailable.isNetworkAvailable(HomeActivity.this)){
			new Thread(){
				@Override
				public void run() {
					final String url=getString(R.string.prefix);
					CommanHttpPostOrGet.doGet(url+"user/updateOnLineStatus?userId="+application.getsUserId()+"&onLineStatusNum=0");
				};
			}.start();
		}
		// Clears the static reference set in onCreate, so it no longer points at this destroyed
		// activity.
		UserInfoApplication.homeActivity=null;
		if(UserInfoApplication.connectService!=null){
			UserInfoApplication.connectService.stopSelf();
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(controlReceiver);
		super.onDestroy();
	}
}
