/*
 * Binds a list of tutoring rows to the list-item layout, with an optional group header, rating,
 * online state and avatar in each row, and wires three taps per row. Tapping the state label
 * starts a question session. It checks the user's balance, month package and storage, records the
 * chosen course and teacher in static fields of UserInfoApplication, then sends command 30 with
 * the price on a background thread. Tapping the avatar opens TeacherDetailsActivity with the row's
 * data. The more/back button toggles the host fragment's subject filter and reloads through
 * getDate(true). daysBetween decides whether a month package is still active.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.activity.TeacherDetailsActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.DateUtils;
import com.veldelor.common.Loading;
import com.veldelor.common.NumberUtil;
import com.veldelor.fragment.AnswerFragment;
import com.veldelor.utils.Utils;
import com.veldelor.xutils.BitmapHelp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class OnlineAnswerAdapter extends BaseAdapter {

	/**
	 * Rows are read from this list by position; getCount returns its size, so every position
	 * passed to getView must index it.
	 */
	List<OneToOne> lists;
	private int total;
	private boolean isAnswer;
	private UserInfoApplication userInfo;
	private AnswerFragment answerFragment;
	/**
	 * One Intent is shared by all avatar taps; each tap overwrites the same extra keys before
	 * starting the activity.
	 */
	private Intent intent = new Intent();
	/**
	 * Loads avatar URLs into the row ImageViews asynchronously.
	 */
	private BitmapUtils bitmapUtils;

	public OnlineAnswerAdapter(AnswerFragment answerFragment,
			List<OneToOne> lists) {
		this.answerFragment = answerFragment;
		this.lists = lists;
		// Created here so the state-label tap can show a loading dialog; the tap recreates it if
		// it is null.
		commonLoading = new Loading();
		userInfo = ((UserInfoApplication) answerFragment.getActivity()
				.getApplicationContext());

		bitmapUtils = BitmapHelp.getBitmapUtils(answerFragment.getActivity());

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return lists.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// View holder cached in the row's tag, so the findViewById lookups run only when a row is
		// first inflated.
		MyTeacherListItem myListItem;
		final OneToOne oneToOne = lists.get(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(answerFragment
					.getActivity());
			convertView = inflater
					.inflate(R.layout.index_answer_item, null);
			myListItem = new MyTeacherListItem();
			myListItem.tvAnswerItemUserName = (TextView) convertView
					.findViewById(R.id.tvAnswerItemUserName);
			myListItem.tvAnswerItemSearchProblem = (TextView) convertView
					.findViewById(R.id.tvAnswerItemSearchProblem);
			myListItem.rlAnswerItemClassifyTitle = (RelativeLayout) convertView
					.findViewById(R.id.rlAnswerItemClassifyTitle);
			myListItem.tvAnswerItemClassifyTitle = (TextView) convertView
					.findViewById(R.id.tvAnswerItemClassifyTitle);
			myListItem.tvAnswerItemFriendTotal = (TextView) convertView
					.findViewById(R.id.tvAnswerItemFriendTotal);
			myListItem.tvAnswerItemPrice = (TextView) convertView
					.findViewById(R.id.tvAnswerItemPrice);
			myListItem.tvAnswerItemScore = (TextView) convertView
					.findViewById(R.id.tvAnswerItemScore);

			myListItem.rbAnswerItemRatingbar = (RatingBar) convertView
					.findViewById(R.id.rbAnswerItemRatingbar);
			myListItem.ivAnswerItemHead = (ImageView) convertView
					.findViewById(R.id.ivAnswerItemHead);

			myListItem.btnAnswerItemMore = (Button) convertView
					.findViewById(R.id.btnAnswerItemMore);

			myListItem.tvOnlineStart = (TextView) convertView
					.findViewById(R.id.tvAnswerItemListOnlineState);
			myListItem.tvAnswerItemNumber = (TextView) convertView
					.findViewById(R.id.tvAnswerItemNumber);
			convertView.setTag(myListItem);
		} else {
			myListItem = (MyTeacherListItem) convertView.getTag();
		}
		// Title rows show the header with the group name and a count. For example itemTotal 3 and
		// total 12 give "（3/12）". Other rows hide the header, which recycled views need.
		if (oneToOne.isTitle()) {
			myListItem.rlAnswerItemClassifyTitle.setVisibility(View.VISIBLE);
			myListItem.tvAnswerItemClassifyTitle.setText(oneToOne.getTitle());
			myListItem.tvAnswerItemNumber.setText("（" + oneToOne.getItemTotal()
					+ "/" + oneToOne.getTotal() + "）");

		} else {
			myListItem.rlAnswerItemClassifyTitle.setVisibility(View.GONE);
		}
		// getScore must hold a decimal string; it feeds both the star bar and the score label.
		myListItem.rbAnswerItemRatingbar.setRating(Float.parseFloat(oneToOne
				.getScore()));
		myListItem.tvAnswerItemScore.setText(oneToOne.getScore() + "分");
		myListItem.tvAnswerItemSearchProblem.setText("答疑："
				+ oneToOne.getAnswerLongTime() + "分钟");
		myListItem.tvAnswerItemFriendTotal.setText("关注："
				+ oneToOne.getFriendTotal() + "人");
		myListItem.tvAnswerItemPrice.setText(oneToOne.getPrice() + "元");
		myListItem.tvAnswerItemUserName.setText(oneToOne.getUname());
		// "0" means offline, "1" idle and "2" busy, each with its own frame and text colour. Any
		// other value leaves the label as the recycled row last set it.
		if ("0".equals(oneToOne.getOnLineStatus())) {
			myListItem.tvOnlineStart.setText("离线");
			myListItem.tvOnlineStart
					.setBackgroundResource(R.drawable.round_10_frame_8a8989);
			myListItem.tvOnlineStart.setTextColor(Color.parseColor("#8a8989"));
		} else if ("1".equals(oneToOne.getOnLineStatus())) {
			myListItem.tvOnlineStart.setText("空闲");
			myListItem.tvOnlineStart
					.setBackgroundResource(R.drawable.round_10_frame_43aedc);
			myListItem.tvOnlineStart.setTextColor(Color.parseColor("#43aedc"));
		} else if ("2".equals(oneToOne.getOnLineStatus())) {
			myListItem.tvOnlineStart.setText("忙碌");
			myListItem.tvOnlineStart
					.setBackgroundResource(R.drawable.round_10_frame_ff6702);
			myListItem.tvOnlineStart.setTextColor(Color.parseColor("#FF6702"));
		}
		// With a URL, the background is cleared and the bitmap loader fills the view. Without one,
		// the old bitmap is cleared first and the default head is shown, so a recycled row never
		// keeps another teacher's picture.
		if (oneToOne.getHeadImg() != null && !"".equals(oneToOne.getHeadImg())) {
			myListItem.ivAnswerItemHead.setBackgroundResource(0);
			bitmapUtils.display(myListItem.ivAnswerItemHead,
					oneToOne.getHeadImg());
		} else {
			myListItem.ivAnswerItemHead.setImageBitmap(null);
			myListItem.ivAnswerItemHead
					.setImageResource(R.drawable.register_user_head);
		}

		// Only an idle teacher ("1") can be asked; taps in other states do nothing.
		myListItem.tvOnlineStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("1".equals(oneToOne.getOnLineStatus())) {
					// An unparsable balance stays 0, so the user is then treated as having no
					// credit.
					double userSurplusTime = 0;
					try {
						userSurplusTime = Double.valueOf(userInfo
								.getUserSurplusTime());
					} catch (Exception e) {
						e.printStackTrace();
					}

					boolean ispackageMonth = false;
					String packageMonthEndDate = null;

					// Course id 1, 2 or 3 picks which month-package end date applies. Any other id
					// leaves it null, which counts as no package.
					if ("1".equals(oneToOne.getCourseId())) {
						packageMonthEndDate = userInfo.getPackageMonthEndDate();
					} else if ("2".equals(oneToOne.getCourseId())) {
						packageMonthEndDate = userInfo
								.getJuniorPackageMonthEndDate();
					} else if ("3".equals(oneToOne.getCourseId())) {
						packageMonthEndDate = userInfo
								.getSeniorPackageMonthEndDate();
					}

					// A null, blank or literal "null" end date means no package.
					if (packageMonthEndDate == null
							|| packageMonthEndDate.trim().length() <= 0
							|| packageMonthEndDate.equals("null")) {
					} else {
						String nowDate = DateUtils.getStringFormatDateTime();
						// daysBetween returns -1 only when the end is not later than now. An end
						// 36 hours ahead gives 1, one 2 hours ahead gives 0, and both count as
						// active.
						if (daysBetween(nowDate, packageMonthEndDate) >= 0) {
							ispackageMonth = true;
						}

					}

					// The checks run in order: no credit and no package, then a full storage card,
					// then the teacher's state. Only when all pass is the request sent.
					if (userSurplusTime <= 0 && !ispackageMonth) {
						Toast.makeText(answerFragment.getActivity(),
								"您的e币不足，请到在线充值页面进行充值", Toast.LENGTH_SHORT).show();
					} else if (Utils.isSDCardFull()) {
						Toast.makeText(answerFragment.getActivity(),
								"存储卡容量不足", Toast.LENGTH_SHORT).show();

					} else if (oneToOne.getOnLineStatus().equals("0")) {
						Toast.makeText(answerFragment.getActivity(), "老师离线",
								Toast.LENGTH_SHORT).show();
					} else if (oneToOne.getOnLineStatus().equals("2")) {
						Toast.makeText(answerFragment.getActivity(), "在线授课中",
								Toast.LENGTH_SHORT).show();
					} else {
						// These static fields carry the course, subject and teacher head to the
						// session screens. The head name is set only together with a head image
						// URL.
						UserInfoApplication.answer_courseId = oneToOne
								.getCourseId();
						UserInfoApplication.answer_phasesId = oneToOne
								.getSubjectId();
						UserInfoApplication.answer_phasesname = oneToOne
								.getTitle();
						if (oneToOne.getHeadImg() != null
								&& !"".equals(oneToOne.getHeadImg())) {
							UserInfoApplication.answerTeaHeadImgUrl = oneToOne
									.getHeadImg();
							UserInfoApplication.answerTeaHeadName = oneToOne
									.getUname();
						} else {
							UserInfoApplication.answerTeaHeadImgUrl = null;
							UserInfoApplication.answerTeaHeadName = null;
						}
						if (commonLoading == null) {
							commonLoading = new Loading();
						}
						commonLoading.createLoading(
								answerFragment.getActivity(), "进入答疑中...");

						final String teacherId = oneToOne.getUserId();

						// Marks a pending request for this teacher id. teacherId must parse as an
						// int here and as a long in the thread below.
						UserInfoApplication.isRequestAnswer = true;
						UserInfoApplication.requestAnswerTeacherId = Integer
								.parseInt(teacherId);

						// The network send and the wait run off the UI thread.
						new Thread() {
							@Override
							public void run() {
								try {
									// Builds command 30 from the user id and the teacher id; bytes
									// 20 to 27 of the result are then filled with the price.
									byte cmdId = 30;
									byte[] message = CommandHeader
											.GetMessageString(cmdId,
													userInfo.getsUserId(),
													Long.parseLong(teacherId),
													"");

									// 发送课程价格
									String subjectPrice = oneToOne.getPrice();
									// The price is converted to cents, so "12.5" becomes 1250.
									int isubjectPrice = NumberUtil.mul(
											Double.parseDouble(subjectPrice),
											100.0).intValue();
									// The eight bytes of this array are copied into message[20] to
									// message[27] in reverse index order.
									byte[] bSubjectPriceSize = DataTypeChangeHelper
											.longToByteArray(isubjectPrice);

									// 按低位在前写入价格（分）
									message[20] = bSubjectPriceSize[7];
									message[21] = bSubjectPriceSize[6];
									message[22] = bSubjectPriceSize[5];
									message[23] = bSubjectPriceSize[4];
									message[24] = bSubjectPriceSize[3];
									message[25] = bSubjectPriceSize[2];
									message[26] = bSubjectPriceSize[1];
									message[27] = bSubjectPriceSize[0];
									// Without an open chat sender the message is skipped, but the
									// 10 second wait and the dismissal still happen.
									if (UserInfoApplication.sendChat != null) {
										UserInfoApplication.sendChat
												.sendDataWrap(message);

									}
									// After 10 seconds the handler is invoked to dismiss the
									// loading dialog, whether or not any reply arrived.
									Thread.sleep(10000);
									Message msg = new Message();
									handler.handleMessage(msg);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
				}
			}
		});

		// Passes every displayed field of the row to TeacherDetailsActivity, so that screen needs
		// no new request.
		myListItem.ivAnswerItemHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				intent.setClass(answerFragment.getActivity(),
						TeacherDetailsActivity.class);
				intent.putExtra("teacherId", oneToOne.getUserId());
				intent.putExtra("uname", oneToOne.getUname());
				intent.putExtra("score", oneToOne.getScore());
				intent.putExtra("onLineStatus", oneToOne.getOnLineStatus());
				intent.putExtra("friendTotal", oneToOne.getFriendTotal());
				intent.putExtra("answerLongTime", oneToOne.getAnswerLongTime());
				intent.putExtra("headImg", oneToOne.getHeadImg());
				intent.putExtra("brief", oneToOne.getBrief());
				intent.putExtra("courseId", oneToOne.getCourseId());
				intent.putExtra("subjectId", oneToOne.getSubjectId());
				intent.putExtra("title", oneToOne.getTitle());
				intent.putExtra("price", oneToOne.getPrice());
				intent.putExtra("phaseName", oneToOne.getPhaseName());
				intent.putExtra("subjectName", oneToOne.getSubjectName());
				intent.putExtra("answerTotal", oneToOne.getAnswerTotal());
				answerFragment.getActivity().startActivity(intent);

			}
		});

		// A non-empty subject filter means the list is filtered, so the button reads "返回" (back);
		// otherwise it reads "更多>" (more).
		if (answerFragment.subjectId != null
				&& answerFragment.subjectId.length() > 0) {
			myListItem.btnAnswerItemMore.setText("返回");
		} else {
			myListItem.btnAnswerItemMore.setText("更多>");
		}
		myListItem.btnAnswerItemMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while the fragment is loading. Otherwise the filter is cleared
				// or set to this row's subject, and the list is cleared and reloaded.
				if (!answerFragment.isLoadDate) {
					if (answerFragment.subjectId != null
							&& answerFragment.subjectId.length() > 0) {

						answerFragment.subjectId = "";
						answerFragment.isclear = true;
						answerFragment.getDate(true);

					} else {
						answerFragment.subjectId = oneToOne.getSubjectId();
						answerFragment.isclear = true;
						answerFragment.getDate(true);
					}
				}
			}
		});
		return convertView;

	}

	/**
	 * Shared between the state-label tap and the handler that dismisses it.
	 */
	private Loading commonLoading;

	/**
	 * Dismisses the loading dialog; the message content is not used.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			System.out.println("-----------以取消-----------");
			super.handleMessage(msg);
		}
	};

	/**
	 * 计算两个日期相差的天数；结束时间不晚于开始时间时返回 -1，解析失败返回 0
	 */
	public int daysBetween(String smdate, String bdate) {
		// Both strings must use the "yyyy-MM-dd HH:mm:ss" pattern. A parse failure jumps to the
		// catch before days becomes -1, so 0 is returned.
		int days = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(smdate));
			long time1 = cal.getTimeInMillis();
			cal.setTime(sdf.parse(bdate));
			long time2 = cal.getTimeInMillis();
			if (time2 > time1) {
				// Whole days, truncated: a 36-hour gap gives 1 and a 20-hour gap gives 0.
				long between_days = (time2 - time1) / (1000 * 3600 * 24);
				days = Integer.parseInt(String.valueOf(between_days));
				return days;
			}
			days = -1;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return days;
	}

	/**
	 * Holds the row's views between getView calls through the view tag.
	 */
	class MyTeacherListItem {

		RelativeLayout rlAnswerItemClassifyTitle;
		TextView tvAnswerItemClassifyTitle;

		ImageView ivAnswerItemHead;
		TextView tvAnswerItemUserName;
		RatingBar rbAnswerItemRatingbar;
		TextView tvAnswerItemScore;
		TextView tvAnswerItemSearchProblem;
		TextView tvAnswerItemFriendTotal;
		TextView tvAnswerItemPrice;
		Button btnAnswerItemMore;
		TextView tvOnlineStart;
		TextView tvAnswerItemNumber;
	}

}
