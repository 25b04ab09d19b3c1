/*
 * Changes the signed-in user's password. onClick checks the three fields, then posts the user id
 * with the old and new passwords on a worker thread. handler runs on the main thread and shows the
 * server message. On success it writes the new password to every place a copy is kept
 * (UserInfoApplication, the auto-login preference, the saved account slots and
 * StartActivity.autoLoginInfo) and then finishes.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AutoLoginInfo;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.common.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 修改密码
 */
public class UploadPassWordActivity extends Activity {
	@ViewInject(R.id.edtOldPassWord)
	private EditText edtOldPassWord;
	@ViewInject(R.id.edtNewPassWord)
	private EditText edtNewPassWord;
	@ViewInject(R.id.edtQueryNewPassWord)
	private EditText edtQueryNewPassWord;
	private UserInfoApplication application;
	private CommonLoading commonLoading = new CommonLoading();
	private String errMsg;
	/**
	 * Kept as a field so that handler stores the same value that was sent.
	 */
	private String newPassWord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_password);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		application = (UserInfoApplication) getApplicationContext();
	}

	@OnClick({ R.id.upload_pswd_back_btn, R.id.save_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.upload_pswd_back_btn:
			finish();
			break;
		case R.id.save_btn:
			final String oldPassWord = edtOldPassWord.getText().toString();
			newPassWord = edtNewPassWord.getText().toString();
			// The old password is only checked for being non-empty; whether it is correct is left
			// to the server.
			if (oldPassWord.length() == 0 || newPassWord.length() == 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (!newPassWord.equals(edtQueryNewPassWord.getText().toString())) {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else {
				commonLoading.createLoading(this, "提交中...");
				new Thread() {
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userId", application.getsUserId()));
						params.add(new BasicNameValuePair("oldPassword", oldPassWord));
						params.add(new BasicNameValuePair("newPassword", newPassWord));
						String result = CommanHttpPostOrGet.doPost(getString(R.string.prefix) + "user/updatePassword", params);
						Message msg = new Message();
						// "{}" is taken as no reply from the server and becomes -1; otherwise
						// errcode becomes msg.what, and 1 means success.
						if ("{}".equals(result)) {
							msg.what = -1;
						} else {
							Map<String, String> map = CommomJson.jsonToMap(result);
							errMsg = map.get("errmsg");
							msg.what = Integer.valueOf(map.get("errcode"));
						}
						handler.sendMessage(msg);
					}
				}.start();
			}
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			if (msg.what == -1) {
				Toast.makeText(UploadPassWordActivity.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
			} else {
				// The server's errmsg is shown on success and on failure alike.
				Toast.makeText(UploadPassWordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				if (msg.what == 1) {
					application.setUserPassWord(newPassWord);
					// 自动登录和已存账号也用新密码
					SharedPreferencesUtil.setValue(UploadPassWordActivity.this, "autopassword", newPassWord);
					// Saved accounts sit in slots username0 to username4, each with a matching
					// password slot. Every slot whose username equals the user's phone gets the
					// new password, so two slots holding the same phone are both updated.
					for (int i = 0; i < 5; i++) {
						if (application.getUserPhone().equals(SharedPreferencesUtil.getValue(UploadPassWordActivity.this, "username" + i))) {
							SharedPreferencesUtil.setValue(UploadPassWordActivity.this, "password" + i, newPassWord);
						}
					}
					// Entries are changed in place using the same phone match, so anything else
					// holding this list sees the new password.
					for (AutoLoginInfo ai : StartActivity.autoLoginInfo) {
						if (application.getUserPhone().equals(ai.getUsername()))
							ai.setPassword(newPassWord);
					}
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Closes the dialog in case the activity ends while the request is pending.
		commonLoading.dismiss();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
