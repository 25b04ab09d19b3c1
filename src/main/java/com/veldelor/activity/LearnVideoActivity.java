/*
 * Hosts the study video fragment as the whole screen and registers with ScreenStopManager while
 * alive. downLoadVideo just passes the call on to the fragment's static method.
 */
package com.veldelor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.StudyVideoFragment;

/**
 * 学习视频界面，内容同发现页的学习视频
 */
public class LearnVideoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		// After recreation the fragment manager restores the fragment itself, so the fragment is
		// only added on a first start.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StudyVideoFragment()).commit();
		}
	}

	public static void downLoadVideo(LearnVideoActivity activity, String url) {
		StudyVideoFragment.downLoadVideo(activity, url);
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
