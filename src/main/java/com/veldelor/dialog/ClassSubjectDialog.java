/*
 * Lets the user pick a school phase and then one of its subjects, reading both from the course
 * list held by UserInfoApplication. Opening shows the first phase. Tapping a phase button redraws
 * the twelve subject buttons, and tapping a subject reports the course id and that subject's id to
 * the listener, then closes.
 */
package com.veldelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bradedex.tutor.R;
import com.veldelor.application.UserInfoApplication;
import com.veldelor.bean.CourseBean;
import com.veldelor.listener.ClassSubjectListener;

/**
 * 选择年级(小学/初中/高中)和学科，学科取自已加载的 course/courseAll
 */
public class ClassSubjectDialog extends Dialog implements View.OnClickListener {

	/**
	 * Button order matters: index i selects the course whose id is i + 1.
	 */
	private static final int[] PHASES = { R.id.xiaoxue, R.id.chuzhong, R.id.gaozhong };
	private static final int[] SUBJECTS = { R.id.tvOne, R.id.tvTwo, R.id.tvThree, R.id.tvFour, R.id.tvFive,
			R.id.tvSix, R.id.tvSeven, R.id.tvEight, R.id.tvNine, R.id.tvTen, R.id.tvEleven, R.id.tvTwelve };
	private Activity activity;
	private ClassSubjectListener listener;
	private CourseBean courseBean;

	public ClassSubjectDialog(Activity activity, ClassSubjectListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.class_subject_dialog);
		for (int id : PHASES) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : SUBJECTS) {
			findViewById(id).setOnClickListener(this);
		}
		showPhase(0);
	}

	// 显示第 index 个学段的学科（学段ID为 index+1）
	private void showPhase(int index) {
		courseBean = null;
		// There is no break, so if several beans share the id the last one wins. If none matches,
		// courseBean stays null and every subject button hides.
		for (CourseBean bean : ((UserInfoApplication) activity.getApplicationContext()).getCourseBeans()) {
			if (String.valueOf(index + 1).equals(bean.getCourseId())) {
				courseBean = bean;
			}
		}
		for (int i = 0; i < PHASES.length; i++) {
			((Button) findViewById(PHASES[i])).setTextColor(i == index ? Color.parseColor("#47B0DD") : Color.BLACK);
		}
		for (int i = 0; i < SUBJECTS.length; i++) {
			Button btn = (Button) findViewById(SUBJECTS[i]);
			// A list longer than twelve shows only its first twelve entries.
			if (courseBean != null && i < courseBean.getCoursePhases().size()) {
				btn.setText(courseBean.getCoursePhases().get(i).getName());
				btn.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the grid's layout fixed.
				btn.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < PHASES.length; i++) {
			if (v.getId() == PHASES[i]) {
				showPhase(i);
				return;
			}
		}
		for (int i = 0; i < SUBJECTS.length; i++) {
			if (v.getId() == SUBJECTS[i]) {
				// Only buttons with i below the list size are visible and clickable, so i always
				// names an entry. For example, on the second phase, tapping tvThree reports course
				// "2" and the third entry's id.
				listener.refreshActivity(courseBean.getCourseId(), courseBean.getCoursePhases().get(i).getId());
				dismiss();
			}
		}
	}
}
