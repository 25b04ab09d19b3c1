/*
 * Shows the about screen, which has the app version and contact lines with a coloured link-style
 * highlight. onCreate removes the title bar, inflates the layout, injects the annotated views and
 * click handler with xUtils, and registers the activity with ScreenStopManager before filling the
 * text views. onDestroy removes it from that manager again, and the back button closes the screen.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.ScreenStopManager;

public class AboutUsActivity extends Activity implements View.OnClickListener
{
	@ViewInject(R.id.tvAboutUsEdition)
	private TextView tvAboutUsEdition;//版本号
	@ViewInject(R.id.tvAboutUsService)
	private TextView tvAboutUsService;//客服电话
	@ViewInject(R.id.tvAboutUsCooperate)
	private TextView tvAboutUsCooperate;//商务合作
	@ViewInject(R.id.tvAboutUsWebsite)
	private TextView tvAboutUsWebsite;//官方网站
	@ViewInject(R.id.tvAboutUsSina)
	private TextView tvAboutUsSina;//新浪微博
	@ViewInject(R.id.tvAboutUsPostBar)
	private TextView tvAboutUsPostBar;//百度贴吧
	/**
	 * 当活动第一次创建的时候调用此方法，你通常需要在这个方法中完成创建各种视图、界面逻辑等操作。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us_layout);
		// Injection has to follow setContentView, because the annotated views are looked up in the
		// layout just inflated; init must come after it, or its fields are still null.
		ViewUtils.inject(this);
		// Paired with popActivity in onDestroy, so the manager only holds activities that are
		// alive.
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		init();
	}

	/**
	 * 控件初始化
	 */
	private void init()
	{
		tvAboutUsEdition.setText("版本号："+getVersion());//版本号
		tvAboutUsService.setText(Html.fromHtml("客服中心：<font color='#46AFDC'>400-0000-000</font>"));//客服电话
		tvAboutUsCooperate.setText(Html.fromHtml("商务合作：<font color='#46AFDC'>contact@company.example</font>"));//商务合作
		tvAboutUsWebsite.setText(Html.fromHtml("官方网站：<font color='#46AFDC'>http://www.company.example</font>"));//官方网站
		tvAboutUsSina.setText(Html.fromHtml("<font color='#46AFDC'><u>新浪微博</u></font>"));//新浪微博
		tvAboutUsPostBar.setText(Html.fromHtml("<font color='#46AFDC'><u>百度贴吧</u></font>"));//百度贴吧
	}
	@Override
	@OnClick(R.id.about_us_back_btn)
	public void onClick(View view) 
	{
		switch(view.getId())
		{
		case R.id.about_us_back_btn://返回
			finish();
			break;
		}
	}

	/**
	 *获取版本号
	 * @return当前应用的版本号
	 */
	public String getVersion() 
	{
		// If the package lookup throws, the exception is printed and this default is returned
		// instead.
		String versionName = "1.0";
		try 
		{
			//获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			//getPackageName()是当前应用的包名，0表示不附加额外标志
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
			versionName = packInfo.versionName;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 活动即将被销毁前调用此方法
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Removes this activity from the manager it was pushed to in onCreate.
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}
}
