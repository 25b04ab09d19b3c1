/*
 * Reuses the takeover layout as a reconnect prompt. Its button resets
 * IndexActivity.DISCON_CONNECT_TIME to 0, starts ConnectService, and dismisses the dialog.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bradedex.tutor.R;
import com.veldelor.activity.IndexActivity;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.service.ConnectService;

/**
 * 类说明 断线后重连提示框
 */
public class ResetConnectDialog extends Dialog {

	private Button btnQuery;
	// 提示的语句
	private String content;
	private Button dial_phone_btn;
	/**
	 * Stored, but the click handler uses ScreenStopManager's current activity instead.
	 */
	private Context context;

	public ResetConnectDialog(Context context) {
		super(context);
		this.context=context;

	}
	public ResetConnectDialog(Context context,String content) {
		super(context);
		this.content=content;
		this.context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.remote_login);
		// The button is the only way to close the dialog, so the reconnect attempt cannot be
		// skipped by pressing back.
		setCancelable(false);
		btnQuery = (Button) findViewById(R.id.btnReLanding);
		dial_phone_btn = (Button) findViewById(R.id.dial_phone_btn2);
		if (content!=null&&content.length()>0) {
			dial_phone_btn.setText(content);
		}
		btnQuery.setText("点击重连");
		btnQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//将时间置为0，从新的点开启服务
				IndexActivity.DISCON_CONNECT_TIME = 0;
				// The service is started from whatever activity ScreenStopManager reports as
				// current, not from the context passed to the dialog.
				Intent service = new Intent(ScreenStopManager.getScreenStopManager().currentActivity(),ConnectService.class);
				ScreenStopManager.getScreenStopManager().currentActivity().startService(service);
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
