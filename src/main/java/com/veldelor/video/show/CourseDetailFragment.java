/*
 * Fragment for the detail tab: it inflates its layout, binds the view fields, and fills the title,
 * start time, description, teacher brief and teacher photo from the VideoShowInfo given to its
 * constructor.
 */
package com.veldelor.video.show;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.xutils.BitmapHelp;

public class CourseDetailFragment extends Fragment {
	@ViewInject(R.id.video_titel)
	private TextView video_titel;

	@ViewInject(R.id.video_time)
	private TextView video_time;

	@ViewInject(R.id.course_describe_content)
	private TextView course_describe_content;

	@ViewInject(R.id.course_teacher_detail)
	private TextView course_teacher_detail;

	@ViewInject(R.id.course_teacher_head)
	private ImageView course_teacher_head;

	/**
	 * Set only by the one-argument constructor. When the no-argument constructor is used, as when
	 * the system recreates the fragment, it stays null and the views keep their layout defaults.
	 */
	private VideoShowInfo info;

	private BitmapUtils bitmapUtils;

	public CourseDetailFragment(VideoShowInfo info) {
		this.info = info;
	}

	public CourseDetailFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.course_detail_fragment, null);
		// Binds the annotated fields to views inside v, so it must run before any field below is
		// used.
		ViewUtils.inject(this, v);
		if (info != null) {
			video_titel.setText(info.getTitel());
			video_time.setText(info.getStartTime());
			course_describe_content.setText(info.getDescribe());
			course_teacher_detail.setText(info.getTeacherBrief());
			// The photo shows teacher_info_bg while loading and if loading fails.
			bitmapUtils = BitmapHelp.getBitmapUtils(this.getActivity());
			bitmapUtils.configDefaultLoadingImage(R.drawable.teacher_info_bg);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.teacher_info_bg);
			bitmapUtils.display(course_teacher_head, info.getTeacherHead());
		}

		return v;
	}
}
