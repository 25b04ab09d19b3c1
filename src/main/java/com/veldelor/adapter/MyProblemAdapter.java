/*
 * Lists the user's questions from a list of AnswerBean, showing each question's text, how long ago
 * it was created, its reply count and an optional image. Rows are recycled through an AnswerHolder
 * kept in the view tag. Tapping the image stores that row's bean in the application object and
 * opens ProblemDetailsActivity.
 */
package com.veldelor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.ProblemDetailsActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.AnswerBean;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.util.List;

public class MyProblemAdapter extends BaseAdapter {

	private BitmapUtils  bitmapUtils;
	private Activity activity;
	private List<AnswerBean> answerList;
	private UserInfoApplication application;
	public MyProblemAdapter(Activity activity, List<AnswerBean> answerList) {
		
		this.activity=activity;
		// The list is kept by reference, so getCount and getView read the caller's current
		// contents.
		this.answerList=answerList;
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		// The application context must be a UserInfoApplication or this cast throws
		// ClassCastException.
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
	public View getView(final int point, View convertView, ViewGroup parent) {
		AnswerHolder answerHolder = null;
		if (convertView == null) {
			convertView = LinearLayout.inflate(activity, R.layout.answer_list_item, null);
			answerHolder = new AnswerHolder();
			answerHolder.tvClassDate = (TextView) convertView.findViewById(R.id.tvClassDate);
			answerHolder.tvAnswerProblem = (TextView) convertView.findViewById(R.id.tvAnswerProblem);
			answerHolder.reply_num = (TextView) convertView.findViewById(R.id.reply_num);
			answerHolder.imgProblem = (ImageView) convertView.findViewById(R.id.imgProblem);
			convertView.setTag(answerHolder);
		} else {
			answerHolder = (AnswerHolder) convertView.getTag();
		}
		// 显示时间
		long createDate=Long.parseLong(answerList.get(point).getCreateDate());
		answerHolder.tvClassDate.setText(answerList.get(point).getProblemContext());
		// DateUtil turns the parsed creation time into a relative minutes, hours or days label;
		// createDate must be numeric text or the parseLong above throws NumberFormatException.
		answerHolder.tvAnswerProblem.setText(DateUtil.timeToMinOrHourOrDay(createDate));
		// The reply count is the length of getReply(), appended to an empty string so that setText
		// receives text rather than a resource id.
		answerHolder.reply_num.setText(answerList.get(point).getReply().length()+"");
		// With no URL the display call is skipped, and a recycled row's previous image is cleared.
		if (answerList.get(point).getProblemUrl() != null) {
			bitmapUtils.display(answerHolder.imgProblem, answerList.get(point).getProblemUrl());
		} else {
			answerHolder.imgProblem.setImageDrawable(null);
		}
		answerHolder.imgProblem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The bean is handed over through the application object while the problem id and
				// reply text go as extras, so ProblemDetailsActivity can read both.
				application.setAnswerBean(answerList.get(point));
				Intent intent = new Intent(activity,ProblemDetailsActivity.class);
				intent.putExtra("problemId", answerList.get(point).getProblemId());
				intent.putExtra("reply", answerList.get(point).getReply().toString());
				activity.startActivity(intent);
			}
		});
		return convertView;
	}

	class AnswerHolder {
		TextView tvClassDate;
		TextView tvAnswerProblem;
		Button btnOnclick;
		ImageView imgProblem;
		TextView reply_num;
	}
}
