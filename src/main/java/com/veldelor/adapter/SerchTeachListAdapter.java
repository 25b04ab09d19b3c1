/*
 * Binds OneToOne entries to teacher rows in the search fragment. A row can show a section header,
 * the rating, answering minutes, followers, price, an online-status badge and an avatar. Tapping
 * an idle teacher's badge checks the user's balance or course membership and the free storage. It
 * then records the session details in static UserInfoApplication fields, shows a loading dialog
 * and sends a request command from a worker thread. The worker dismisses the dialog through
 * handler after ten seconds. Tapping the avatar opens TeacherDetailsActivity with the row's fields
 * as extras, and daysBetween supplies the membership check.
 */
package com.veldelor.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.veldelor.fragment.SerchTeachFragment;
import com.veldelor.utils.Utils;
import com.veldelor.xutils.BitmapHelp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SerchTeachListAdapter extends BaseAdapter {

	private SerchTeachFragment serchTeachFragment;

	/**
	 * One dialog is shared by all rows; it is shown when a request starts and dismissed by
	 * handler.
	 */
	private Loading commonLoading;
	private boolean isAnswer;
	/**
	 * A single Intent is reused for every avatar tap; the same keys are written each time, so the
	 * previous row's values are overwritten.
	 */
	private Intent intent = new Intent();

	List<OneToOne> lists;

	private UserInfoApplication userInfo;
	private BitmapUtils bitmapUtils;

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			System.out.println("-----------以取消-----------");
			super.handleMessage(msg);
		};
	};

	public SerchTeachListAdapter(SerchTeachFragment serchTeachFragment, List<OneToOne> lists) {
		this.serchTeachFragment = serchTeachFragment;
		this.lists = lists;
		commonLoading = new Loading();
		// Supplies the user's balance, the membership end dates and the user id used when building
		// the request.
		userInfo = ((UserInfoApplication) serchTeachFragment.getActivity().getApplicationContext());
		bitmapUtils = BitmapHelp.getBitmapUtils(serchTeachFragment.getActivity());
		// The same placeholder is shown while an avatar downloads and when the download fails.
		bitmapUtils.configDefaultLoadingImage(R.drawable.home_head_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.home_head_bg);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	class MyTeacherListItem {
		TextView tvAnswerItemUserName;// 老师姓名
		TextView tvAnswerItemSearchProblem;// 答疑时长
		RelativeLayout rlAnswerItemClassifyTitle;// 固定头
		TextView tvAnswerItemClassifyTitle;// 固定头文字
		TextView tvAnswerItemFriendTotal;// 关注
		TextView tvAnswerItemPrice;// 价格
		TextView tvAnswerItemScore;// 评分
		RatingBar rbAnswerItemRatingbar;// 星级评分
		ImageView ivAnswerItemHead;
		Button btnAnswerItemMore;
		TextView tvOnlineStart;
	}

	@Override
	public View getView(final int point, View convertView, ViewGroup parent) {
		final OneToOne oneToOne = lists.get(point);
		MyTeacherListItem listItem;
		if (convertView == null) {
			convertView = LinearLayout.inflate(serchTeachFragment.getActivity(), R.layout.index_answer_item, null);
			listItem = new MyTeacherListItem();
			listItem.tvAnswerItemUserName = (TextView) convertView.findViewById(R.id.tvAnswerItemUserName);
			listItem.tvAnswerItemSearchProblem = (TextView) convertView.findViewById(R.id.tvAnswerItemSearchProblem);
			listItem.rlAnswerItemClassifyTitle = (RelativeLayout) convertView
					.findViewById(R.id.rlAnswerItemClassifyTitle);
			listItem.tvAnswerItemClassifyTitle = (TextView) convertView.findViewById(R.id.tvAnswerItemClassifyTitle);
			listItem.tvAnswerItemFriendTotal = (TextView) convertView.findViewById(R.id.tvAnswerItemFriendTotal);
			listItem.tvAnswerItemPrice = (TextView) convertView.findViewById(R.id.tvAnswerItemPrice);
			listItem.tvAnswerItemScore = (TextView) convertView.findViewById(R.id.tvAnswerItemScore);
			listItem.rbAnswerItemRatingbar = (RatingBar) convertView.findViewById(R.id.rbAnswerItemRatingbar);
			listItem.ivAnswerItemHead = (ImageView) convertView.findViewById(R.id.ivAnswerItemHead);
			listItem.btnAnswerItemMore = (Button) convertView.findViewById(R.id.btnAnswerItemMore);
			listItem.tvOnlineStart = (TextView) convertView.findViewById(R.id.tvAnswerItemListOnlineState);

			convertView.setTag(listItem);

		} else {
			listItem = (MyTeacherListItem) convertView.getTag();
		}

		// The header is hidden explicitly for non-title rows, because a recycled view may still
		// show a header from an earlier title row.
		if (oneToOne.isTitle()) {
			listItem.rlAnswerItemClassifyTitle.setVisibility(View.VISIBLE);
			listItem.tvAnswerItemClassifyTitle.setText(oneToOne.getTitle());
		} else {
			listItem.rlAnswerItemClassifyTitle.setVisibility(View.GONE);
		}

		// The score string is parsed for the star bar, so a non-numeric score throws
		// NumberFormatException here.
		listItem.rbAnswerItemRatingbar.setRating(Float.parseFloat(oneToOne.getScore()));
		listItem.tvAnswerItemScore.setText(oneToOne.getScore() + "分");
		listItem.tvAnswerItemSearchProblem.setText("答疑：" + oneToOne.getAnswerLongTime() + "分钟");
		listItem.tvAnswerItemFriendTotal.setText("关注：" + oneToOne.getFriendTotal() + "人");
		listItem.tvAnswerItemPrice.setText(oneToOne.getPrice() + "元");

		listItem.tvAnswerItemUserName.setText(oneToOne.getUname());
		// Status "0" shows offline on grey, "1" shows idle on blue and "2" shows busy on orange.
		// Any other value leaves the badge text and background as the recycled view had them.
		if ("0".equals(oneToOne.getOnLineStatus())) {
			listItem.tvOnlineStart.setText("离线");
			listItem.tvOnlineStart.setBackgroundResource(R.drawable.round_10_frame_8a8989);
		} else if ("1".equals(oneToOne.getOnLineStatus())) {
			listItem.tvOnlineStart.setText("空闲");
			listItem.tvOnlineStart.setBackgroundResource(R.drawable.round_10_frame_43aedc);
		} else if ("2".equals(oneToOne.getOnLineStatus())) {
			listItem.tvOnlineStart.setText("忙碌");
			listItem.tvOnlineStart.setBackgroundResource(R.drawable.round_10_frame_ff6702);
		}

		// A non-empty avatar URL is loaded asynchronously; otherwise the old bitmap is cleared
		// first, so a recycled row cannot keep another teacher's picture.
		if (oneToOne.getHeadImg() != null && !"".equals(oneToOne.getHeadImg())) {
			listItem.ivAnswerItemHead.setBackgroundResource(0);
			bitmapUtils.display(listItem.ivAnswerItemHead, oneToOne.getHeadImg());
		} else {
			listItem.ivAnswerItemHead.setImageBitmap(null);
			listItem.ivAnswerItemHead.setImageResource(R.drawable.register_user_head);

		}

		listItem.tvOnlineStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tap does something only when the teacher's status is "1"; for every other
				// status it does nothing.
				if ("1".equals(oneToOne.getOnLineStatus())) {
					double userSurplusTime = 0;
					try {
						// If the balance is missing or unparsable, it stays 0 and counts as no
						// balance.
						userSurplusTime = Double.valueOf(userInfo.getUserSurplusTime()).doubleValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String packageMonthEndDate = null;// 会员到期日期
					boolean ispackageMonth = false;// 会员是否有效
					// The course id selects which membership end date applies: "1" general, "2"
					// junior and "3" senior. Any other id leaves the date null, so the membership
					// counts as invalid.
					if ("1".equals(oneToOne.getCourseId())) {
						packageMonthEndDate = userInfo.getPackageMonthEndDate();
					} else if ("2".equals(oneToOne.getCourseId())) {// 初中
						packageMonthEndDate = userInfo.getJuniorPackageMonthEndDate();

					} else if ("3".equals(oneToOne.getCourseId())) {// 高中
						packageMonthEndDate = userInfo.getSeniorPackageMonthEndDate();
					}
					// A null, blank or literal "null" end date is treated as having no membership.
					if (packageMonthEndDate != null && packageMonthEndDate.trim().length() > 0
							&& !packageMonthEndDate.equals("null")) {
						String nowDate = DateUtils.getStringFormatDateTime();
						// The membership counts as valid when the end date is later than now, even
						// by less than a day. For example, 10 hours ahead gives 0 and 36 hours
						// ahead gives 1. An end date that is not later gives -1. A parse failure
						// returns 0, so it also counts as valid.
						int dates = daysBetween(nowDate, packageMonthEndDate);
						if (dates >= 0) {
							ispackageMonth = true;
						}
					}
					// The user is stopped only when there is no balance and no valid membership at
					// the same time. Either one alone lets the request continue to the storage
					// check.
					if (userSurplusTime <= 0 && !ispackageMonth) {
						Toast.makeText(serchTeachFragment.getActivity(), "您的e币不足，请到在线充值页面进行充值", Toast.LENGTH_SHORT).show();
					} else if (Utils.isSDCardFull()) {
						Toast.makeText(serchTeachFragment.getActivity(), "存储卡容量不足", Toast.LENGTH_SHORT).show();
					} else {
						if (oneToOne.getOnLineStatus().equals("0")) {

							Toast.makeText(serchTeachFragment.getActivity(), "老师离线", Toast.LENGTH_SHORT).show();
						} else if (oneToOne.getOnLineStatus().equals("2")) {
							Toast.makeText(serchTeachFragment.getActivity(), "在线授课中", Toast.LENGTH_SHORT).show();
						} else {
							// These static fields pass the course, subject, title and teacher
							// avatar and name to whatever screen handles the session. The avatar
							// and name are set or cleared together, depending on whether an image
							// URL exists.
							UserInfoApplication.answer_courseId = oneToOne.getCourseId();
							UserInfoApplication.answer_phasesId = oneToOne.getSubjectId();
							UserInfoApplication.answer_phasesname = oneToOne.getTitle();
							if (oneToOne.getHeadImg() != null && !"".equals(oneToOne.getHeadImg())) {
								UserInfoApplication.answerTeaHeadImgUrl = oneToOne.getHeadImg();
								UserInfoApplication.answerTeaHeadName = oneToOne.getUname();
							} else {
								UserInfoApplication.answerTeaHeadImgUrl = null;
								UserInfoApplication.answerTeaHeadName = null;
							}
							if (commonLoading == null)
								commonLoading = new Loading();

							commonLoading.createLoading(serchTeachFragment.getActivity(), "进入答疑中...");

							String one = oneToOne.getUserId();
							// These run on the UI thread before the worker starts, so a
							// non-numeric user id throws here and no request is sent.
							UserInfoApplication.isRequestAnswer = true;
							UserInfoApplication.requestAnswerTeacherId = Integer.parseInt(one);
							new Thread() {
								public void run() {
									try {
										// Builds a type-30 command from the user's id and the
										// teacher's id with an empty payload. Bytes 20–27 are then
										// overwritten with the price in hundredths. For example, a
										// price of "12.5" gives 1250, and its eight bytes are
										// copied in the reverse order of the array returned by
										// longToByteArray.
										byte[] message = CommandHeader.GetMessageString((byte) 30,
												userInfo.getsUserId(), Long.parseLong(one), "");

										String subjectPrice = oneToOne.getPrice();
										int isubjectPrice = (NumberUtil.mul(Double.parseDouble(subjectPrice), 100.0))
												.intValue();
										byte bSubjectPriceSize[] = DataTypeChangeHelper.longToByteArray(isubjectPrice);
										message[20] = bSubjectPriceSize[7];
										message[21] = bSubjectPriceSize[6];
										message[22] = bSubjectPriceSize[5];
										message[23] = bSubjectPriceSize[4];
										message[24] = bSubjectPriceSize[3];
										message[25] = bSubjectPriceSize[2];
										message[26] = bSubjectPriceSize[1];
										message[27] = bSubjectPriceSize[0];
										// Without a connection object nothing is sent, but the
										// dialog is still shown and dismissed after the wait.
										if (UserInfoApplication.sendChat != null) {
											UserInfoApplication.sendChat.sendDataWrap(message);
										}
										// The dialog stays open for a fixed ten seconds, whatever
										// reply arrives.
										sleep(10 * 1000);
										Message msg = new Message();
										handler.handleMessage(msg);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								};
							}.start();

						}
					}
				}

			}
		});

		listItem.ivAnswerItemHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The extras carry every field the details screen needs, so it can render without
				// fetching the teacher again.
				intent.setClass(serchTeachFragment.getActivity(), TeacherDetailsActivity.class);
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
				serchTeachFragment.getActivity().startActivity(intent);

			}
		});
		return convertView;
	}

	// 计算两个时间间隔的天数，结束时间不晚于开始时间时返回-1
	public int daysBetween(String smdate, String bdate) {
		// Both strings must match "yyyy-MM-dd HH:mm:ss". A parse failure leaves the result at 0.
		int betweenDays = 0;
		try {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(smdate));
			long time1 = cal.getTimeInMillis();
			cal.setTime(sdf.parse(bdate));
			long time2 = cal.getTimeInMillis();
			if (time2 > time1) {
				// Integer division floors to whole days; for example, 50 hours apart gives 2.
				long between_days = (time2 - time1) / (1000 * 3600 * 24);
				betweenDays = Integer.parseInt(String.valueOf(between_days));

			} else {
				betweenDays = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return betweenDays;
	}
}
