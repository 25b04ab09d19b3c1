/*
 * Lists one-to-one tutors from OneToOne records, and each row shows an optional section title,
 * score, answer minutes, follower count, price, name, online state and head image. Tapping the
 * state label of an idle tutor checks the user's e-coin balance or month package and the storage
 * space. It then writes the request into static fields of UserInfoApplication, shows a loading
 * dialog and sends a command-30 message through UserInfoApplication.sendChat from a background
 * thread, and after ten seconds that thread asks the handler to dismiss the dialog. Tapping the
 * head image opens TeacherDetailsActivity with the tutor's fields as extras.
 */
package com.veldelor.adapter;

import android.app.Activity;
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
import com.veldelor.activity.MyTeacherListview;
import com.veldelor.activity.TeacherDetailsActivity;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.OneToOne;
import com.veldelor.common.CommandHeader;
import com.veldelor.common.DataTypeChangeHelper;
import com.veldelor.common.DateUtils;
import com.veldelor.common.Loading;
import com.veldelor.common.NumberUtil;
import com.veldelor.utils.Utils;
import com.veldelor.xutils.BitmapHelp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {
	/**
	 * The list passed to the constructor is used as given; getCount and getView read it directly.
	 */
	List<OneToOne> lists;
	private Loading commonLoading;
	private boolean isAnswer;
	private UserInfoApplication userInfo;
	private BitmapUtils bitmapUtils;
	private Activity myTeacherListview;
	/**
	 * A single Intent is shared by every row; each head-image click overwrites its target class
	 * and all of its extras before starting the activity.
	 */
	private Intent intent = new Intent();
	
	public FriendListAdapter(Activity myTeacherListview, List<OneToOne> lists) {
		this.myTeacherListview = myTeacherListview;
		this.lists = lists;
		commonLoading = new Loading();
		userInfo = (UserInfoApplication) myTeacherListview.getApplicationContext();
		bitmapUtils = BitmapHelp.getBitmapUtils(myTeacherListview);
	}
	@Override
	public int getCount() {
		return lists.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * The handler is created together with the adapter, so handleMessage runs on that thread's
	 * looper; the worker thread posts an empty message here so that the dialog is closed from that
	 * thread.
	 */
	@SuppressLint("HandlerLeak") public Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			System.out.println("-----------以取消-----------");
			super.handleMessage(msg);
		}
	};
	
	@Override
	public View getView(final int point, View convertView, ViewGroup parent) {
		final OneToOne oneToOne = lists.get(point);
		MyTeacherListItem listItem;
		if (convertView == null) {
			convertView = LinearLayout.inflate(myTeacherListview, R.layout.index_answer_item, null);
			listItem = new MyTeacherListItem();
			listItem.tvAnswerItemUserName = (TextView) convertView.findViewById(R.id.tvAnswerItemUserName);
			listItem.tvAnswerItemSearchProblem = (TextView) convertView.findViewById(R.id.tvAnswerItemSearchProblem);
			listItem.rlAnswerItemClassifyTitle = (RelativeLayout) convertView.findViewById(R.id.rlAnswerItemClassifyTitle);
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
		
		// Visibility is set on every bind because a recycled view may still show the previous
		// row's section title.
		if (oneToOne.isTitle()) {
			listItem.rlAnswerItemClassifyTitle.setVisibility(View.VISIBLE);
			listItem.tvAnswerItemClassifyTitle.setText(oneToOne.getTitle());
		} else {
			listItem.rlAnswerItemClassifyTitle.setVisibility(View.GONE);
		}
		
		// The score string feeds both the rating bar and the label; a non-numeric score makes
		// parseFloat throw here.
		listItem.rbAnswerItemRatingbar.setRating(Float.parseFloat(oneToOne.getScore()));
		listItem.tvAnswerItemScore.setText(oneToOne.getScore() + "分");
		listItem.tvAnswerItemSearchProblem.setText("答疑：" + oneToOne.getAnswerLongTime() + "分钟");
		listItem.tvAnswerItemFriendTotal.setText("关注：" + oneToOne.getFriendTotal() + "人");
		listItem.tvAnswerItemPrice.setText(oneToOne.getPrice() + "元"); 
		listItem.tvAnswerItemUserName.setText(oneToOne.getUname());
		
		// Status codes are "0" for offline, "1" for idle and "2" for busy. Any other value leaves
		// the text and background that the recycled view had before.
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

        // Clearing the background or the bitmap before showing the new image stops a recycled view
        // from keeping another tutor's picture; with no URL, the default head drawable is used.
        if (oneToOne.getHeadImg() != null && !"".equals(oneToOne.getHeadImg())) {
            listItem.ivAnswerItemHead.setBackgroundResource(0);
            bitmapUtils.display(listItem.ivAnswerItemHead, oneToOne.getHeadImg());
        } else {
            listItem.ivAnswerItemHead.setImageBitmap(null);
            listItem.ivAnswerItemHead.setImageResource(R.drawable.register_user_head);
        }

		// A new listener is attached on each bind and captures this row's oneToOne, so a recycled
		// view always acts on the tutor it currently shows.
		listItem.tvOnlineStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an idle tutor ("1") starts a request; a tap on any other state does
				// nothing.
				if ("1".equals(oneToOne.getOnLineStatus())) {
					// A missing or non-numeric balance leaves 0.0, which then counts as having no
					// balance.
					double userSurplusTime = 0.0;
					try {
						userSurplusTime = Double.valueOf(userInfo.getUserSurplusTime());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					boolean ispackageMonth = false;
                    String packageMonthEndDate = null;

                    // Course ids "1", "2" and "3" each select their own package end date; any
                    // other id leaves it null, so no package applies.
                    if ("1".equals(oneToOne.getCourseId())) {
                        packageMonthEndDate = userInfo.getPackageMonthEndDate();
                    } else if ("2".equals(oneToOne.getCourseId())) {
                        packageMonthEndDate = userInfo.getJuniorPackageMonthEndDate();
                    } else if ("3".equals(oneToOne.getCourseId())) {
                        packageMonthEndDate = userInfo.getSeniorPackageMonthEndDate();
                    }
					// The literal text "null" is treated as absent, just like null or a blank
					// string.
					if (packageMonthEndDate != null
							&& packageMonthEndDate.trim().length() > 0
							&&!packageMonthEndDate.equals("null")) {
						String nowDate = DateUtils.getStringFormatDateTime();
						// daysBetween returns -1 when the end date is not later than now, so only
						// a future end date counts as an active package, including one less than a
						// day away, which gives 0 days.
						int betweenDays = daysBetween(nowDate, packageMonthEndDate);
						if(betweenDays>=0){
							ispackageMonth = true;
						}
					}
					
					// Either a positive balance or an active package lets the request continue;
					// for example, a balance of 0 with an end date three days ahead passes this
					// check.
					if(userSurplusTime <= 0 && !ispackageMonth){
						Toast.makeText(myTeacherListview, "您的e币不足，请到在线充值页面进行充值", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (Utils.isSDCardFull()) {
						Toast.makeText(myTeacherListview, "存储卡容量不足", Toast.LENGTH_SHORT).show();
						return;
					}
					if (oneToOne.getOnLineStatus().equals("0")) {
						Toast.makeText(myTeacherListview, "老师离线", Toast.LENGTH_SHORT).show();
						return;
					}
					if (oneToOne.getOnLineStatus().equals("2")) {
						Toast.makeText(myTeacherListview, "在线授课中", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// These static fields record the course, subject, title and teacher image of
					// this request, and they are written before the message is sent.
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
					
					if (commonLoading == null) {
						commonLoading = new Loading();
					}
					
					commonLoading.createLoading(myTeacherListview, "进入答疑中...");
					final String teacherId = oneToOne.getUserId();
					UserInfoApplication.isRequestAnswer = true;
					// The teacher id is parsed as an int here and again as a long inside the
					// thread below.
					UserInfoApplication.requestAnswerTeacherId = Integer.parseInt(teacherId);
					
					new Thread() {
						@Override
						public void run() {
							try {
								// CommandHeader builds the message from the user and teacher ids,
								// and the price is then patched into bytes 20 to 27, so the array
								// must be at least 28 bytes long.
								byte[] message = CommandHeader.GetMessageString((byte) 30, userInfo.getsUserId(), Long.parseLong(teacherId), "");
								String subjectPrice = oneToOne.getPrice();
								// For example, a price of "12.5" multiplied by 100.0 and truncated
								// to an int gives 1250 before the byte copy below.
								int isubjectPrice = NumberUtil.mul(Double.valueOf(Double.parseDouble(subjectPrice)), 100.0).intValue();
								// price in cents, written into bytes 20..27 in reversed byte order
								byte[] bSubjectPriceSize = DataTypeChangeHelper.longToByteArray(isubjectPrice);
								message[20] = bSubjectPriceSize[7];
								message[21] = bSubjectPriceSize[6];
								message[22] = bSubjectPriceSize[5];
								message[23] = bSubjectPriceSize[4];
								message[24] = bSubjectPriceSize[3];
								message[25] = bSubjectPriceSize[2];
								message[26] = bSubjectPriceSize[1];
								message[27] = bSubjectPriceSize[0];

								// When no chat connection exists, nothing is sent, but the dialog
								// still stays up for the full wait.
								if (UserInfoApplication.sendChat != null) {
									UserInfoApplication.sendChat.sendDataWrap(message);
								}

								// The dialog closes after a fixed ten seconds whether or not a
								// reply came; if the sleep is interrupted, no message is posted
								// and the dialog stays up.
								Thread.sleep(1000 * 10); 
								Message msg = new Message();
								handler.sendMessage(msg);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						};
					}.start();
				}
			}
		});
		
		// The details screen receives every field it shows as an extra, read from this row's
		// record at click time.
		listItem.ivAnswerItemHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent.setClass(myTeacherListview, TeacherDetailsActivity.class);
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
				myTeacherListview.startActivity(intent); 
			}
		});
		return convertView;
	}
	
	/**
	 * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns the whole days from smdate to
	 * bdate, truncated, so a gap of 71 hours gives 2. It returns -1 when bdate is not later than
	 * smdate, and 0 if either string fails to parse.
	 */
	public int daysBetween(String smdate, String bdate) {
		int intervalSeconds = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(smdate));
			long time1 = cal.getTimeInMillis();
			cal.setTime(sdf.parse(bdate));
			long time2 = cal.getTimeInMillis();
			if (time2 > time1) {
				// 1000 * 3600 * 24 is 86,400,000, which fits in an int, and the long difference is
				// divided by it with integer truncation.
				long between_days = (time2 - time1) / (1000 * 3600 * 24);
				return Integer.parseInt(String.valueOf(between_days));
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intervalSeconds;
	}
	
	/**
	 * Holds a row's child views in the view's tag so that binding skips the lookups.
	 */
	class MyTeacherListItem {
		TextView tvAnswerItemUserName;
		TextView tvAnswerItemSearchProblem;
		RelativeLayout rlAnswerItemClassifyTitle;
		TextView tvAnswerItemClassifyTitle;
		TextView tvAnswerItemFriendTotal;
		TextView tvAnswerItemPrice;
		TextView tvAnswerItemScore;
		RatingBar rbAnswerItemRatingbar;
		ImageView ivAnswerItemHead;
		Button btnAnswerItemMore;
		TextView tvOnlineStart;

	}

}
