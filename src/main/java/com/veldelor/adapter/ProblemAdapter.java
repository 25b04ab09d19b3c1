/*
 * Shows answers to a question, each with the answerer's name, time, text, head bitmap and an
 * optional answer image. Tapping the image stores its bitmap in the application object and opens
 * TouchImageActivity. Tapping the button shows a loading dialog and calls
 * problemReply/updateProblemAccept on a background thread. When that returns errcode 1, it also
 * calls problem/updateProblemState. Every outcome reaches registerHandler, which dismisses the
 * dialog and shows a toast, reading errMsg as set by the thread.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.veldelor.activity.TouchImageActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.common.CommanHttpPostOrGet;
import com.veldelor.common.CommomJson;
import com.veldelor.common.CommonLoading;

import java.util.List;
import java.util.Map;

public class ProblemAdapter extends BaseAdapter {
	private List<AnswerBean> answerList;
	private Activity activity;

	/**
	 * Shown by the button tap and dismissed by registerHandler for every outcome.
	 */
	private CommonLoading commonLoading;
	private UserInfoApplication application;

	public ProblemAdapter(Activity activity, List<AnswerBean> answerList) {
		this.activity = activity;
		this.answerList = answerList;
		commonLoading = new CommonLoading();
		application = (UserInfoApplication) activity.getApplicationContext();
	}

	@Override
	public int getCount() {
		return answerList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View holder kept in the row's tag, so child lookups happen once per inflated row.
		AnswerHotel answerHotel;
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			convertView = layoutInflater.inflate(R.layout.item, null);
			answerHotel = new AnswerHotel();

			answerHotel.answerName = (TextView) convertView
					.findViewById(R.id.answerName);

			answerHotel.tvDate = (TextView) convertView
					.findViewById(R.id.tvDate);
			answerHotel.tvContextProblec = (TextView) convertView
					.findViewById(R.id.tvContextProblec);
			answerHotel.answerHead = (ImageView) convertView
					.findViewById(R.id.answerHead);
			answerHotel.imgViewAnswer = (ImageView) convertView
					.findViewById(R.id.imgViewAnswer);

			answerHotel.btnAnswer = (Button) convertView
					.findViewById(R.id.btnAnswer);
			convertView.setTag(answerHotel);
		} else {
			answerHotel = (AnswerHotel) convertView.getTag();
		}
		answerHotel.answerName.setText(answerList.get(position).getAnswerName());
		answerHotel.tvDate.setText(answerList.get(position).getTime());
		answerHotel.tvContextProblec.setText(answerList.get(position)
				.getContext());
		// Clearing the bitmap when absent keeps a recycled row from showing an earlier answerer's
		// head.
		if (answerList.get(position).getAnswerUserBitmap() != null) {
			answerHotel.answerHead.setImageBitmap(answerList.get(position)
					.getAnswerUserBitmap());
		} else {
			answerHotel.answerHead.setImageBitmap(null);
		}
		// The bitmap is passed through the application object instead of the Intent, so
		// TouchImageActivity reads it from there.
		if (answerList.get(position).getAnswerBitmap() != null) {
			answerHotel.imgViewAnswer.setImageBitmap(answerList.get(position)
					.getAnswerBitmap());
			answerHotel.imgViewAnswer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					application.setSearchProblemOriginalBitmap(answerList
							.get(position).getAnswerBitmap());
					Intent intent = new Intent(activity,
							TouchImageActivity.class);
					activity.startActivity(intent);
				}
			});
		} else {
			answerHotel.imgViewAnswer.setImageBitmap(null);
		}
		// The request uses the id of the row at this position, captured when the row was bound.
		answerHotel.btnAnswer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				commonLoading.createLoading(activity, "更改状态中...");
				new Thread() {
					@Override
					public void run() {
						String urlString = activity.getString(R.string.prefix);
						String result = CommanHttpPostOrGet
								.doGet(urlString
										+ "problemReply/updateProblemAccept?id="
										+ answerList.get(position).getId());
						// A "{}" reply is treated as no connection and reported as what = -1.
						if ("{}".equals(result)) {
							Message msg = new Message();
							msg.what = -1;
							registerHandler.sendMessage(msg);
						} else {
							System.out.println(result);
							Map<String, String> map = CommomJson
									.jsonToMap(result);
							errMsg = map.get("errmsg").toString();
							int errcode = Integer.valueOf(map.get("errcode")
									.toString());
							Message msg = new Message();
							// Any errcode other than 1 sends what 0, which shows the first errmsg.
							// Errcode 1 goes on to the second request, which ends with what = -1
							// on "{}" or what = 2 with the second reply's errmsg.
							switch (errcode) {
							default:
								registerHandler.sendMessage(msg);
								break;
							case 1:
								String result2 = CommanHttpPostOrGet
										.doGet(urlString
												+ "problem/updateProblemState?id="
												+ answerList.get(position)
														.getId());
								if ("{}".equals(result2)) {
									msg.what = -1;
									registerHandler.sendMessage(msg);
								} else {
									System.out.println(result);
									map = CommomJson.jsonToMap(result2);
									errMsg = map.get("errmsg").toString();
									msg.what = 2;
									registerHandler.sendMessage(msg);
								}
								break;
							}
						}
					}
				}.start();
			}
		});
		return convertView;
	}

	@SuppressLint("HandlerLeak")
	Handler registerHandler = new Handler() {
		public void handleMessage(Message message) {
			commonLoading.dismiss();
			super.handleMessage(message);
			switch (message.what) {
			case -1:
				Toast.makeText(activity, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * Written by the background thread just before the message is sent, and read by
	 * registerHandler.
	 */
	private String errMsg;

	/**
	 * Caches the row's child views through the view tag.
	 */
	class AnswerHotel {
		ImageView answerHead;
		TextView answerName;
		TextView tvDate;
		TextView tvContextProblec;
		ImageView imgViewAnswer;
		Button btnAnswer;
	}

}
