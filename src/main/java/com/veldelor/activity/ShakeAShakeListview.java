/*
 * Lists the video files found in the current user's folder on external storage, in the reverse of
 * the order the file scan returns them. The folder path is built from the user phone value held by
 * the application object. When no files are found, the list stays empty and a toast is shown.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.ShakeAShakeAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.GetAllMp4FileUtil;

import java.util.Vector;

public class ShakeAShakeListview extends Activity
{

	@ViewInject(R.id.shake_listview_back_btn)
	private ImageView imgBtnShakeListviewBack;

	@ViewInject(R.id.shakeListView)
	private ListView shakeListView;
	private final String tag = "ShakeAShakeListview";
	private ShakeAShakeAdapter shakeAdapter;
	private UserInfoApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_a_shake_listview);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		imgBtnShakeListviewBack.setImageDrawable(this.getResources().getDrawable(R.drawable.back_bg));

		application = (UserInfoApplication) getApplicationContext();
		getAllVideo();
	}

	private void getAllVideo()
	{
		// The folder is the external storage root, then "/Atutor/", the user phone value and a
		// trailing slash; for a root of /storage/emulated/0 and a value P it is
		// /storage/emulated/0/Atutor/P/.
		Vector<String> vecFile = GetAllMp4FileUtil.GetVideoFileName(Environment.getExternalStorageDirectory().getPath() + "/Atutor/" + application.getUserPhone() + "/");
		Vector<String> descVecFile = new Vector<String>();
		// Copies the names back to front: for a scan result [a, b, c], i=0 takes index 2 (c), i=1
		// takes b and i=2 takes a.
		for (int i = 0; i < vecFile.size(); i++)
		{
			descVecFile.add(vecFile.get(vecFile.size() - i - 1));
		}
		Log.i(tag, "-------descVecFile.size()--------" + descVecFile.size());
		shakeAdapter = new ShakeAShakeAdapter(this, descVecFile);
		shakeListView.setAdapter(shakeAdapter);
		// The adapter is set even for an empty vector, so the list shows no rows alongside the
		// toast.
		if (descVecFile.size() == 0)
		{
			Toast.makeText(this, "没有学习记录", Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.shake_listview_back_btn)
	private void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.shake_listview_back_btn:
				finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Pops this screen from the stack manager to match the push in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
