/*
 * Backs a list of tutors, where each row shows a tutor's rating, stats, price, online state and
 * photo, plus an optional group header. getView recycles rows through the MyTeacherListItem holder
 * and binds three click actions: open the tutor's detail screen, reload the activity for a
 * subject, or request a live answering session. The request path first checks the user's balance
 * and any unexpired monthly package (via daysBetween). It then stores the chosen tutor in static
 * UserInfoApplication fields and sends a command on a background thread. Ten seconds later that
 * thread posts to handler, which dismisses the loading dialog.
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
import com.veldelor.activity.OneToOneListActivity;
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

/**
 * 一对一 教师列表
 */
public class OneToOneListAdapter extends BaseAdapter {
	
	/**
	 * The owning activity is typed concretely because the "more" button writes its select_subject
	 * and subjectId fields and calls its getDate.
	 */
	private  OneToOneListActivity activity;
	List<OneToOne> lists;
	/**
	 * Loading dialog shown while a request is pending; only the handler dismisses it, so one
	 * instance is shared by all rows.
	 */
	private Loading commonLoading;
	/**
	 * A single Intent is reused for every detail click, and each click overwrites its extras
	 * before starting the activity.
	 */
	private Intent intent=new Intent();
	private UserInfoApplication userInfo;
	private BitmapUtils  bitmapUtils;
	private boolean isAnswer;
	
	public OneToOneListAdapter(OneToOneListActivity activity, List<OneToOne> lists) {
		this.activity = activity;
		this.lists = lists;
		commonLoading=new Loading();
		userInfo=(UserInfoApplication) activity.getApplicationContext();
		bitmapUtils=BitmapHelp.getBitmapUtils(activity);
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
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each row reads its bean directly from lists by position, so the list passed to the
		// constructor must cover every index up to getCount.
		final OneToOne oneToOne=lists.get(position);
		MyTeacherListItem listItem=null;
		// A new row is inflated and its views looked up once; a recycled row reuses the holder
		// stored in its tag.
		if(convertView==null){
			convertView=LinearLayout.inflate(activity, R.layout.one_to_one_item, null);
			listItem=new MyTeacherListItem();
			listItem.tvTeacherName = (TextView) convertView.findViewById(R.id.one_to_one_user_name_tv);
			listItem.one_to_one_search_problem_tv = (TextView) convertView.findViewById(R.id.one_to_one_search_problem_tv);
			listItem.one_to_one_classify_title_rl = (RelativeLayout) convertView.findViewById(R.id.one_to_one_classify_title_rl);
			listItem.one_to_one_classify_title_text = (TextView) convertView.findViewById(R.id.one_to_one_classify_title_text);
			listItem.one_to_one_friend_total = (TextView) convertView.findViewById(R.id.one_to_one_friend_total);
			listItem.one_to_one_price_tv = (TextView) convertView.findViewById(R.id.one_to_one_price_tv);
			listItem.one_to_one_score_text = (TextView) convertView.findViewById(R.id.one_to_one_score_text);
			listItem.one_to_one_ratingbar = (RatingBar) convertView.findViewById(R.id.one_to_one_ratingbar);
			listItem.ivTeacherHead = (ImageView) convertView.findViewById(R.id.one_to_one_head_iv);
			listItem.toEnterTheAnswer = (Button) convertView.findViewById(R.id.one_to_one_answer_btn);
			listItem.one_to_one_more = (Button) convertView.findViewById(R.id.one_to_one_more);
			listItem.tvOnlineStart = (TextView) convertView.findViewById(R.id.one_to_one_list_online_state);
			convertView.setTag(listItem);
		}else{
			listItem=(MyTeacherListItem) convertView.getTag();
		}
		// Recycled rows may still show a previous header, so the header is explicitly hidden on
		// rows not flagged as titles.
		if(oneToOne.isTitle()){
			listItem.one_to_one_classify_title_rl.setVisibility(View.VISIBLE);
			listItem.one_to_one_classify_title_text.setText(oneToOne.getTitle());
		}else{
			listItem.one_to_one_classify_title_rl.setVisibility(View.GONE);
		}
		// Score must be a numeric string; Float.parseFloat throws on null or non-numeric text,
		// e.g. "4.5" gives 4.5 stars.
		listItem.one_to_one_ratingbar.setRating(Float.parseFloat(oneToOne.getScore()));
		listItem.one_to_one_score_text.setText(oneToOne.getScore()+"分");
		listItem.one_to_one_search_problem_tv.setText("答疑："+oneToOne.getAnswerLongTime()+"分钟");
		listItem.one_to_one_friend_total.setText("关注："+oneToOne.getFriendTotal()+"人");
		listItem.one_to_one_price_tv.setText("￥"+oneToOne.getPrice());
		listItem.tvTeacherName.setText(oneToOne.getUname());
		
		
		// Only "0", "1" and "2" are handled; any other status leaves the label and background from
		// whatever row this view last showed.
		if("0".equals(oneToOne.getOnLineStatus())){
			listItem.tvOnlineStart.setText("离线");
			listItem.tvOnlineStart.setBackgroundResource(R.drawable.round_bg_b9b9b9);
		} else if("1".equals(oneToOne.getOnLineStatus())){
			listItem.tvOnlineStart.setText("在线");
			listItem.tvOnlineStart.setBackgroundResource(R.drawable.round_bg_14ad8e);
		} else if("2".equals(oneToOne.getOnLineStatus())){
			listItem.tvOnlineStart.setText("授课中");
			listItem.tvOnlineStart.setBackgroundResource(R.drawable.round_bg_ff6600);
		}
		
		// With a URL the static background is cleared and the image is loaded asynchronously.
		// Otherwise the bitmap is cleared first so a recycled row does not keep the previous
		// tutor's photo before the default head is set.
		if (oneToOne.getHeadImg()!=null&&!("").equals(oneToOne.getHeadImg())) {
			listItem.ivTeacherHead.setBackgroundResource(0);
			bitmapUtils.display(listItem.ivTeacherHead, oneToOne.getHeadImg());
		} else {
			listItem.ivTeacherHead.setImageBitmap(null);
			listItem.ivTeacherHead.setImageResource(R.drawable.register_user_head);
		}
		
		listItem.toEnterTheAnswer.setText("进入答疑");
		listItem.toEnterTheAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				String packageEndDate = null;
				double userSurplusTime = 0;
				try {
					// If the stored balance is missing or not numeric, the exception is swallowed
					// and the balance stays 0.
					userSurplusTime = Double.valueOf(userInfo.getUserSurplusTime());
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				boolean ispackageMonth = false;
				// The course id selects which monthly-package end date to check; any other id
				// leaves packageEndDate null, so only the balance counts.
				if ("1".equals(oneToOne.getCourseId())) {
					packageEndDate = userInfo.getPackageMonthEndDate();
				} else if ("2".equals(oneToOne.getCourseId())) {		// 初中一对一
					packageEndDate = userInfo.getJuniorPackageMonthEndDate();
				} else if ("3".equals(oneToOne.getCourseId())) {		// 高中一对一
					packageEndDate = userInfo.getSeniorPackageMonthEndDate();
				}
				// Empty, blank and the literal text "null" are treated as no package. daysBetween
				// returns 0 both for an end date less than a day ahead and when parsing fails, and
				// either case counts as an active package.
				if (packageEndDate != null && packageEndDate.trim().length() > 0 && !packageEndDate.equals("null")) {
		            String nowDate = DateUtils.getStringFormatDateTime();
		            int days = daysBetween(nowDate, packageEndDate);
		            if (days >= 0) {
		            	ispackageMonth = true;
		            }
		        }
				
				// The checks run in order (funds, storage, tutor offline, tutor teaching), and
				// only the first failing one shows a toast. Status "1" and any unlisted status
				// fall through to the request.
				if (userSurplusTime <= 0 && ispackageMonth == false) {    // 等于0 表示 金额用完了
					Toast.makeText(activity, "您的e币不足，请到在线充值页面进行充值", Toast.LENGTH_SHORT).show();
				} else if (Utils.isSDCardFull()){
					Toast.makeText(activity, "存储卡容量不足", Toast.LENGTH_SHORT).show();
				} else if (oneToOne.getOnLineStatus().equals("0")) {
					//老师离线，不允许答疑
					Toast.makeText(activity, "老师离线", Toast.LENGTH_SHORT).show();
				} else if (oneToOne.getOnLineStatus().equals("2")) {
					//老师授课中，不允许答疑
					Toast.makeText(activity, "在线授课中", Toast.LENGTH_SHORT).show();
				} else {
					
					// The chosen course, subject and tutor are stored in static application fields
					// before the request is sent, where code outside this adapter can read them.
					UserInfoApplication.answer_courseId = oneToOne.getCourseId();
					UserInfoApplication.answer_phasesId = oneToOne.getSubjectId();
					UserInfoApplication.answer_phasesname = oneToOne.getTitle();
					
					if (oneToOne.getHeadImg()!=null&&!("").equals(oneToOne.getHeadImg())) {
						UserInfoApplication.answerTeaHeadImgUrl = oneToOne.getHeadImg();
						UserInfoApplication.answerTeaHeadName = oneToOne.getUname();
					} else {
						UserInfoApplication.answerTeaHeadImgUrl = null;
						UserInfoApplication.answerTeaHeadName = null;
					}
					if (commonLoading == null) {
						commonLoading = new Loading();
					}
					commonLoading.createLoading(activity, "进入答疑中...");
					final String teacherId = oneToOne.getUserId();
					UserInfoApplication.isRequestAnswer = true;
					// Integer.parseInt runs on the UI thread, so a non-numeric tutor id throws
					// here, after the loading dialog is already shown.
					UserInfoApplication.requestAnswerTeacherId=Integer.parseInt(teacherId);
					new Thread(){
						public void run() {
							try {
								// 0x1e 发送答疑请求
								byte[] message=CommandHeader.GetMessageString((byte)0x1e,userInfo.getsUserId(), Long.parseLong(teacherId),"");
								// Example: price "12.5" becomes 1250 after multiplying by 100 and
								// truncating with intValue.
								String subjectPrice=oneToOne.getPrice();
								// 价格以分为单位，逆序写入消息的第 20~27 字节
								int isubjectPrice =  NumberUtil.mul(Double.parseDouble(subjectPrice), 100.0).intValue();
								byte[] bSubjectPriceSize= DataTypeChangeHelper.longToByteArray(isubjectPrice);
								message[20] = bSubjectPriceSize[7];
								message[21] = bSubjectPriceSize[6];
								message[22] = bSubjectPriceSize[5];
								message[23] = bSubjectPriceSize[4];
								message[24] = bSubjectPriceSize[3];
								message[25] = bSubjectPriceSize[2];
								message[26] = bSubjectPriceSize[1];
								message[27] = bSubjectPriceSize[0];
								
								// If no chat connection exists the message is silently skipped,
								// but the thread still waits and dismisses the dialog.
								if (UserInfoApplication.sendChat != null) {
									UserInfoApplication.sendChat.sendDataWrap(message);
								}
								// The dialog is closed by a fixed ten-second timeout rather than
								// by any reply, so it always stays up about ten seconds after a
								// click.
								Thread.sleep(10000);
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
			
			// Tapping the photo opens the tutor detail screen with every field of this row passed
			// as string extras.
			listItem.ivTeacherHead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					intent.setClass(activity, TeacherDetailsActivity.class);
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
					activity.startActivity(intent);
				}
			});
			
			listItem.one_to_one_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Passes the row's subject title and id to the activity, then calls its getDate.
				activity.select_subject = oneToOne.getTitle();
				activity.subjectId = oneToOne.getSubjectId();
				activity.getDate();
			}
		});
		return convertView;
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			commonLoading.dismiss();
			System.out.println("-----------以取消-----------");
			super.handleMessage(msg);
		};
	};
	
	/**
	 * 计算时间间隔（天数），结束时间不晚于开始时间时返回 -1
	 */
    public int daysBetween(String smdate, String bdate) {
        int bb = 0;
        try {
            // Both arguments must match "yyyy-MM-dd HH:mm:ss"; a parse failure is caught and
            // leaves the result at 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(smdate));
            long time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(bdate));
            long time2 = cal.getTimeInMillis();
            if (time2 > time1) {
                // Whole days are truncated, e.g. an end 2 days and 5 hours after the start gives
                // 2, and an end 3 hours after gives 0.
                long between_days = (time2 - time1) / (1000 * 3600 * 24);
                bb = Integer.parseInt(String.valueOf(between_days));
            } else {
                bb = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bb;
    }

	
	
	
	
	/**
	 * Holds one row's looked-up views in the row's tag so that recycled rows skip findViewById.
	 */
	class MyTeacherListItem {
		TextView tvTeacherName;
		ImageView ivTeacherHead;
		TextView tvOnlineStart;
		TextView one_to_one_search_problem_tv;
		
		RelativeLayout one_to_one_classify_title_rl;
		TextView one_to_one_classify_title_text;
		
		TextView one_to_one_friend_total;
		TextView one_to_one_price_tv;
		TextView one_to_one_score_text;
		RatingBar one_to_one_ratingbar;
		Button toEnterTheAnswer;
		
		Button one_to_one_more;
	}
}
