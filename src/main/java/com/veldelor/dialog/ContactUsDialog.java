/*
 * Shares the app name as text by SMS or through one of three named apps. Each tap builds the
 * intent, closes the dialog, then starts the intent; if no installed app handles it, a toast names
 * the missing app using the tapped view's text.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;

/**
 * 分享对话框：短信、微信、微博、QQ空间
 */
public class ContactUsDialog extends Dialog implements View.OnClickListener {

	private Activity activity;

	public ContactUsDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_us_dialog);
		// 宽度铺满屏幕，调用者把它放在底部
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.share_short_message_word_tv).setOnClickListener(this);
		findViewById(R.id.share_wechat_word_tv).setOnClickListener(this);
		findViewById(R.id.share_micro_blog_word_tv).setOnClickListener(this);
		findViewById(R.id.share_space_word_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The intent is a plain-text send by default; the three app cases only pin it to a
		// package.
		String text = activity.getString(R.string.app_name);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		switch (v.getId()) {
		case R.id.share_short_message_word_tv:
			// SMS replaces the intent with a SENDTO on an smsto: URI, carrying the text as
			// sms_body instead of EXTRA_TEXT.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			intent.putExtra("sms_body", text);
			break;
		case R.id.share_wechat_word_tv:
			intent.setPackage("com.tencent.mm");
			break;
		case R.id.share_micro_blog_word_tv:
			intent.setPackage("com.sina.weibo");
			break;
		case R.id.share_space_word_tv:
			intent.setPackage("com.qzone");
			break;
		}
		dismiss();
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The cast assumes each registered view is a TextView, whose label completes the
			// message.
			Toast.makeText(activity, "未安装" + ((TextView) v).getText(), Toast.LENGTH_SHORT).show();
		}
	}
}
