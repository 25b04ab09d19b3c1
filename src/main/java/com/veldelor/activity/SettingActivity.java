/*
 * Shows the settings screen with the installed version name, a back button, feedback and about-us
 * entries, and an update check. The check runs an HTTP GET on a worker thread, sorts the reply
 * into one of three message codes and posts it to the handler, which dismisses the loading
 * indicator and reacts on the UI thread. Before posting, the worker stores the server version, the
 * download URL and whether that URL is reachable in fields. The handler reads those fields, and
 * the update dialog's listener later reads the URL to open it.
 */
package com.veldelor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.dialog.UpLoadDialog;
import com.veldelor.listener.UpLoadListener;
import com.veldelor.utils.IntentUtils;
import com.veldelor.utils.URLAvailability;

import java.util.Map;

public class SettingActivity extends Activity implements View.OnClickListener
{
	@ViewInject(R.id.tvSettingUpdateVal)
	private TextView tvSettingUpdateVal;
	/**
	 * Message codes for the handler: DOWNLOAD means the server named a version other than "1.0" or
	 * "1", and NOTDOWNLOAD means there is nothing to fetch; -1, used literally, means the server
	 * replied "{}".
	 */
	private final int DOWNLOAD = 1;
	private final int NOTDOWNLOAD = 3;
	private String newEdition;
	private CommonLoading commonLoading;
	/**
	 * Written on the worker thread from a reachability probe of the download URL; read by the
	 * handler only for DOWNLOAD.
	 */
	private boolean isUpLoadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_layout);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(SettingActivity.this);
		init();
	}

	/**
	 * The loading helper must exist before any click, since getTheVersionNumber and loadingDismiss
	 * both use it.
	 */
	private void init()
	{
		commonLoading = new CommonLoading();
		tvSettingUpdateVal.setText("当前版本：" + getVersion());
	}

	@OnClick(
	{ 2131559370, 2131559371, 2131559375, 2131559378, 2131559381 })
	@Override
	public void onClick(View arg0)
	{

		// Only these four ids act; any other id bound by the annotation passes through the switch
		// doing nothing.
		switch (arg0.getId())
		{
			case R.id.setting_back_btn:
			{
				finish();
				break;
			}
			case R.id.rlSettingUpdate:
			{
				getTheVersionNumber();
				break;
			}
			case R.id.rlSettingFeedback:
			{
				IntentUtils.toActivity(SettingActivity.this, FeedBackActivity.class, null, false);
				break;
			}
			case R.id.rlSettingAboutUs:
			{
				IntentUtils.toActivity(SettingActivity.this, AboutUsActivity.class, null, false);
				break;
			}
		}
	}

	public void getTheVersionNumber()
	{
		// Shown here and dismissed by the handler for every message code, or by onDestroy if the
		// screen closes first.
		commonLoading.createLoading(this, "检查更新中...");
		new Thread()
		{
			public void run()
			{
				// The reply is compared by string equality: exactly "{}" posts -1, an empty string
				// posts NOTDOWNLOAD, and anything else is parsed as a JSON object.
				String versionJson = CommanHttpPostOrGet.doGet(getResources().getString(R.string.prefix) + "version/checkUpdate");
				if (versionJson.equals("{}"))
				{
					Message msg = new Message();
					msg.what = -1;
					handler.sendMessage(msg);
				} else if ("".equals(versionJson))
				{
					Message msg = new Message();
					msg.what = NOTDOWNLOAD;
					handler.sendMessage(msg);
				} else
				{

					// For a reply whose "versionNumber" is "2.3", edtion is "2.3", so newEdition
					// becomes "2.3" and the "url" entry is probed.
					Map<String, String> versionMap = CommomJson.jsonToMap(versionJson);
					String edtion = versionMap.get("versionNumber");
					// A server version of "1.0" or "1", or none, always means there is nothing to
					// download.
					if (edtion == null || edtion.equals("1.0") || edtion.equals("1"))
					{
						Message msg = new Message();
						msg.what = NOTDOWNLOAD;
						handler.sendMessage(msg);
					} else
					{
						newEdition = edtion;
						Message msg = new Message();
						// Both fields are set before sendMessage, so the handler and the dialog
						// listener see them when they run.
						sUpLoadUrl = versionMap.get("url");
						isUpLoadUrl = URLAvailability.isConnect(sUpLoadUrl);
						System.out.println(sUpLoadUrl);
						msg.what = DOWNLOAD;
						handler.sendMessage(msg);

					}
				}
			}
		}.start();
	}

	private Handler handler = new Handler()
	{

		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			loadingDismiss();
			switch (msg.what)
			{
				case -1:
				{
					Toast.makeText(SettingActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
					break;
				}
				case DOWNLOAD:
				{
					// The screen was left while the check ran: no dialog on a closed window.
					if (isFinishing())
						break;
					if (!isUpLoadUrl)
					{
						Toast.makeText(SettingActivity.this, "APK地址不正确", Toast.LENGTH_SHORT).show();
						break;
					}
					// Versions are compared as strings, not ordered: installed "2.3" against
					// server "2.3" gives the up-to-date toast, while any differing string such as
					// "2.2" opens the update dialog.
					String deitionOld = getVersion();
					if (!deitionOld.equals(newEdition))
					{
						Dialog dialog = new UpLoadDialog(SettingActivity.this, myListener);
						dialog.show();
					} else
						Toast.makeText(SettingActivity.this, "当前版本为最新版本,无需更新.", Toast.LENGTH_SHORT).show();
					break;
				}
				case NOTDOWNLOAD:
				{
					Toast.makeText(SettingActivity.this, "当前版本为最新版本,无需更新", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	};

	private String sUpLoadUrl = "";
	/**
	 * A non-null dialog argument is treated as a cancel and only shows a toast; null opens
	 * sUpLoadUrl with ACTION_VIEW so another app handles the download.
	 */
	private UpLoadListener myListener = new UpLoadListener()
	{
		@Override
		public void refreshActivity(Dialog dialog)
		{
			if (dialog != null)
			{
				Toast.makeText(SettingActivity.this, "更新已取消", Toast.LENGTH_SHORT).show();

			} else
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(sUpLoadUrl));
				startActivity(i);
			}
		}
	};

	/**
	 * Reads versionName from the package manager; on any exception it prints the stack trace and
	 * returns "1.0".
	 */
	public String getVersion()
	{
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e)
		{
			e.printStackTrace();
			return "1.0";
		}
	}

	public void loadingDismiss()
	{
		if (commonLoading != null)
			commonLoading.dismiss();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses a loading indicator still showing from an unfinished check, then pops this
		// screen to match the push in onCreate.
		loadingDismiss();
		ScreenStopManager.getScreenStopManager().popActivity(SettingActivity.this);
	}
}
