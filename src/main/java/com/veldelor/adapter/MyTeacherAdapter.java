/*
 * Lists teachers with name, price, avatar and a coloured state label, and starts an answering
 * request when an idle teacher's label is tapped. requestAnswer first checks for a positive
 * balance or an active monthly package. It then records the teacher in UserInfoApplication's
 * static fields, shows a loading dialog and sends the request through UserInfoApplication.sendChat
 * on a worker thread. Ten seconds later, handler closes the dialog.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.TeacherInfoBean;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.Loading;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The online teachers of a course, on the teacher rows FriendListAdapter uses. Tapping an idle
 * teacher's state asks for answering, as FriendListAdapter does; ConnectService reaches the
 * adapter through UserInfoApplication.myTeacherAdapter when the request fails or answering ends.
 */
public class MyTeacherAdapter extends BaseAdapter {

	private Activity activity;
	private List<TeacherInfoBean> lists;
	private UserInfoApplication userInfo;
	private BitmapUtils bitmapUtils;
	private Loading loading = new Loading();

	/** Closes the loading dialog of an answer request. */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loading.dismiss();
		}
	};

	public MyTeacherAdapter(Activity activity, List<TeacherInfoBean> lists, boolean isAnswer) {
		this.activity = activity;
		this.lists = lists;
		userInfo = (UserInfoApplication) activity.getApplicationContext();
		bitmapUtils = new BitmapUtils(activity);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.register_user_head);
		// The field is static, so each new instance replaces the previous one and only the latest
		// adapter is reachable this way.
		UserInfoApplication.myTeacherAdapter = this;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TeacherInfoBean teacher = lists.get(position);
		if (convertView == null) {
			// Rows are recycled, so every view below is set on each call, not only for newly
			// inflated rows.
			convertView = LinearLayout.inflate(activity, R.layout.index_answer_item, null);
		}
		// This list always hides the classify title of the shared row layout.
		convertView.findViewById(R.id.rlAnswerItemClassifyTitle).setVisibility(View.GONE);
		((TextView) convertView.findViewById(R.id.tvAnswerItemUserName)).setText(teacher.getTeacherName());
		((TextView) convertView.findViewById(R.id.tvAnswerItemPrice)).setText(teacher.getSubjectPrice() + "元");
		ImageView head = (ImageView) convertView.findViewById(R.id.ivAnswerItemHead);
		// A null URL shows the default head directly, and a failed load falls back to the same
		// drawable through the configured load-failed image.
		if (teacher.getHeadImgUrl() != null) {
			bitmapUtils.display(head, teacher.getHeadImgUrl());
		} else {
			head.setImageResource(R.drawable.register_user_head);
		}
		TextView state = (TextView) convertView.findViewById(R.id.tvAnswerItemListOnlineState);
		if ("1".equals(teacher.getOnLineStart())) {
			state.setText("空闲");
			state.setBackgroundResource(R.drawable.round_10_frame_43aedc);
		} else if ("2".equals(teacher.getOnLineStart())) {
			state.setText("忙碌");
			state.setBackgroundResource(R.drawable.round_10_frame_ff6702);
		} else {
			state.setText("离线");
			state.setBackgroundResource(R.drawable.round_10_frame_8a8989);
		}
		state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read from the bean at tap time, not at bind time.
				if ("1".equals(teacher.getOnLineStart())) {
					requestAnswer(teacher);
				}
			}
		});
		return convertView;
	}

	/** The same checks and request (command 30, price in cents at bytes 20..27) as FriendListAdapter. */
	private void requestAnswer(final TeacherInfoBean teacher) {
		// A balance that can't be parsed counts as 0.
		double surplus = 0;
		try {
			surplus = Double.parseDouble(userInfo.getUserSurplusTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String end = null;
		// Course ids 1, 2 and 3 each pick their own package end date; any other id leaves end
		// null, and its parse below then fails.
		if ("1".equals(teacher.getCourseId())) {
			end = userInfo.getPackageMonthEndDate();
		} else if ("2".equals(teacher.getCourseId())) {
			end = userInfo.getJuniorPackageMonthEndDate();
		} else if ("3".equals(teacher.getCourseId())) {
			end = userInfo.getSeniorPackageMonthEndDate();
		}
		boolean packageMonth = false;
		try {
			// Only an end date that parses and lies later than now counts as an active package; a
			// null or malformed date leaves packageMonth false.
			packageMonth = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end).after(new Date());
		} catch (Exception e) {
			// no package
		}
		// Either a positive balance or an active package lets the request go ahead.
		if (surplus <= 0 && !packageMonth) {
			Toast.makeText(activity, "您的e币不足，请到在线充值页面进行充值", Toast.LENGTH_SHORT).show();
			return;
		}
		UserInfoApplication.answer_courseId = teacher.getCourseId();
		UserInfoApplication.answer_phasesId = teacher.getPhaseId();
		UserInfoApplication.answer_phasesname = teacher.getTeacherClass();
		UserInfoApplication.answerTeaHeadImgUrl = teacher.getHeadImgUrl();
		UserInfoApplication.answerTeaHeadName = teacher.getTeacherName();
		loading.createLoading(activity, "进入答疑中...");
		UserInfoApplication.isRequestAnswer = true;
		UserInfoApplication.requestAnswerTeacherId = Integer.parseInt(teacher.getTeacherId());
		new Thread() {
			@Override
			public void run() {
				byte[] message = CommandHeader.GetMessageString((byte) 30, userInfo.getsUserId(),
						Long.parseLong(teacher.getTeacherId()), "");
				// The price in cents is written low byte first into bytes 20 to 27. Math.round
				// absorbs floating error: "0.29" times 100 is 28.999..., which rounds to 29 =
				// 0x1D, so byte 20 is 0x1D and bytes 21 to 27 are zero.
				long cents = Math.round(Double.parseDouble(teacher.getSubjectPrice()) * 100);
				for (int i = 0; i < 8; i++) {
					message[20 + i] = (byte) (cents >> (8 * i));
				}
				// When sendChat is null nothing is sent, but the dialog still closes after the
				// wait.
				if (UserInfoApplication.sendChat != null) {
					UserInfoApplication.sendChat.sendDataWrap(message);
				}
				try {
					// Keeps the dialog open for ten seconds whether or not anything arrives in the
					// meantime.
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendMessage(Message.obtain());
			}
		}.start();
	}
}
