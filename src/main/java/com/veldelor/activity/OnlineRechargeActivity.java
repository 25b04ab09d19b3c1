/*
 * Shows the recharge fragment as the whole screen and registers with ScreenStopManager while
 * alive. The fragment is added only on a first start, since a recreated activity gets it back from
 * the fragment manager.
 */
package com.veldelor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.RechargeFragment;

/**
 * 在线充值界面，内容同 HomeActivity 的充值页
 */
public class OnlineRechargeActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RechargeFragment()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
