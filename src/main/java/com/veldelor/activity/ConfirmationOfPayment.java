/*
 * Shows the payment confirmation layout with a back button that closes the screen.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.bradedex.tutor.R;

public class ConfirmationOfPayment extends Activity {
	private ImageButton btnConfirmationPaymentBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirmation_of_payment);
		// Must run before the button is used below, since it is the only place the field is set.
		getId();
		btnConfirmationPaymentBack.setImageDrawable(getResources().getDrawable(R.drawable.back_bg));
		btnConfirmationPaymentBack.setOnClickListener(new QueryPaymentListener());
	}
	//获取各个控件的ID
	private void getId(){
		btnConfirmationPaymentBack = (ImageButton)findViewById(R.id.confirmation_payment_back_btn);
	}
	//按钮点击事件
	private class QueryPaymentListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The back button just finishes the activity, returning to the previous screen.
			case R.id.confirmation_payment_back_btn:
				ConfirmationOfPayment.this.finish();
				break;
			}
		}
	}
}
