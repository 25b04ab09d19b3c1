/*
 * Resets a password by user name. The change button checks, in order, that the trimmed user name
 * is filled in, that the new password is not empty, and that it exactly equals the confirmation.
 * It then posts username and newPassword from a background thread. handler receives the result on
 * the main thread and closes the loading dialog. It shows a timeout notice for -1 or the server's
 * message otherwise, and closes the screen when errcode is 1.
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
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.ScreenStopManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 忘记密码：按用户名重设密码
 */
public class ForgetPassWordActivity extends Activity {
	@ViewInject(R.id.forget_user_phone_et)
	private EditText etPhone;
	@ViewInject(R.id.forget_user_pswd_et)
	private EditText etPswd;
	@ViewInject(R.id.forget_user_query_pswd_et)
	private EditText etQueryPswd;
	private CommonLoading commonLoading = new CommonLoading();
	private String errMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forget_password);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
	}

	@OnClick({ R.id.forget_back_btn, R.id.forget_change_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_back_btn:
			finish();
			break;
		case R.id.forget_change_btn:
			final String phone = etPhone.getText().toString().trim();
			// The password is not trimmed, so leading or trailing spaces are kept and must also
			// appear in the confirmation.
			final String pswd = etPswd.getText().toString();
			if (phone.length() == 0) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			} else if (pswd.length() == 0) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
			} else if (!pswd.equals(etQueryPswd.getText().toString())) {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else {
				commonLoading.createLoading(this, "提交中...");
				new Thread() {
					public void run() {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("username", phone));
						params.add(new BasicNameValuePair("newPassword", pswd));
						String result = CommanHttpPostOrGet.doPost(getString(R.string.prefix) + "user/forgetPassword", params);
						Message msg = new Message();
						// "{}" from doPost means the server did not answer, and it maps to -1.
						if ("{}".equals(result)) {
							msg.what = -1;
						} else {
							Map<String, String> map = CommomJson.jsonToMap(result);
							// Stored before sendMessage, so handler shows the message belonging to
							// this reply.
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
				Toast.makeText(ForgetPassWordActivity.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ForgetPassWordActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				if (msg.what == 1) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Closes the loading dialog if the screen is destroyed while a request is still pending.
		commonLoading.dismiss();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
