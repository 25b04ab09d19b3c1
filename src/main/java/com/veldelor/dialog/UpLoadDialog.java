/*
 * Asks whether to update and hands the answer to the listener after closing itself.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bradedex.tutor.R;
import com.veldelor.listener.UpLoadListener;

/**
 * 发现新版本：确定回调 null，取消回调本对话框
 */
public class UpLoadDialog extends Dialog implements View.OnClickListener {
	private UpLoadListener listener;

	public UpLoadDialog(Context context, UpLoadListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("发现新版本，是否更新？");
		setContentView(R.layout.onload_new_editon);
		// Not cancellable, so the back key can't close it without a callback.
		setCancelable(false);
		findViewById(R.id.dial_query_btn2).setOnClickListener(this);
		findViewById(R.id.dial_cancle_btn2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// Confirm passes null; any other click, here only the cancel button, passes this dialog.
		listener.refreshActivity(v.getId() == R.id.dial_query_btn2 ? null : this);
	}
}
