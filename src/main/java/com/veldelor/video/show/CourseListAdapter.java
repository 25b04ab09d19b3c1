/*
 * Adapter for the course list: each row shows the title (green when lessonstate is 1), teacher
 * name, join count, price, start time and image. It labels the first row whose start is not after
 * now with "正在直播", and the first row that starts later with "今后课程". Those labels are decided by
 * rescanning the rows above on every draw. Row views are reused, with their child views kept in a
 * ViewHolder stored as the view's tag.
 */
package com.veldelor.video.show;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.veldelor.utils.DateUtil;
import com.veldelor.xutils.BitmapHelp;

import java.util.Date;
import java.util.List;

public class CourseListAdapter extends BaseAdapter {
	private List<VideoShowInfo> infos;
	/**
	 * Shared by every getView call; it only ever points at the holder of the row being drawn right
	 * now.
	 */
	private ViewHolder holder;
	private BitmapUtils bitmapUtils;
	private Activity activity;

	/**
	 * These flags record whether each header has been placed on a row above the one being drawn.
	 * They are worked out again for every row, since rows are drawn again out of order on scrolling.
	 */
	boolean isFirstToday = true;
	boolean isFirstOtherDay = true;

	public CourseListAdapter(Activity activity, List<VideoShowInfo> infos) {
		this.activity = activity;
		this.infos = infos;
		// 显示图片的配置
		bitmapUtils = BitmapHelp.getBitmapUtils(activity);
		bitmapUtils.configDefaultLoadingImage(R.drawable.teacher_info_bg);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.teacher_info_bg);
	}

	@Override
	public int getCount() {
		return infos.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final VideoShowInfo info = infos.get(position);

		isFirstToday = true;
		isFirstOtherDay = true;
		// Each row above that starts after now clears isFirstOtherDay, and any other row clears
		// isFirstToday. Suppose row 0 has already started and row 1 starts later. At position 1,
		// isFirstToday is false, so row 1 gets "今后课程". At position 2, both flags are false, so no
		// header is shown.
		for (int i = 0; i < position; i++) {
			if (DateUtil.getDate(infos.get(i).getStartTime(), "yyyy-MM-dd HH:mm:ss").after(new Date()))
				isFirstOtherDay = false;
			else
				isFirstToday = false;
		}
		/**
		 * 直播状态 0-未开始 1-直播中 2-已结束 3-课间休息
		 */
		if (convertView == null) {
			// A holder is made only for a newly inflated row; recycled rows get theirs back from
			// the tag. This is why every branch below sets every field, header visibility
			// included.
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.video_show_list, null);
			holder.head = convertView
					.findViewById(R.id.video_show_type);// 直播标记
			holder.titel = convertView.findViewById(R.id.video_titel);//直播标题
			holder.teacherName = convertView
					.findViewById(R.id.video_status);//老师姓名
			holder.learnNums = convertView
					.findViewById(R.id.video_learn_nums);//学习人数
			holder.price = convertView.findViewById(R.id.video_price);//价格

			holder.time = convertView.findViewById(R.id.video_time);//课程时间
			holder.courseImage = convertView
					.findViewById(R.id.video_image);//课程图片
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titel.setText(info.getTitel());
		if (info.getLessonstate() == 1) {//讲课状态正在讲课
			holder.titel.setTextColor(Color.parseColor("#72B276"));
		} else {
			holder.titel.setTextColor(Color.parseColor("#000000"));
		}
		String tName = info.getTeacherName();
		if(tName != null && tName.length() > 0){
			// Drops one trailing backslash from the name, so "abc\" becomes "abc"; null or empty
			// names skip the check.
			if("\\".equals(String.valueOf(tName.charAt(tName.length() - 1)))){
				tName = tName.substring(0, tName.length() - 1);
			}
		}
		
		holder.teacherName.setText(tName);
		holder.learnNums.setText(info.getJoinNum());
		// Uses the same price rule as the detail page: "0" shows as free, any other value gets a
		// yuan sign.
		if ("0".equals(info.getPrice())) {
			holder.price.setText("免费");
			holder.price.setTextColor(Color.parseColor("#72B276"));
		} else {
			holder.price.setTextColor(Color.parseColor("#FF6600"));
			holder.price.setText("￥" + info.getPrice());
		}

		Date infoDate = DateUtil.getDate(info.getStartTime(),
				"yyyy-MM-dd HH:mm:ss");
		// The first two branches both give "正在直播": one for a start exactly at now, one for a start
		// before now. Together they cover every start that is not after now.
		if (isFirstToday && !infoDate.after(new Date())
				&& !infoDate.before(new Date())) {
			// 当前正在直播
			holder.head.setVisibility(View.VISIBLE);
			holder.head.setText("正在直播");
			isFirstToday = false;
		} else if (isFirstToday && infoDate.before(new Date())) {
			// 当前正在直播
			holder.head.setVisibility(View.VISIBLE);
			holder.head.setText("正在直播");
			isFirstToday = false;
		} else if (isFirstOtherDay && infoDate.after(new Date())) {
			// 当前没有正在直播的课程，即将开始
			holder.head.setVisibility(View.VISIBLE);
			holder.head.setText("今后课程");
			isFirstOtherDay = false;
		} else {
			holder.head.setVisibility(View.GONE);
		}
		// The start time is parsed again and shown as month, day and hour:minute.
		String time = DateUtil.getStringFormatDateTime(
				DateUtil.getDate(info.getStartTime(), "yyyy-MM-dd HH:mm:ss"),
				"MM月dd日 HH:mm");
		holder.time.setText(time);
		
		String imagePath = info.getImage();
		// A null path skips loading for this row.
		if (imagePath != null) {
			bitmapUtils.display(holder.courseImage, imagePath);//显示课程图片
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Holds the child views found once per inflated row, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView head;//直播标记
		TextView titel;//直播标题
		TextView teacherName;//老师姓名
		TextView learnNums;//学习人数
		TextView price;//价格
		TextView time;//课程时间
		ImageView courseImage;//课程图片
	}
}
