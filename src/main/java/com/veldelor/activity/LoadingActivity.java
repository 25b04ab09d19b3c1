/*
 * Runs the login screen. It checks the typed username and password, then posts them on a
 * background thread to the server's user/login endpoint. On an accepted reply it copies the user's
 * profile into UserInfoApplication and a UserInfoBean before opening the next screen. Results come
 * back to the UI thread through two Handlers: theServerLinkHandler handles an unreachable server
 * or an unparsable reply, and loginHandler handles server answers. Remembered accounts come from
 * StartActivity.autoLoginInfo and from preference slots named username and password plus an index.
 * They appear in a drop-down list that can fill the fields or delete an entry. Credentials placed
 * in the static username and password fields are logged in on the next onResume, which is how
 * onCreate starts the saved auto-login.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AutoLoginInfo;
import com.veldelor.bean.UserInfoBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.Loading;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
	private UserInfoApplication application;
	private LoadingClickListener loadingClickListener;
	private JudgeNetworkIsAvailable available;
	private Button loadingBtn;
	private Button FogetPswdBtn;
	private Button RegisterBtn;
	private ImageButton ibVideoIcon;
	private ImageButton auto_login_list_btn;
	private EditText etUserName;
	private EditText etUserPswd;
	private ImageView showUserNameList;
	private ListView auto_login_lv;
	private AutoLoginAdapter autoLoginAdapter;
	private Handler theServerLinkHandler;
	private UserInfoBean userInfoBean = new UserInfoBean();
	private String errMsg;
	private Loading loading;
	/**
	 * Pending credentials for one automatic login. onCreate fills them from the saved auto-login
	 * pair, onResume consumes and clears them, and onDestroy clears them too.
	 */
	public static String username ;
	public static String password ;
	/**
	 * Most recent login worker thread. loginHandler treats a null value as a cancelled login and
	 * discards the success.
	 */
	public static Thread loadinThread=null;
	/**
	 * Snapshot of the saved-account count, taken when the activity object is built, so
	 * StartActivity.autoLoginInfo must already be non-null. Only the delete dialog refreshes it,
	 * and the adapter's getCount relies on it matching the list.
	 */
	private int autoLoginTotal = StartActivity.autoLoginInfo.size();
	
	@SuppressLint({ "HandlerLeak", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after content has
		// been added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_page);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		loadingClickListener = new LoadingClickListener();
		available = new JudgeNetworkIsAvailable();
		application = (UserInfoApplication) getApplicationContext();
		ibVideoIcon = findViewById(R.id.video_lcon);
		auto_login_list_btn = findViewById(R.id.auto_login_list_btn);
		loadingBtn = findViewById(R.id.loading_btn);
		FogetPswdBtn = findViewById(R.id.forget_pswd_btn);
		RegisterBtn = findViewById(R.id.register_btn);
		etUserName = findViewById(R.id.user_name_et);
		etUserPswd = findViewById(R.id.user_pswd_et);
		showUserNameList = findViewById(R.id.showUserNameList);
		auto_login_lv = findViewById(R.id.auto_login_lv);
		// With no saved accounts the list is hidden and the adapter, item listeners, focus
		// listener and text watcher are not set up, so autoLoginAdapter stays null in that case.
		if (autoLoginTotal==0) {
			auto_login_lv.setVisibility(View.GONE);
		}else {
			autoLoginAdapter = new AutoLoginAdapter();
			auto_login_lv.setAdapter(autoLoginAdapter);
			auto_login_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					auto_login_lv.setVisibility(View.GONE);
					// arg2 is the row position, which equals the list index because the adapter
					// maps positions straight onto StartActivity.autoLoginInfo.
					AutoLoginInfo ai = StartActivity.autoLoginInfo.get(arg2);
					
					etUserName.setText(ai.getUsername());
					etUserPswd.setText(ai.getPassword());
				}
			});
			auto_login_lv.setOnItemLongClickListener(onItemLongClick);
			etUserName.setOnFocusChangeListener(ofcl);
			etUserName.addTextChangedListener(tw);
		}
		
		loadingBtn.setOnClickListener(loadingClickListener);
		FogetPswdBtn.setOnClickListener(loadingClickListener);
		RegisterBtn.setOnClickListener(loadingClickListener);
		auto_login_list_btn.setOnClickListener(loadingClickListener);
		showUserNameList.setOnClickListener(loadingClickListener);
		
		// Reports failures that happen before any server answer is understood. Message what 1
		// comes from a "{}" reply or a JSONException in the worker thread; it shows a connection
		// timeout toast and nulls the Loading object so the next login creates a new one.
		theServerLinkHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (loading != null) {
						loading.dismiss();
						loading = null;
					}
					Toast.makeText(LoadingActivity.this, "链接服务器超时",Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
		
		String autoLogin = SharedPreferencesUtil.getValue(this, "autoLogin");
		//自动登录
		if("1".equals(autoLogin)){
			String autousername = SharedPreferencesUtil.getValue(this, "autousername");
			String autopassword = SharedPreferencesUtil.getValue(this, "autopassword");
			if (autousername!=null&&autousername.length()>0&&autopassword!=null&&autopassword.length()>0) {
				etUserName.setText(autousername);
				etUserPswd.setText(autopassword);
				username = autousername;
				password = autopassword;
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			Log.d("onWindowFocusChanged", "onWindowFocusChanged:true");
		} else {
			Log.d("onWindowFocusChanged", "onWindowFocusChanged:false");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The static pair is cleared before login(), so a later resume, for example on returning
		// from IndexActivity, does not log in again unless something sets the pair anew.
		if (username!=null&&password!=null) {
			etUserName.setText(username);
			etUserPswd.setText(password);
			username = null;
			password = null;
			login();
		}
	}

	
	//登录
	public void login() {
		// Validation and the network check run on the UI thread, and each failure stops with a
		// toast. Only after both pass is a worker thread started, so no request goes out for empty
		// fields or without a network.
		Utils.closeSoftInput(LoadingActivity.this);
		if (verificationInfo()) {
			if (JudgeNetworkIsAvailable.isNetworkAvailable(LoadingActivity.this)) {
				// A Loading object left from an earlier attempt is reused rather than stacked.
				// Both handlers dismiss it and null it when a result arrives.
				if(loading==null){
					loading = new Loading();
					loading.createLoading(LoadingActivity.this, "登录中...");
				}
				
				
				// The blocking POST runs on this worker thread. Every outcome is handed back to
				// the UI thread as a Handler message, and the toasts and screen changes happen
				// there.
				loadinThread = new Thread() {
					public void run() {
						String prefix = getResources().getString(R.string.prefix);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("username", etUserName.getText().toString()));
						params.add(new BasicNameValuePair("password", etUserPswd.getText().toString()));
						params.add(new BasicNameValuePair("roleType", "2"));
						String result = CommanHttpPostOrGet.doPost(prefix+"user/login", params);
						// "{}" means the server could not be reached
						if ("{}".equals(result)) {
							Message message = new Message();
							message.what = 1;
							theServerLinkHandler.sendMessage(message);
						} else {
							System.out.println(result);
							JSONObject json;
							try {
								json = new JSONObject(result);
								// errmsg is kept in a field so loginHandler can show it whichever
								// branch runs. A missing key here or below throws JSONException
								// and ends in the same timeout toast as an unreachable server.
								errMsg = json.getString("errmsg");
								int errcode = Integer.valueOf(json.getString("errcode"));
								Message msg = new Message();
								// Only errcode 1 counts as success. For any other code msg.what
								// stays 0, so loginHandler takes its default branch and shows
								// errMsg.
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
									//套餐包时间
									application.setPackageMonthEndDate(userInfo.getString("packageMonthEndDate"));//普通
									application.setJuniorPackageMonthEndDate(userInfo.getString("juniorPackageMonthEndDate"));//初级
									application.setSeniorPackageMonthEndDate(userInfo.getString("seniorPackageMonthEndDate"));//高级
									// The notice always starts the text, and the private message
									// is appended only when evaluateInfo is non-blank. For
									// example, allNotice "A" with evaluateInfo "B" gives the
									// notice prefix, A, two spaces, the private-message prefix,
									// then B.
									String evaluateInfo = "全员公告:"+userInfo.getString("allNotice");
									
									if(userInfo.getString("evaluateInfo")!=null&&userInfo.getString("evaluateInfo").trim().length()>0)
										evaluateInfo = evaluateInfo+"  私信:"+userInfo.getString("evaluateInfo");
									
									userInfoBean.setUserEvaluateInfo(evaluateInfo);
									application.setUserEvaluateInfo(evaluateInfo);
									
									application.setJurisdiction(userInfo.getInt("jurisdiction"));
									// headUrl is treated as a path and joined to the same server
									// prefix used for the request.
									userInfoBean.setHeadUrl(prefix+userInfo.getString("headUrl"));
									application.setUserHeadUrl(prefix+userInfo.getString("headUrl"));
									// province, curriculum and phase are nested objects re-parsed
									// from their string form, and their name and id are read from
									// each.
									Map<String, String> map = CommomJson.jsonToMap(userInfo.get("province").toString());
									userInfoBean.setUserInTheProvince(map.get("name"));
									application.setUserInTheProvince(map.get("name"));
									//application数据：省份id
									application.setUserProvinceId(map.get("id"));
									JSONObject jsonObject = new JSONObject(userInfo.get("curriculum").toString());
									//application数据：课程id
									application.setUserCourseId(jsonObject.get("id").toString());
									//application数据：课程名称
									application.setUserCourseName(jsonObject.get("name").toString());
									
									JSONObject jsonPhase = new JSONObject(userInfo.get("phase").toString());
									//application数据：阶段 id
									application.setPhaseId(jsonPhase.get("id").toString());
									//application数据：阶段 名称
									application.setPhaseName(jsonPhase.get("name").toString());
									
									//application数据：阶段 id
									application.setUserPhaseId(userInfo.getJSONObject("curriculumPhase").getString("courseId"));
									//application数据：阶段 name
									application.setUserPhaseName(userInfo.getJSONObject("curriculumPhase").getString("name"));
									
									
									application.setUserClassId(userInfo.getJSONObject("classGrade").getString("id"));
									application.setUserClassName(userInfo.getJSONObject("classGrade").getString("name"));
									// only a login the server accepted is kept for the next start
									SharedPreferencesUtil.setValue(LoadingActivity.this, "autoLogin", "1");
									SharedPreferencesUtil.setValue(LoadingActivity.this, "autousername", etUserName.getText().toString());
									SharedPreferencesUtil.setValue(LoadingActivity.this, "autopassword", etUserPswd.getText().toString());
									// Adds the account to the remembered slots unless it is
									// already listed.
									saveUsernameOfPwd(etUserName.getText().toString(), etUserPswd.getText().toString());
									msg.what = 1;
									// The session user id comes from the top-level id of the
									// reply, not from the nested user object.
									application.setsUserId(json.getString("id"));
									application.setUserPassWord(etUserPswd.getText().toString());
									loginHandler.sendMessage(msg);
									break;
								default:
									loginHandler.sendMessage(msg);
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// An unparsable or incomplete reply is reported with the same
								// message as a timeout.
								theServerLinkHandler.sendEmptyMessage(1);
							}
						}
					}
				};
				loadinThread.start();
			} else {
				Toast.makeText(LoadingActivity.this, "当前没有可用网络！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Writes only to preferences; StartActivity.autoLoginInfo and autoLoginTotal are left
	 * unchanged. The new account takes slot 0 and the existing entries move up one slot. With 3
	 * saved accounts, entries 0 to 2 go to slots 1 to 3. With 5, the loop stops early, so entries
	 * 0 to 3 fill slots 1 to 4 and the fifth is dropped. An account already in the list is not
	 * moved.
	 */
	public void saveUsernameOfPwd(String username , String password){
		boolean check = checkUsername(username);
		if (!check) {
			if (autoLoginTotal==0) {
				SharedPreferencesUtil.setValue(this, "username0", username);
				SharedPreferencesUtil.setValue(this, "password0", password);
			}else if (autoLoginTotal==5) {
				SharedPreferencesUtil.setValue(this, "username0", username);
				SharedPreferencesUtil.setValue(this, "password0", password);
				
				for (int i = 0; i < autoLoginTotal-1; i++) {
					AutoLoginInfo ai = StartActivity.autoLoginInfo.get(i);
					SharedPreferencesUtil.setValue(this, "username"+(i+1), ai.getUsername());
					SharedPreferencesUtil.setValue(this, "password"+(i+1), ai.getPassword());
				}
			}else {
				SharedPreferencesUtil.setValue(this, "username0", username);
				SharedPreferencesUtil.setValue(this, "password0", password);
				for (int i = 0; i < autoLoginTotal; i++) {
					AutoLoginInfo ai = StartActivity.autoLoginInfo.get(i);
					SharedPreferencesUtil.setValue(this, "username"+(i+1), ai.getUsername());
					SharedPreferencesUtil.setValue(this, "password"+(i+1), ai.getPassword());
				}
			}
		}
	}
	
	
	/**
	 * Exact, case-sensitive match against the first autoLoginTotal entries, returning true at the
	 * first hit. With no saved accounts it returns false.
	 */
	public boolean checkUsername(String username){
		boolean f =false;
		for (int i = 0; i < autoLoginTotal; i++) {
			AutoLoginInfo ai = StartActivity.autoLoginInfo.get(i);
			if (ai.getUsername().equals(username)) {
				f = true;
				return f;
			}
		}
		return f;
	}
	
	
	/**
	 * Runs on the UI thread for server answers sent by the worker thread. It always dismisses the
	 * Loading object first; then what 1 opens the next screen and any other value shows errMsg.
	 */
	@SuppressLint("HandlerLeak")
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading != null) {
				loading.dismiss();
				loading = null;
			}
			switch (msg.what) {
			case 1:
				if(loadinThread!=null){
					// Records the measured size of the video icon view in the application for
					// later use as thumbnail dimensions.
					application.setVideoThumbnailWidth(ibVideoIcon.getWidth());
					application.setVideoThumbnailHeight(ibVideoIcon.getHeight());
					// The account named exactly test2 goes to RecordingListActivity instead. The
					// break leaves the switch, so the success toast, setUserPhone and clearing of
					// the fields are all skipped.
					if (etUserName.getText().toString().equals("test2")) {
				         Intent intent = new Intent();
     					 intent.setClass(LoadingActivity.this, RecordingListActivity.class);
     					 startActivity(intent);
     					break;
					}
					Toast.makeText(LoadingActivity.this, errMsg,
							Toast.LENGTH_SHORT).show();
					// The typed username is stored as the user's phone.
					application.setUserPhone(etUserName.getText().toString());
					Intent intent = new Intent();
					intent.setClass(LoadingActivity.this, IndexActivity.class);
					// userInfoBean is the single instance filled by the worker thread, passed
					// along as an extra.
					intent.putExtra("userInfoBean", userInfoBean);
					startActivity(intent);
					// The fields are cleared after IndexActivity starts, so coming back to this
					// screen shows empty inputs.
					etUserName.setText("");
					etUserPswd.setText("");
				}else{ 
					 Toast.makeText(LoadingActivity.this, "用户已取消登陆！", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				System.out.println("**-------*");
				Toast.makeText(LoadingActivity.this, errMsg,Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	
	/**
	 * Deletes a saved account after confirmation, then rewrites slots 0 to 4 from the shortened
	 * list. For example, with 3 accounts, deleting index 1 writes the remaining two to slots 0 and
	 * 1 and empty strings to slots 2 to 4.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,final int arg2,
				long arg3) {
			new AlertDialog.Builder(LoadingActivity.this)
				.setTitle("确认")
				.setMessage("是否删除"+"\""+StartActivity.autoLoginInfo.get(arg2).getUsername()+"\""+"账号")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// arg2 is final, so the dialog callback removes the row that was
						// long-pressed. The count is refreshed right after so that getCount and
						// later checks match the shorter list.
						StartActivity.autoLoginInfo.remove(arg2);
						autoLoginAdapter.notifyDataSetChanged();
						autoLoginTotal = StartActivity.autoLoginInfo.size();
						for (int i = 0; i < 5; i++) {
							if (i>=autoLoginTotal) {
								SharedPreferencesUtil.setValue(LoadingActivity.this, "username"+i, "");
								SharedPreferencesUtil.setValue(LoadingActivity.this, "password"+i, "");
							}else {
								AutoLoginInfo ai = StartActivity.autoLoginInfo.get(i);
								SharedPreferencesUtil.setValue(LoadingActivity.this, "username"+i, ai.getUsername());
								SharedPreferencesUtil.setValue(LoadingActivity.this, "password"+i, ai.getPassword());
							}
						}
					}
				}).setNegativeButton("否", null).show();
			
			// Returning false reports the long press as not consumed.
			return false;
		}
	};
	
	
	
	
	/**
	 * Checks the username before the password, so at most one toast is shown. Only an exactly
	 * empty value is rejected; whitespace counts as filled.
	 */
	private boolean verificationInfo() {
		boolean f = false;
		if ("".equals(etUserName.getText().toString())) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if ("".equals(etUserPswd.getText().toString())) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else {
			f = true;
		}
		return f;
	}

	/**
	 * One Intent is shared by all clicks, and setClass replaces its target each time, so each
	 * launch goes to the screen just chosen.
	 */
	private class LoadingClickListener implements View.OnClickListener {
		Intent intent = new Intent();

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.loading_btn:
				login();
				break;
			// The arrow image and the list button run the same toggle of the saved-account list.
			case R.id.showUserNameList:
				if (auto_login_lv.getVisibility()==View.GONE) {
					auto_login_lv.setVisibility(View.VISIBLE);
				}else {
					auto_login_lv.setVisibility(View.GONE);
				}
				
				break;
			case R.id.auto_login_list_btn:
				if (auto_login_lv.getVisibility()==View.GONE) {
					auto_login_lv.setVisibility(View.VISIBLE);
				}else {
					auto_login_lv.setVisibility(View.GONE);
				}
				
				break;
			case R.id.register_btn:
				intent.setClass(LoadingActivity.this,StudentRegisterNext.class);
				startActivity(intent);
				break;
			case R.id.forget_pswd_btn:
				intent.setClass(LoadingActivity.this,ForgetPassWordActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger lift that no child view consumed hides the keyboard and, when accounts are
		// saved, toggles the list.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			Utils.closeSoftInput(LoadingActivity.this);
			if (autoLoginTotal==0) {
				
			}else {
				if (auto_login_lv.getVisibility()==View.GONE) {
					auto_login_lv.setVisibility(View.VISIBLE);
				}else {
					auto_login_lv.setVisibility(View.GONE);
				}
			}
			
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Undoes the push made in onCreate and clears the pending credentials, so a later instance
		// does not log in with values left by this one.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		username = null;
		password = null;
		if (loading!=null) {
			loading.dismiss();
			loading = null;
		}
		super.onDestroy();
	}
	
	private class AutoLoginAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			
			// Uses the cached count rather than the list size, so autoLoginTotal must be refreshed
			// whenever the list changes.
			return autoLoginTotal;
		}

		@Override
		public Object getItem(int arg0) {
			
			return StartActivity.autoLoginInfo.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			AutoLoginInfo ai = StartActivity.autoLoginInfo.get(arg0);
			// A new row is inflated on every call; the recycled view in arg1 is not reused.
			View view = LayoutInflater.from(LoadingActivity.this).inflate(R.layout.auto_login_item, null);
			TextView username = view.findViewById(R.id.auto_login_tv);
			username.setText(ai.getUsername());
			
			return view;
		}
		
	}
	
	
	/**
	 * Focusing the username field hides the drop-down.
	 */
	private View.OnFocusChangeListener ofcl = new  View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				auto_login_lv.setVisibility(View.GONE);
			}
		}
	};
	
	private TextWatcher tw = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		// Any change to the username hides the drop-down, including setText from a picked row or
		// from auto-login.
		@Override
		public void afterTextChanged(Editable arg0) {
			auto_login_lv.setVisibility(View.GONE);
		}
	};
}
