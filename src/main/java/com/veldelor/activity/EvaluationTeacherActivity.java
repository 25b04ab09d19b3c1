/*
 * Lets the user rate a teacher and write a comment, then sends both to the server. The finish
 * button checks that the comment isn't empty and that a network is available before it calls
 * evaluationTeacher. That method shows a loading indicator and posts the form on a worker thread.
 * The worker stores the server's errmsg in errMsg and sends a message code to evaluatiionHandler:
 * -1 for no usable reply, 0 for rejected, 1 for accepted. The handler dismisses the loading
 * indicator on the main thread and shows a toast.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;
import com.veldelor.common.JudgeNetworkIsAvailable;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EvaluationTeacherActivity extends Activity {

	@ViewInject(R.id.evaluation_teacher_finish_btn)
	private Button btnEvaluationTeacherFinish;
	@ViewInject(R.id.evaluation_ratingBar)
	private RatingBar ratingBar;
	@ViewInject(R.id.he_message_et)
	private EditText etTheMessage;
	/**
	 * Written by the worker before it sends message 0 or 1 and read by the handler, so the toast
	 * shows the server's own text.
	 */
	private String errMsg = "";
	private JudgeNetworkIsAvailable available;
	private CommonLoading commonLoading;
	private UserInfoApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.evaluation_teacher);
		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);
		available = new JudgeNetworkIsAvailable();
		commonLoading = new CommonLoading();
		// Application object that supplies the user id sent as "id".
		application = (UserInfoApplication) getApplicationContext();
		
		btnEvaluationTeacherFinish.setOnClickListener(new EvalTchOnClickListener());
	}
	
	private class EvalTchOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.evaluation_teacher_finish_btn:
				// An empty comment is never posted; a rating alone isn't enough.
				if(!etTheMessage.getText().toString().equals("")){
					if(JudgeNetworkIsAvailable.isNetworkAvailable(EvaluationTeacherActivity.this)){
						evaluationTeacher();
					}else{
						Toast.makeText(EvaluationTeacherActivity.this, "当前没有可用网络", Toast.LENGTH_SHORT).show();
					}					
				}else{
					Toast.makeText(EvaluationTeacherActivity.this, "请添写评价内容", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler evaluatiionHandler = new Handler() {
		// Dismisses the loading indicator first, so every reply code ends the loading state. Codes
		// 0 and 1 both show the server message, and success doesn't close the screen.
		public void handleMessage(Message msg) {
			commonLoading.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				Toast.makeText(EvaluationTeacherActivity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(EvaluationTeacherActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(EvaluationTeacherActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	private void evaluationTeacher(){
		commonLoading.createLoading(this, "提交评价中...");
		new Thread(){
			@SuppressLint("NewApi")
			@Override
			public void run() {
				System.out.println(ratingBar.getRating() + "--------ratingBar.getAlpha()--------");
				String url = getString(R.string.prefix) + "user/evaluate";
				List<NameValuePair> requestData = new ArrayList<NameValuePair>();
				requestData.add(new BasicNameValuePair("id", application.getsUserId()));
				requestData.add(new BasicNameValuePair("evaluateInfo", etTheMessage.getText().toString()));
				// The rating is sent as float text: four stars gives "4.0" and three and a half
				// gives "3.5".
				requestData.add(new BasicNameValuePair("evaluateNum", String.valueOf(ratingBar.getRating())));
				String result = CommanHttpPostOrGet.doPost(url, requestData);
				System.out.println(result +"---result-");
				Message msg = new Message();
				// A reply of an empty JSON object is reported as a failed connection (-1).
				if("{}".equals(result)){
					msg.what = -1;
					evaluatiionHandler.sendMessage(msg);
				}else{
					Map<String, String> map = CommomJson.jsonToMap(result);
					errMsg = map.get("errmsg");
					// A reply without an errcode, such as an error page, counts as a failed
					// connection.
					if (map.get("errcode") == null) {
						msg.what = -1;
						evaluatiionHandler.sendMessage(msg);
						return;
					}
					// Any errcode other than 1 counts as a rejection (0), with errMsg as the toast
					// text.
					int resultCode = Integer.valueOf(map.get("errcode"));
					switch (resultCode) {
					case 1: 
						msg.what = 1;
						evaluatiionHandler.sendMessage(msg);
						break;
						default:
							msg.what = 0;
							evaluatiionHandler.sendMessage(msg);
							break;
					}
				}
			}
		}.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes close the soft keyboard.
		Utils.closeSoftInput(this);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the loading indicator if the screen closes before the reply arrives;
		// popActivity pairs with the push in onCreate.
		if (commonLoading != null) {
			commonLoading.dismiss();
		}
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
