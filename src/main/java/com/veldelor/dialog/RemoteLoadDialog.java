/*
 * Tells the user the session was taken over elsewhere. The single button closes every activity
 * except LoadingActivity through ScreenStopManager, stops the connection service if one is
 * running, and dismisses the dialog.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bradedex.tutor.R;
import com.veldelor.activity.LoadingActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;

/**
 * 类说明 当被其他人顶掉后提示框
 */
public class RemoteLoadDialog extends Dialog {

	private Button btnQuery;
	// 提示的语句
	private String content;
	private Button dial_phone_btn;

	public RemoteLoadDialog(Context context) {
		super(context);

	}
	public RemoteLoadDialog(Context context,String content) {
		super(context);
		this.content=content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_login);
		// Back and outside touches do not close the dialog, so the button is the only way out.
		setCancelable(false);
		btnQuery = (Button) findViewById(R.id.btnReLanding);
		dial_phone_btn = (Button) findViewById(R.id.dial_phone_btn2);
		// A null or empty message leaves the layout's own text on the button.
		if (content!=null&&content.length()>0) {
			dial_phone_btn.setText(content);
		}
		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ScreenStopManager.getScreenStopManager().popAllActivityExceptOne(LoadingActivity.class);
				if (UserInfoApplication.connectService != null) {
					UserInfoApplication.connectService.stopSelf();
				}
				dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			System.out.println("返回键执行了！！！");
		}
		return false;
	}

}
