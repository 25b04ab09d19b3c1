/*
 * Shows one question as a list header and its replies as list rows. onCreate builds the header
 * from the AnswerBean held in UserInfoApplication. It then hands the intent's "reply" JSON string
 * to getReplies, which parses it on a worker thread into replyList. When parsing ends,
 * replyHandler binds replyList to a ProblemAdapter on the main thread. Tapping the question image
 * stores its drawn bitmap in UserInfoApplication, where TouchImageActivity picks it up.
 */
package com.veldelor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.ProblemAdapter;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.uri.ChangeBitmapUtil;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的问题详情：问题和它的全部回答，回答可被采纳
 */
public class ProblemDetailsActivity extends Activity {
	@ViewInject(R.id.problem_reply_lv)
	private ListView problem_reply_lv;
	/**
	 * Filled only by getReplies' worker thread, and read by the adapter once replyHandler runs.
	 */
	private List<AnswerBean> replyList = new ArrayList<AnswerBean>();

	@SuppressLint("HandlerLeak")
	private Handler replyHandler = new Handler() {
		// The message content is ignored; any message binds a new adapter over the whole
		// replyList.
		public void handleMessage(Message msg) {
			problem_reply_lv.setAdapter(new ProblemAdapter(ProblemDetailsActivity.this, replyList));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_problem);
		ViewUtils.inject(this);
		// Paired with popActivity in onDestroy.
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		final UserInfoApplication application = (UserInfoApplication) getApplicationContext();
		AnswerBean problem = application.getAnswerBean();
		// The reply count in this header comes from the bean's reply array, while the rows come
		// from the intent extra parsed in getReplies.
		View header = getLayoutInflater().inflate(R.layout.my_answer_details, null);
		((TextView) header.findViewById(R.id.className)).setText(problem.getClassName());
		((TextView) header.findViewById(R.id.problemDate)).setText(DateUtil.timeToMinOrHourOrDay(Long
				.parseLong(problem.getCreateDate())));
		((TextView) header.findViewById(R.id.answerContext)).setText(problem.getProblemContext());
		((TextView) header.findViewById(R.id.problem_reply_num)).setText(problem.getReply().length() + "个回答");
		final ImageView problemImg = (ImageView) header.findViewById(R.id.answer_details_probleImg);
		// Without an image URL the view stays as laid out and gets no click listener.
		if (problem.getProblemUrl() != null) {
			BitmapUtils bitmapUtils = BitmapHelp.getBitmapUtils(this);
			bitmapUtils.display(problemImg, problem.getProblemUrl());
			// Needed so that getDrawingCache in the listener below yields the image as drawn.
			problemImg.setDrawingCacheEnabled(true);
			problemImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					application.setSearchProblemOriginalBitmap(problemImg.getDrawingCache());
					startActivity(new Intent(ProblemDetailsActivity.this, TouchImageActivity.class));
				}
			});
		}
		// Added before any adapter is set, which happens only later in replyHandler; older
		// ListView versions reject headers added after setAdapter.
		problem_reply_lv.addHeaderView(header);
		getReplies(getIntent().getStringExtra("reply"));
	}

	// 解析回答（头像和图片在工作线程里下载）
	private void getReplies(final String reply) {
		new Thread() {
			public void run() {
				try {
					JSONArray replys = new JSONArray(reply);
					for (int i = 0; i < replys.length(); i++) {
						JSONObject obj = replys.getJSONObject(i);
						JSONObject user = obj.getJSONObject("user");
						AnswerBean bean = new AnswerBean();
						bean.setId(obj.getString("id"));
						bean.setAnswerName(user.getString("uname"));
						bean.setTime(obj.getString("replyDate"));
						bean.setContext(obj.getString("content"));
						// optString gives "" for a missing key and isNull covers a missing key or
						// JSON null, so an avatar is fetched only for a present, non-empty
						// headUrl. That value is relative and gets the string-resource prefix,
						// while the reply image url below is used as given.
						if (!"".equals(user.optString("headUrl")) && !user.isNull("headUrl")) {
							bean.setAnswerUserBitmap(ChangeBitmapUtil.getBitmap(getString(R.string.prefix)
									+ user.getString("headUrl")));
						}
						if (!"".equals(obj.optString("url")) && !obj.isNull("url")) {
							bean.setAnswerBitmap(ChangeBitmapUtil.getBitmap(obj.getString("url")));
						}
						// Beans are added one at a time, so a JSONException midway keeps the
						// replies parsed before it.
						replyList.add(bean);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Sent after the try block, so the list is still bound when parsing fails, showing
				// only what was added, possibly nothing.
				replyHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	@OnClick(R.id.myProblemBack)
	private void onClick(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		ScreenStopManager.getScreenStopManager().popActivity(this);
		super.onDestroy();
	}
}
