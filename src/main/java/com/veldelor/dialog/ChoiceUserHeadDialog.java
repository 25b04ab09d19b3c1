/*
 * Shows three buttons: two report a source index to the listener, and the third only closes the
 * dialog.
 */
package com.veldelor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bradedex.tutor.R;
import com.veldelor.listener.ChoiceUserHeadListener;

/**
 * 选择头像来源：相册 0，相机 1
 */
public class ChoiceUserHeadDialog extends Dialog implements View.OnClickListener {
	private ChoiceUserHeadListener listener;

	public ChoiceUserHeadDialog(Context context, ChoiceUserHeadListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_user_head);
		findViewById(R.id.from_the_camera_btn).setOnClickListener(this);
		findViewById(R.id.photo_graph_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// from_the_camera_btn sends 0 and photo_graph_btn sends 1; choiceEquipment receives these
		// indexes, whatever the button labels read.
		case R.id.from_the_camera_btn:
			listener.choiceEquipment(0);
			break;
		case R.id.photo_graph_btn:
			listener.choiceEquipment(1);
			break;
		}
		// Runs after every click, so cancel closes the dialog without calling the listener, and
		// the other two close it after the listener returns.
		dismiss();
	}
}
