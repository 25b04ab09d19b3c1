/*
 * Shows the signed-in user's home screen. On creation it binds the views by annotation, wires the
 * drawer, detail and three feature buttons, runs a one-time version check and starts
 * ConnectService. On each resume with a network, a background thread fetches the user record by
 * id, marks the user online, and copies the parsed fields into a fragment-local UserInfoBean and
 * the shared UserInfoApplication. It then posts message 1 to userInfohandler, which on the main
 * thread fills the header views from the bean. For each of three monthly packages whose static
 * flag is set, the handler shows a dialog once the end date is three days away or less, using
 * daysBetween to count whole days.
 */
package com.veldelor.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.activity.OneToOneListActivity;
import com.veldelor.activity.PersonalInformationActivity;
import com.veldelor.adapter.MoreAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.UserInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.DateUtils;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.service.ConnectService;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.video.show.ShowIndex;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    @ViewInject(R.id.drawer_layout) private DrawerLayout drawerLayout;
    @ViewInject(R.id.home_root_layout) private RelativeLayout home_root_layout;
	/**屏幕宽度*/
    private int width;

    /**左侧上图标*/   
    @ViewInject(R.id.main_page_title_left_ib) private ImageButton imgBtnLeft;
    @ViewInject(R.id.main_page_time_iv) private Button btnSurplusTime;

    /**头像*/
    @ViewInject(R.id.main_page_user_head_iv) private ImageView ivUserHead;

    /**用户名*/
    @ViewInject(R.id.main_page_user_name_tv) private TextView tvUserName;

    /**轮询信息文字*/
    @ViewInject(R.id.main_page_roll_tv) private TextView tvInfoRoll;

    /**用户地址*/
    @ViewInject(R.id.main_page_user_address_tv) private TextView tvUserAddress;

    /**用户ID*/
    @ViewInject(R.id.main_page_user_id_tv) private TextView tvUserId;

    /**显示个人信息按钮*/
    @ViewInject(R.id.persional_info_ib) private ImageButton  imgBtnPersonalInfomation;
    @ViewInject(R.id.live_btn) private ImageButton live_btn; // 视频
    @ViewInject(R.id.online_answer_btn) private ImageButton answerBtn;//答疑
    @ViewInject(R.id.interac_btn) private ImageButton interac_btn;//互动
    @ViewInject(R.id.more_listView) private ListView moreListView;

    /**
     * Created in onCreateView; besides feeding the list, it runs the version check when the static
     * update flag allows.
     */
    private MoreAdapter adapter;
    private long firstTime = 0;
    
    //网络检测工具
	private JudgeNetworkIsAvailable available;

    /**
     * Server base URL read from a string resource in onCreateView; getUserInfo prepends it to
     * every request path and to the avatar path, so it must be set before onResume fetches data.
     */
    private String prefix;
    private View view;
    private UserInfoApplication application;
    /**
     * Written by the fetch thread in getUserInfo and read on the main thread by userInfohandler;
     * the handler reads it only after message 1, which is sent after all writes.
     */
    private UserInfoBean userInfoBean = new UserInfoBean();
     
    
    /**
     * Target of the interaction button; stays null when the no-argument constructor was used, and
     * the click handler then falls back to the host activity.
     */
    private HomeActivity homeActivity;
    
    /**
     * The framework re-creates fragments through this public no-argument constructor after state
     * restore, so it must remain.
     */
    public HomeFragment() {
		super();
	}

	public HomeFragment(HomeActivity homeActivity) {
		super();
		this.homeActivity = homeActivity;
	}

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.home_fragment_layout, null);
		// Fills every @ViewInject field from the freshly inflated view; the listener and adapter
		// setup below depends on this running first.
		ViewUtils.inject(this,view);
		
		//获取窗口管理器
	    final WindowManager wm = getActivity().getWindowManager();
	    //获取屏幕的宽
	    width = wm.getDefaultDisplay().getWidth();
	    //获取屏幕的高
	    wm.getDefaultDisplay().getHeight();

	    // Reads the string resource, which needs the fragment attached to a context.
	    prefix = getString(R.string.prefix);

	    //设置标题栏图标
	    imgBtnPersonalInfomation.setImageResource(R.drawable.main_page_right);
	    imgBtnLeft.setImageResource(R.drawable.left);

        //网络检测功能
		available = new JudgeNetworkIsAvailable();

        //获取应用对象
        application = (UserInfoApplication) getActivity().getApplicationContext();

        adapter = new MoreAdapter(getActivity());
        moreListView.setAdapter(adapter);
        
        //需要时检查版本更新，只检查一次
        if (UserInfoApplication.isUpdate) {
        	// The static flag is cleared before the check starts, so later fragment creations in
        	// the same process skip it even if the check fails.
        	UserInfoApplication.isUpdate = false;
        	adapter.getTheVersionNumber(1);
        }
        
	    // Each button gets its own listener instance, and therefore its own reused Intent.
	    this.imgBtnPersonalInfomation.setOnClickListener(new MainPageOnClickListener());//设置详细信息点击事件
	    this.imgBtnLeft.setOnClickListener(new MainPageOnClickListener());

	    live_btn.setOnClickListener(new MainPageOnClickListener());
	    answerBtn.setOnClickListener(new MainPageOnClickListener());
	    interac_btn.setOnClickListener(new MainPageOnClickListener());
	    
	    
	    // Runs on every view creation; for a service that is already running, startService
	    // delivers another start command rather than a second instance.
	    Intent serivce=new Intent(getActivity(),ConnectService.class);
	    //启动连接服务
	    getActivity().startService(serivce);
	    
	    return view;
	}
	/**
	 当任何一个页面被其他页面覆盖再返回到该页面时，不会调用onCreate 和 onCreateView 而是直接调用onResume 重新加载 页面信息
	 */
	@Override
	public void onResume() {
		// Skipped while detached, because both the network check and the Toast need an Activity
		// context.
		if (getActivity() != null) {
			//用来获取用户的个人信息
			// 判断当前网络是否可用
			if (JudgeNetworkIsAvailable.isNetworkAvailable(getActivity())) {
				Log.v("msg_v", "获取用户信息");
				Log.d("msg_d", "获取用户信息");
				Log.e("msg_e", "获取用户信息");
				Log.i("msg_i", "获取用户信息");
				Log.w("msg_w", "获取用户信息");

				// The request runs off the main thread; the views change only later, when
				// userInfohandler receives message 1.
				getUserInfo(application.getsUserId());// 加载数据
			} else {
				Toast.makeText(getActivity(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
			}
			super.onResume();
		}
	}

    /**点击事件*/
    private class MainPageOnClickListener implements View.OnClickListener {
        /**
         * One Intent per listener, reused for every click: setClass replaces the target each time,
         * while extras put earlier stay on it.
         */
        Intent intent = new Intent();
        @Override
        public void onClick(View arg0) {
			if (getActivity() != null) {
				switch (arg0.getId()) {
				case R.id.main_page_title_left_ib:
					// Opens the injected drawer from the left edge.
					drawerLayout.openDrawer(Gravity.LEFT);
					break;
				case R.id.persional_info_ib:// 详细信息
					intent.setClass(getActivity(), PersonalInformationActivity.class);
					intent.putExtra("home", "home");
					startActivity(intent);
					break;
				case R.id.online_answer_btn://答疑
					String userGrageNumber = application.getPhaseId();
					// A phase id that is null, blank or "0" counts as no grade set, so the user is
					// sent to fill in personal details instead of the list.
					if (userGrageNumber == null || userGrageNumber.trim().length() == 0
							|| "0".equals(userGrageNumber)) {
						Toast.makeText(getActivity(), "请先填写年级", Toast.LENGTH_SHORT).show();
						intent.setClass(getActivity(), PersonalInformationActivity.class);
						intent.putExtra("home", "home");
						startActivity(intent);
					} else {
						// 进入一到一列表
						intent.setClass(getActivity(), OneToOneListActivity.class);
						startActivity(intent);
					}
					break;
				case R.id.live_btn: // 直播
					intent.setClass(getActivity(),
							ShowIndex.class);
					intent.putExtra("home", "home");
					startActivity(intent);
					break;
				case R.id.interac_btn: //互动
					// homeActivity is set by the one-argument constructor; a re-created fragment takes its host.
					if (homeActivity == null) homeActivity = (HomeActivity) getActivity();
					homeActivity.toInterac();
					break;
				default:
					break;
				}
			}
        }
    }
    
    //通过用户id获取用户信息
    private void getUserInfo(final String userId) {
        // Network calls cannot run on the main thread, so the fetch happens here and results reach
        // the UI only through userInfohandler.
        new Thread(){
            @Override
            public void run() {
                String url = prefix + "user/findUserById?id="+userId;
                String content = CommanHttpPostOrGet.doGet(url);
                // Reports the user as online with status 1; its response is ignored and it runs
                // before the profile is parsed.
                CommanHttpPostOrGet.doGet(prefix + "user/updateOnLineStatus?userId="
                		+ application.getsUserId() + "&onLineStatusNum=1");
                // Any missing key makes getString or get throw JSONException; fields set before it
                // stay in the bean and application, no message is sent, and the views keep their
                // previous text.
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    //设置用户ID
                    userInfoBean.setUserId(jsonObject.getString("id"));
                    
                    //设置用户名字
                    userInfoBean.setUserName(jsonObject.getString("uname"));
                    application.setUserName(jsonObject.getString("uname"));
                    
                    //用户剩余时间(对应服务器money字段)
                    userInfoBean.setUserSurplusTime(jsonObject.getString("money"));
                    application.setUserSurplusTime(jsonObject.getString("money"));
                    
                    //小学包月结束日期
                    application.setPackageMonthEndDate(jsonObject.getString("packageMonthEndDate"));
                    //初中包月结束日期
                    application.setJuniorPackageMonthEndDate(jsonObject.getString("juniorPackageMonthEndDate"));
                    //高中包月结束日期
                    application.setSeniorPackageMonthEndDate(jsonObject.getString("seniorPackageMonthEndDate"));
                    
                    //保存用户轮询信息
                    String evaluateInfo = "全员公告:" + jsonObject.getString("allNotice");
                    // The public notice is always included, and the private message is appended
                    // only when non-blank; with allNotice "A" and an empty evaluateInfo the result
                    // is just the notice prefix followed by "A".
                    if(jsonObject.getString("evaluateInfo") != null && jsonObject.getString("evaluateInfo").trim().length() > 0){
                    	evaluateInfo += "  私信:" + jsonObject.getString("evaluateInfo");
                    }
                    userInfoBean.setUserEvaluateInfo(evaluateInfo);
                    application.setUserEvaluateInfo(evaluateInfo);
                    
                    //加载头像
                    if(jsonObject.getString("headUrl") != null){
                    	// The avatar path is relative, so it is joined to prefix; the bitmap is
                    	// fetched on this background thread.
                    	userInfoBean.setUserHeadBtmp(ChangeBitmapUtil.getBitmap(prefix + jsonObject.getString("headUrl")));
                        application.setUserHeadBtmp(ChangeBitmapUtil.getBitmap(prefix + jsonObject.getString("headUrl")));
                    }else{
                    	userInfoBean.setUserHeadBtmp(null);
                    	application.setUserHeadBtmp(null);
                    }
                    //用户所属的省份
                    Map<String,String> userSatateMap = CommomJson.jsonToMap(jsonObject.get("province").toString());
                    userInfoBean.setUserInTheProvince(userSatateMap.get("name"));
                    application.setUserInTheProvince(userSatateMap.get("name"));
                    application.setUserProvinceId(userSatateMap.get("id"));

                    //用户的现学阶段ID，名称①
                    JSONObject curriculum = new JSONObject(jsonObject.get("curriculum").toString());
                    application.setUserCourseId(curriculum.get("id").toString());
                    application.setUserCourseName(curriculum.get("name").toString());
                    
                    //用户的现学阶段ID，名称②
                    JSONObject phase = new JSONObject(jsonObject.get("phase").toString());
                    // This phase id is what the answer button checks before opening the one-to-one
                    // list.
                    application.setPhaseId(phase.get("id").toString());
                    application.setPhaseName(phase.get("name").toString());

                    //用户的现学年级ID，名称
                    Map<String,String> userPhaseMap = CommomJson.jsonToMap(jsonObject.get("curriculumPhase").toString());
                    // The grade id is taken from the "courseId" key of curriculumPhase, not from
                    // "id".
                    application.setUserPhaseId(userPhaseMap.get("courseId"));
                    application.setUserPhaseName(userPhaseMap.get("name"));

                    //用户的现学班级
                    Map<String,String> userGradeMap = CommomJson.jsonToMap(jsonObject.get("classGrade").toString());
                    application.setUserClassId(userGradeMap.get("id"));
                    application.setUserClassName(userGradeMap.get("name"));
                    
                    Message msg = new Message();
                    msg.what = 1;
                    // Sent only after every field above parsed successfully, so the handler sees a
                    // fully filled bean.
                    userInfohandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**详细信息初始化*/
    @SuppressLint("HandlerLeak")
	private Handler userInfohandler = new Handler() {
        // Bound to the Looper of the thread that constructs the fragment; since it updates views
        // and shows dialogs, that must be the main thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reused by all three package checks below, each overwriting it.
            int daysNum = 0;//天数（现与小学，初中，高中共用）
            // A reply that arrives after the fragment is detached is dropped, because views and
            // dialogs need the Activity.
            if(getActivity() != null){
				switch (msg.what) {
				case 1:
					if (true) {
						//用户名称
						tvUserName.setText(userInfoBean.getUserName());
						//用户所在省份
						tvUserAddress.setText(userInfoBean.getUserInTheProvince());
						//用户编号
						tvUserId.setText("ID:" + userInfoBean.getUserId());
						//用户剩余时间
						btnSurplusTime.setText(userInfoBean.getUserSurplusTime());

						// The avatar is replaced only when a bitmap was loaded; the background
						// resource is cleared so it does not show behind the image.
						if (!"".equals(userInfoBean.getUserHeadBtmp()) && userInfoBean.getUserHeadBtmp() != null) {
							ivUserHead.setBackgroundResource(0);
							ivUserHead.setImageBitmap(userInfoBean.getUserHeadBtmp());
						}

						//用户轮询信息
						tvInfoRoll.setText(userInfoBean.getUserEvaluateInfo());

						//计算小学包月有效期
						if (UserInfoApplication.isPackageMonth) {
							//包月结束日期
							String packageMonthEndDate = application.getPackageMonthEndDate();
							// The literal string "null" is treated like a missing date, as are
							// null and blank values.
							if (packageMonthEndDate != null && packageMonthEndDate.trim().length() > 0
									&& !packageMonthEndDate.equals("null")) {

								//距离包月结束的天数
								daysNum = daysBetween(DateUtils.getStringFormatDateTime(), packageMonthEndDate);
								// Example: an end 3 days 20 hours after now gives 331,200,000 ms,
								// which divides to 3 whole days and triggers the dialog; 4 days 1
								// hour gives 4 and shows nothing.
								if (daysNum <= 3) {
									// Clearing the static flag shows this dialog at most once
									// until something sets the flag again, even though each resume
									// reruns the check.
									UserInfoApplication.isPackageMonth = false;
									String dateMessage = "距离您的小学包月结束日期还有" + daysNum + "天.";
									// 0 means the end is less than 24 hours ahead, and a negative
									// value means the end has passed.
									if (daysNum == 0) {
										dateMessage = "距离您的小学包月结束日期不足1天.";
									} else if (daysNum < 0) {
										dateMessage = "您的小学包月已到期.";
									}

									AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
									dialog.setMessage(dateMessage);
									dialog.setTitle("小学包月提示");
									dialog.setPositiveButton("确认", null);
									dialog.show();
								}
							}
						}

						//计算初中包月有效期
						if (UserInfoApplication.isJuniorPackageMonth) {
							//包月结束日期
							String juniorPackageMonthEndDate = application.getJuniorPackageMonthEndDate();
							if (juniorPackageMonthEndDate != null && juniorPackageMonthEndDate.trim().length() > 0
									&& !juniorPackageMonthEndDate.equals("null")) {

								//距离包月结束的天数
								daysNum = daysBetween(DateUtils.getStringFormatDateTime(), juniorPackageMonthEndDate);
								// Same threshold and once-only rule as the primary-school check,
								// applied to the junior-high end date.
								if (daysNum <= 3) {
									UserInfoApplication.isJuniorPackageMonth = false;
									String dateMessage = "距离您的初中包月结束日期还有" + daysNum + "天.";
									if (daysNum == 0) {
										dateMessage = "距离您的初中包月结束日期不足1天.";
									} else if (daysNum < 0) {
										dateMessage = "您的初中包月已到期.";
									}

									AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
									dialog.setMessage(dateMessage);
									dialog.setTitle("初中包月提示");
									dialog.setPositiveButton("确认", null);
									dialog.show();
								}
							}
						}

						//计算高中包月有效期
						if (UserInfoApplication.isSeniorPackageMonth) {
							//包月结束日期
							String seniorPackageMonthEndDate = application.getSeniorPackageMonthEndDate();
							if (seniorPackageMonthEndDate != null && seniorPackageMonthEndDate.trim().length() > 0
									&& !seniorPackageMonthEndDate.equals("null")) {
								//距离包月结束的天数
								daysNum = daysBetween(DateUtils.getStringFormatDateTime(), seniorPackageMonthEndDate);
								// Same threshold and once-only rule, applied to the senior-high
								// end date.
								if (daysNum <= 3) {
									UserInfoApplication.isSeniorPackageMonth = false;
									String dateMessage = "距离您的高中包月结束日期还有" + daysNum + "天.";
									if (daysNum == 0) {
										dateMessage = "距离您的高中包月结束日期不足1天.";
									} else if (daysNum < 0) {
										dateMessage = "您的高中包月已到期.";
									}

									AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
									dialog.setMessage(dateMessage);
									dialog.setTitle("高中包月提示");
									dialog.setPositiveButton("确认", null);
									dialog.show();
								}
							}
						}
					}
					break;
				// Shows a server-connection failure toast when a -1 message arrives.
				case -1:
					Toast.makeText(getActivity(), "链接服务器失败", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
        }

    };

    /**
     * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns the whole days from smdate forward
     * to bdate. It returns -1 when bdate is not later, and 0 when bdate is less than a day later
     * or either string fails to parse.
     */
    public int daysBetween(String smdate, String bdate) {
        int betweenDays = 0;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(smdate));
            long time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(bdate));
            long time2 = cal.getTimeInMillis();
            if(time2 > time1){
                // Integer division drops partial days, so 47 hours ahead counts as 1 day.
                long between_days=(time2-time1)/(1000*3600*24);
                betweenDays = Integer.parseInt(String.valueOf(between_days));

            }else{
                // Equal instants also land here, so an end exactly at the current second reads as
                // expired.
                betweenDays = -1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // A parse failure leaves the initial 0, which callers show as "less than 1 day".
        return betweenDays;
    }
	/**
	 * Static, so any class can call it; it passes LoadingActivity.class to the ScreenStopManager
	 * singleton's popAllActivityExceptOne2.
	 */
	public static void exit() {
		ScreenStopManager.getScreenStopManager().popAllActivityExceptOne2(LoadingActivity.class);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
