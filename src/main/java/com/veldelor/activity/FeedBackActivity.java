/*
 * Sends the user's feedback text to the server. onClick checks that the trimmed text is not empty,
 * shows a loading dialog, and posts userId and content from a background thread. The result
 * returns to the main thread through handler, which closes the dialog. It then shows either a
 * timeout notice or the server's message, and leaves the screen only when errcode is 1.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.ScreenStopManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 意见反馈
 */
public class FeedBackActivity extends Activity {
	@ViewInject(R.id.feedback_content_edtTxt)
	private EditText etContent;
	private UserInfoApplication application;
	private CommonLoading commonLoading = new CommonLoading();
	/**
	 * Written by the posting thread before the message is sent, and read by handler on the main
	 * thread.
	 */
	private String errMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_feedback);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		application = (UserInfoApplication) getApplicationContext();
	}

	@OnClick({ R.id.feed_back_btn, R.id.feedback_submit_btn })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feed_back_btn:
			finish();
			break;
		case R.id.feedback_submit_btn:
			final String content = etContent.getText().toString().trim();
			if (content.length() == 0) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				break;
			}
			commonLoading.createLoading(this, "提交中...");
			new Thread() {
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", application.getsUserId()));
					params.add(new BasicNameValuePair("content", content));
					String result = CommanHttpPostOrGet.doPost(getString(R.string.prefix) + "feedback/addFeedback", params);
					Message msg = new Message();
					// A result of "{}" from doPost is treated as no answer from the server and
					// mapped to -1.
					if ("{}".equals(result)) {
						msg.what = -1;
					} else {
						Map<String, String> map = CommomJson.jsonToMap(result);
						errMsg = map.get("errmsg");
						// errcode becomes msg.what, so handler can tell success (1) from any other
						// server reply.
						msg.what = Integer.valueOf(map.get("errcode"));
					}
					handler.sendMessage(msg);
				}
			}.start();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			if (msg.what == -1) {
				Toast.makeText(FeedBackActivity.this, "链接服务器超时", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(FeedBackActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				if (msg.what == 1) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Closes the loading dialog if the screen goes away while a request is still running.
		commonLoading.dismiss();
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
