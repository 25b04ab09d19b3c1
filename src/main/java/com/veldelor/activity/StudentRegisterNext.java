/*
 * Registers a student account over two screens inside one activity. The first layout collects
 * phone and password and, once they are valid, is swapped for the second layout. On that layout
 * the user types a nickname, while area and grade come back from AreaActivity and GradeActivity
 * through onActivityResult. register posts all the values on a worker thread and stores the server
 * message in errMsg. handler then reacts on the main thread: on success it hands the credentials
 * to LoadingActivity and opens RegisterSuccessActivity.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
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
 * 学生注册：第一步账号密码，第二步昵称、地区、年级
 */
public class StudentRegisterNext extends Activity {
	@ViewInject(R.id.register_user_phone_et)
	private EditText etPhone;
	@ViewInject(R.id.register_user_pswd_et)
	private EditText etPswd;
	@ViewInject(R.id.register_user_query_pswd_et)
	private EditText etQueryPswd;
	@ViewInject(R.id.register_user_name_et)
	private EditText etName;
	@ViewInject(R.id.register_user_address_tv)
	private TextView tvAddress;
	@ViewInject(R.id.register_user_grade_tv)
	private TextView tvGrade;
	/**
	 * username and password are captured at step one and kept across the layout swap, because
	 * their EditTexts are no longer on screen afterwards.
	 */
	private String username;
	private String password;
	/**
	 * Null until a choice returns; the finish step checks only provinceId and classId for null.
	 */
	private String provinceId;
	private String phaseId;
	private String classId;
	private String errMsg;
	private CommonLoading commonLoading = new CommonLoading();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.student_register_next);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
	}

	/**
	 * The second layout's buttons are listed here too; they respond only after the re-inject in
	 * the register_next_btn case.
	 */
	@OnClick({ R.id.register_back_btn, R.id.register_next_btn, R.id.register_finish_back_btn,
			R.id.register_choice_address_btn, R.id.register_choice_grade_btn, R.id.register_finish_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back_btn:
		case R.id.register_finish_back_btn:
			finish();
			break;
		case R.id.register_next_btn:
			// Username is trimmed but the password is kept as typed, and the confirm field is
			// compared with it unchanged, so "abc " and "abc" don't match.
			username = etPhone.getText().toString().trim();
			password = etPswd.getText().toString();
			if (username.length() == 0) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			} else if (password.length() == 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (!password.equals(etQueryPswd.getText().toString())) {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else {
				// 第二步
				setContentView(R.layout.student_register_finish);
				// Re-binds the annotated fields and click handlers to the views of the new layout;
				// without it, etName, tvAddress and tvGrade would not refer to the second screen's
				// views.
				ViewUtils.inject(this);
			}
			break;
		case R.id.register_choice_address_btn:
			// Request code 3 marks an area pick and 4 a grade pick; onActivityResult tells the two
			// apart by these numbers.
			startActivityForResult(new Intent(this, AreaActivity.class), 3);
			break;
		case R.id.register_choice_grade_btn:
			startActivityForResult(new Intent(this, GradeActivity.class), 4);
			break;
		case R.id.register_finish_btn:
			if (etName.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
			} else if (provinceId == null) {
				Toast.makeText(this, "请选择地区", Toast.LENGTH_SHORT).show();
			} else if (classId == null) {
				Toast.makeText(this, "请选择年级", Toast.LENGTH_SHORT).show();
			} else {
				register(etName.getText().toString().trim());
			}
			break;
		}
	}

	private void register(final String uname) {
		commonLoading.createLoading(this, "注册中...");
		new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("uname", uname));
				params.add(new BasicNameValuePair("provinceId", provinceId));
				params.add(new BasicNameValuePair("phaseId", phaseId));
				params.add(new BasicNameValuePair("classGradeId", classId));
				// A blocking post, run here off the main thread.
				String result = CommanHttpPostOrGet.doPost(getString(R.string.prefix) + "user/register", params);
				Message msg = new Message();
				// A "{}" result is taken as no reply from the server and maps to -1; any other
				// result puts its errcode in msg.what, and handler treats 1 as success.
				if ("{}".equals(result)) {
					msg.what = -1;
				} else {
					Map<String, String> map = CommomJson.jsonToMap(result);
					// Written on the worker thread before sendMessage, so handler can read it when
					// it runs.
					errMsg = map.get("errmsg");
					msg.what = Integer.valueOf(map.get("errcode"));
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			if (msg.what == -1) {
				Toast.makeText(StudentRegisterNext.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				// 回到登录界面时用新账号登录
				LoadingActivity.username = username;
				LoadingActivity.password = password;
				startActivity(new Intent(StudentRegisterNext.this, RegisterSuccessActivity.class));
				finish();
			} else {
				Toast.makeText(StudentRegisterNext.this, errMsg, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that returns no data, keeps any earlier choice.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 3) {
			provinceId = data.getStringExtra("provinceId");
			tvAddress.setText(data.getStringExtra("provinceName"));
		} else if (requestCode == 4) {
			phaseId = data.getStringExtra("phaseId");
			classId = data.getStringExtra("classId");
			tvGrade.setText(data.getStringExtra("className"));
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the loading dialog in case the activity ends while register is still waiting for
		// a reply.
		commonLoading.dismiss();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
