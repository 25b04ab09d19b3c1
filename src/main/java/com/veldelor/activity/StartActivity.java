/*
 * Shows a splash screen with the app version and, when saved auto-login credentials exist, logs in
 * on a background thread while a timer waits about three seconds. Two handlers on the main thread
 * meet through the toLogin, loginEnd and timerEnd flags: whichever of login or timer finishes
 * second opens the next screen, IndexActivity after a successful login and LoadingActivity
 * otherwise. On a successful login the server's user data is copied into the shared application
 * object and a UserInfoBean passed on. When the timer fires it also refills the static
 * autoLoginInfo list from up to five saved username/password slots.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AutoLoginInfo;
import com.veldelor.bean.UserInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 开始加载页面
 */
public class StartActivity extends Activity {
	// 展现时间
	private Timer timer = new Timer();

	/**
	 * Makes the timer skip its first, immediate tick, so the splash message is sent on the second
	 * tick, about 3000 ms after start.
	 */
	private boolean isFirst = true;
	/**
	 * 保存信息
	 */
	private UserInfoApplication application;

	/**
	 * Filled by ViewUtils.inject in onCreate, which must run after setContentView so the view
	 * exists.
	 */
	@ViewInject(R.id.code)
	private TextView tvCode;

	/**
	 * 是否登陆界面
	 */
	private boolean toLogin = true;
	/**
	 * 自动登陆列表的用户信息
	 */
	public static List<AutoLoginInfo> autoLoginInfo = new ArrayList<AutoLoginInfo>();

	/**
	 * 用户名和密码
	 */
	private String username;
	private String password;
	/**
	 * 错误信息
	 */
	private String errMsg;
	/**
	 * Set on the main thread once the login reply, success or failure, has been handled; the timer
	 * handler waits for it before opening IndexActivity.
	 */
	private boolean loginEnd;

	/**
	 * 用户信息
	 */
	private UserInfoBean userInfoBean = new UserInfoBean();

	/**
	 * Set when the splash time is over; the login handler only navigates once this is true, so the
	 * splash never closes early.
	 */
	private boolean timerEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start_activity_layout);
		ViewUtils.inject(this);
		application = (UserInfoApplication) getApplicationContext();
		String autoLogin = SharedPreferencesUtil.getValue(this, "autoLogin");
		// Auto-login only runs when the stored flag is exactly "1" and both stored credentials are
		// non-empty; otherwise toLogin stays true and the timer opens LoadingActivity.
		if ("1".equals(autoLogin)) {
			String autousername = SharedPreferencesUtil.getValue(this, "autousername");
			String autopassword = SharedPreferencesUtil.getValue(this, "autopassword");
			if (null != autousername && autousername.length() > 0 && null != autopassword && autopassword.length() > 0) {
				this.username = autousername;
				this.password = autopassword;
				toLogin = false;
				login();
			}
		}
		tvCode.setText("当前版本:" + getVersion());
		// Login is started before the timer, so toLogin is already false when the first tick could
		// be handled.
		setImgHoadTime();
	}

	/**
	 * 登陆请求
	 */
	public void login() {

		if (JudgeNetworkIsAvailable.isNetworkAvailable(StartActivity.this)) {
			new Thread() {
				public void run() {
					// The prefix resource is the server base; the same prefix is later put in
					// front of the head image path.
					String prefix = getResources().getString(R.string.prefix);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("username", username));
					params.add(new BasicNameValuePair("password", password));
					params.add(new BasicNameValuePair("roleType", "2"));
					String str = CommanHttpPostOrGet.doPost(prefix + "user/login", params);
					// A reply of exactly "{}" is shown as a server timeout with message code 0.
					if ("{}".equals(str)) {
						Message message = new Message();
						message.what = 0;
						errMsg = "链接服务器超时";
						loginHandler.sendMessage(message);
					} else {
						System.out.println(str);
						try {
							JSONObject json = new JSONObject(str);
							errMsg = json.getString("errmsg");
							// Only errcode 1 counts as success; any other code sends a Message
							// whose what is still 0, so the handler takes its failure branch and
							// shows the server errmsg.
							int errcode = Integer.valueOf(json.getString("errcode"));
							Message msg = new Message();
							switch (errcode) {
							case 1:

								application.setGrades(json.getString("grades"));
								JSONObject userInfo = json.getJSONObject("user");
								userInfoBean.setUserId(userInfo.getString("id"));
								userInfoBean.setUserName(userInfo.getString("uname"));
								application.setUserName(userInfo.getString("uname"));
								application.setVipDate(userInfo.getString("vipDate"));
								userInfoBean.setUserSurplusTime(userInfo.getString("money"));
								application.setUserSurplusTime(userInfo.getString("money"));
								application.setPackageMonthEndDate(userInfo.getString("packageMonthEndDate"));
								application.setJuniorPackageMonthEndDate(userInfo.getString("juniorPackageMonthEndDate"));
								application.setSeniorPackageMonthEndDate(userInfo.getString("seniorPackageMonthEndDate"));

								String allNutice = "全员公告:" + userInfo.getString("allNotice");
								// The private message is appended only when evaluateInfo is
								// non-blank, for example "全员公告:A  私信:B", otherwise just "全员公告:A".
								if (null != userInfo.getString("evaluateInfo") && userInfo.getString("evaluateInfo").trim().length() > 0) {
									allNutice += "  私信:" + userInfo.getString("evaluateInfo");
								}
								userInfoBean.setUserEvaluateInfo(allNutice);
								application.setUserEvaluateInfo(allNutice);
								application.setJurisdiction(userInfo.getInt("jurisdiction"));
								userInfoBean.setHeadUrl(prefix + userInfo.getString("headUrl"));
								application.setUserHeadUrl(prefix + userInfo.getString("headUrl"));
								// The province field is parsed into a map from which the name and
								// the id are read.
								Map<String, String> map = CommomJson.jsonToMap(userInfo.get("province").toString());
								userInfoBean.setUserInTheProvince(map.get("name"));
								application.setUserInTheProvince(map.get("name"));
								application.setUserProvinceId(map.get("id"));

								JSONObject jsonObject = new JSONObject(userInfo.get("curriculum").toString());

								application.setUserCourseId(jsonObject.get("id").toString());
								application.setUserCourseName(jsonObject.get("name").toString());

								JSONObject jsonPhase = new JSONObject(userInfo.get("phase").toString());

								application.setPhaseId(jsonPhase.get("id").toString());
								application.setPhaseName(jsonPhase.get("name").toString());
								// The phase id stored for the user is the curriculumPhase's
								// courseId, not its own id.
								application.setUserPhaseId(userInfo.getJSONObject("curriculumPhase").getString("courseId"));
								application.setUserPhaseName(userInfo.getJSONObject("curriculumPhase").getString("name"));
								application.setUserClassId(userInfo.getJSONObject("classGrade").getString("id"));
								application.setUserClassName(userInfo.getJSONObject("classGrade").getString("name"));
								msg.what = 1;// 登录成功
								// The session user id comes from the top-level reply, not from the
								// user object.
								application.setsUserId(json.getString("id"));
								application.setUserPassWord(password);
								loginHandler.sendMessage(msg);
								break;
							default:
								loginHandler.sendMessage(msg);
								break;

							}
						} catch (JSONException e) {
							// Any missing field in the success branch also throws JSONException
							// here, so the user sees the timeout text and goes to LoadingActivity.
							e.printStackTrace();
							errMsg = "链接服务器超时";
							loginHandler.sendEmptyMessage(0);
						}
					}
				}
			}.start();
		} else {
			Toast.makeText(StartActivity.this, "当前没有可用网络！", Toast.LENGTH_SHORT).show();
			// No login runs, so the splash goes on to the login screen.
			toLogin = true;
		}
	}

	/**
	 * If the splash time is not over yet, only loginEnd is recorded and the timer handler finishes
	 * the navigation.
	 */
	Handler loginHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 登录成功
				loginEnd = true;
				if (timerEnd) {
					// On success errMsg holds the server's errmsg, so that text is shown to the
					// user.
					Toast.makeText(StartActivity.this, errMsg, Toast.LENGTH_SHORT).show();
					application.setUserPhone(username);
					Intent intent = new Intent();
					intent.setClass(StartActivity.this, IndexActivity.class);
					intent.putExtra("userInfoBean", userInfoBean);
					startActivity(intent);
					finish();
				}
				break;

			default:
				loginEnd = true;
				// Setting toLogin here lets a later timer tick send the user to LoadingActivity
				// instead of waiting.
				toLogin = true;
				if (timerEnd) {
					Intent intent = new Intent();
					intent.setClass(StartActivity.this, LoadingActivity.class);
					startActivity(intent);
					finish();
				}
				System.out.println("**-------*");
				Toast.makeText(StartActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 设置展现时长
	 */
	public void setImgHoadTime() {
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				if (!isFirst) {
					Message mesasge = new Message();
					mesasge.what = 1;
					handler.sendMessage(mesasge);
				}
				isFirst = false;
			}
		}, 0, 3000);
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Cancelling stops further 3000 ms ticks, so this branch runs only once.
				if (timer != null) {
					timer.cancel();
				}
				autoLoginInfo.clear();
				// Slots username0 to username4 are read; a slot is skipped when either its name or
				// its password is an empty string.
				for (int i = 0; i < 5; i++) {
					String name = SharedPreferencesUtil.getValue(StartActivity.this, "username" + i);
					String pwd = SharedPreferencesUtil.getValue(StartActivity.this, "password" + i);
					if (!"".equals(name) && !"".equals(pwd)) {
						AutoLoginInfo info = new AutoLoginInfo();
						info.setUsername(name);
						info.setPassword(pwd);
						autoLoginInfo.add(info);
					}
				}
				timerEnd = true;
				if (toLogin) {
					Intent intent = new Intent();
					intent.setClass(StartActivity.this, LoadingActivity.class);
					startActivity(intent);
					finish();
				} else {
					// While auto-login is still running nothing happens here; loginHandler opens
					// IndexActivity when its reply arrives because timerEnd is now true.
					if (loginEnd) {
						Toast.makeText(StartActivity.this, errMsg, Toast.LENGTH_SHORT).show();
						application.setUserPhone(username);
						Intent intent = new Intent();
						intent.setClass(StartActivity.this, IndexActivity.class);
						intent.putExtra("userInfoBean", userInfoBean);
						startActivity(intent);
						finish();
					}
				}
				if (timer != null) {
					timer.cancel();
				}
				break;
			}
		}
	};

	/**
	 * 获取当前版本号
	 * 
	 * @return 版本名，取不到时为 "1.0"
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			// Flag 0 asks for the basic package info, which is enough for versionName.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "1.0";
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the tick fires cancels the timer, so it cannot start the next
		// screen afterwards.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
