/*
 * Builds the settings menu list and runs its actions: change password, feedback, update check and
 * logout. The update check starts a background thread in getTheVersionNumber that fetches version
 * data, stores the new version, the download address and whether it is reachable in fields, and
 * posts a result code to checkHandler on the thread that created the adapter. The handler shows a
 * toast or an UpLoadDialog, whose listener either opens the download address or reports
 * cancellation. isChick blocks a second check until one of these paths clears it.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.activity.FeedBackActivity;
import com.veldelor.fragment.HomeFragment;
import com.veldelor.activity.UploadPassWordActivity;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.SharedPreferencesUtil;
import com.veldelor.dialog.UpLoadDialog;
import com.veldelor.listener.UpLoadListener;
import com.veldelor.utils.URLAvailability;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class MoreAdapter extends BaseAdapter {
	private String newEdition;
	/**
	 * Titles and icons are matched by index, and getCount uses the title count, so both arrays
	 * must keep the same length and order.
	 */
	private String moreTitle[] = { "分享", "修改密码","意见反馈", "检查更新",
			"退出" };
	private int moreImg[] = { R.drawable.fenxiang, R.drawable.xiugaimima,R.drawable.yijianfankui, R.drawable.jianchagengxin, R.drawable.out };
	private boolean isUpLoadUrl ;
	private Context context;
	private String sUpLoadUrl = "";
	/**
	 * Set when an update check starts and cleared on every outcome, so taps on the check row are
	 * ignored while a check or its dialog is open.
	 */
	private boolean isChick = false;
	private CommonLoading commonLoading;

	@SuppressLint("NewApi")
	public MoreAdapter(Context context) {
		this.context = context;
		commonLoading = new CommonLoading();
	}

	@Override
	public int getCount() {
		return moreTitle.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int point, View view, ViewGroup parent) {
		MoreList moreList;
		if (view == null) {
			moreList = new MoreList();
			view = LayoutInflater.from(context).inflate(
					R.layout.more_list_item,null);
			moreList.moreTitle = (TextView) view
					.findViewById(R.id.more_word_textView);
			moreList.moreImg = (ImageView) view
					.findViewById(R.id.more_image_imageView);
			moreList.btn = (Button) view.findViewById(R.id.btn);

			view.setTag(moreList);
		} else {
			moreList = (MoreList) view.getTag();

		}
		// The listener captures this row's position, so each button acts according to the row it
		// was last bound to.
		final	Intent intent = new Intent();
		moreList.moreTitle.setText(moreTitle[point]);
		moreList.moreImg.setImageDrawable(context.getResources().getDrawable(
				moreImg[point]));
		moreList.btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (point) {
				case 1:
					intent.setClass(context, UploadPassWordActivity.class);
					context.startActivity(intent);
					break;
				case 2:
					intent.setClass(context, FeedBackActivity.class);
					context.startActivity(intent);
					
					break;

				case 3:
					if (!isChick) {
						isChick = true;
						getTheVersionNumber(0);
					}
					break;
				case 4:
					SharedPreferencesUtil.setValue(context, "autoLogin", "0");
					HomeFragment.exit();

					break;

				default:
					break;
				}

			}
		});
		return view;
	}

	private class MoreList {
		private ImageView moreImg;
		private TextView moreTitle;
		private Button btn;
	}

	@SuppressLint("HandlerLeak")
	Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The loading indicator is dismissed for every result code before the code is handled.
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (!isUpLoadUrl) {
					isChick = false;

					Toast.makeText(context, "APK地址不正确", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				String deitionOld = getVersion();
				// Versions are compared as strings for equality only, so any difference, such as
				// installed 2.0 and server 2.1, offers the update dialog.
				if (!deitionOld.equals(newEdition)) {

					Dialog dialog = new UpLoadDialog(context,
							myListener);
					dialog.show();
				} else {
					isChick = false;
					// arg1 carries the flag passed to getTheVersionNumber; only flag 0 shows the
					// up-to-date toast.
					if (msg.arg1 == 0) {
						Toast.makeText(context, "当前版本为最新版本,无需更新.",
								Toast.LENGTH_SHORT).show();
					}
				}

				break;
			case 3:
				isChick = false;
				Toast.makeText(context, "当前版本为最新版本,无需更新", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				isChick = false;
				Toast.makeText(context, "当前网络不可用", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}

		}

	};

	// APP升级监听器
	private UpLoadListener myListener = new UpLoadListener() {

		@Override
		public void refreshActivity(Dialog dialog) {
			// A non-null dialog reports cancellation; null opens the stored download address in a
			// viewer through ACTION_VIEW.
			if (dialog != null) {
				Toast.makeText(context, "更新已取消", Toast.LENGTH_SHORT).show();
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(sUpLoadUrl));
				context.startActivity(i);
			}
			isChick = false;
		}
	};

	// 获取当前安装的版本号
	public String getVersion() {
		String version;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName; // 版本号;

		} catch (Exception e) {

			e.printStackTrace();
			// When the package lookup fails, the installed version is taken as 1.
			version = "1";
		}

		return version;
	}

	// 获取版本号

	public void getTheVersionNumber(final int flag) {
		commonLoading.createLoading(context, "获取数据中...");
		new Thread() {
			@Override
			public void run() {

				String versionJson = CommanHttpPostOrGet
						.doGet(context.getResources().getString(R.string.prefix)+"version/checkUpdate");
				// A response of exactly {} is reported as a network failure (code -1), and an
				// empty one as up to date (code 3).
				if (versionJson.equals("{}")) {
					Message msg = new Message();
					msg.what = -1;
					checkHandler.sendMessage(msg);
				} else if ("".equals(versionJson)) {
					Message msg = new Message();
					msg.what = 3;
					checkHandler.sendMessage(msg);
				} else {

					Map<String, String> versionMap = CommomJson
							.jsonToMap(versionJson);

					String edtion = versionMap.get("versionNumber");

					// Server versions 1.0 and 1 are treated as up to date without reading the url.
					if (edtion.equals("1.0") || edtion.equals("1")) {
						Message msg = new Message();
						msg.what = 3;
						checkHandler.sendMessage(msg);
						return;
					}
					newEdition = edtion;

					Message msg = new Message();

					sUpLoadUrl = versionMap.get("url");

					// Reachability is tested here on the background thread, and the handler
					// refuses the update when the test fails.
					isUpLoadUrl = URLAvailability
							.isConnect(sUpLoadUrl);
					
					System.out.println(sUpLoadUrl);

					msg.what = 1;
					msg.arg1 = flag;
					checkHandler.sendMessage(msg);

				}
			}

		}.start();

	}

}
