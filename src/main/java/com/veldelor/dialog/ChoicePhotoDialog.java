/*
 * Offers two buttons and reports the choice to the listener after closing.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bradedex.tutor.R;
import com.veldelor.listener.MyListener;

/**
 * 选择图片：相册(0)或拍照(1)，由监听者打开对应的页面
 */
public class ChoicePhotoDialog extends Dialog implements View.OnClickListener {

	private MyListener listener;

	public ChoicePhotoDialog(Activity activity, MyListener listener) {
		super(activity);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_photo_dialog);
		findViewById(R.id.choice_xiangce_btn).setOnClickListener(this);
		findViewById(R.id.choice_xiangji_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// choice_xiangce_btn sends 0 and the other registered button sends 1, with null as the
		// first argument. The dialog is dismissed first, so the listener can open a new screen
		// over it.
		listener.refreshActivity(null, v.getId() == R.id.choice_xiangce_btn ? 0 : 1);
	}
}
