/*
 * Asks for a new nickname and returns it to the caller without saving it. Save rejects an empty
 * trimmed name with a message. Otherwise it finishes with RESULT_OK and the name under
 * "nameResult". The back button finishes without setting a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.ScreenStopManager;

/**
 * 修改昵称：新昵称以 "nameResult" 返回，由调用界面保存
 */
public class ModifyUserNameActivity extends Activity {
	@ViewInject(R.id.new_name_et)
	private EditText etNewName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_name);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
	}

	@OnClick({ R.id.change_name_back_btn, R.id.save_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_name_back_btn:
			finish();
			break;
		case R.id.save_btn:
			// Trimmed, so a name made only of spaces counts as empty.
			String name = etNewName.getText().toString().trim();
			if (name.length() == 0) {
				Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("nameResult", name);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
