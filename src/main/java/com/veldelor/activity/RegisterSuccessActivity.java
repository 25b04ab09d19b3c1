/*
 * Shows the registration-success screen without a title bar; its back button finishes the activity
 * and returns to the screen below it.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.bradedex.tutor.R;

public class RegisterSuccessActivity extends Activity implements View.OnClickListener{
	private ImageButton register_success_back_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register_success_layout);
		
		register_success_back_btn=findViewById(R.id.register_success_back_btn);
		// The activity itself is the listener, and onClick acts only on this button's id.
		register_success_back_btn.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_success_back_btn:
			finish();
			break;

		}
	}
}
