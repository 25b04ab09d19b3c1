/*
 * Hosts three sub-pages (teachers, learning record and personal info) in one content container,
 * switches between them with bottom tabs, and sets the two title-bar buttons to match the chosen
 * tab. onCreateView binds the views through xUtils injection and shows the teachers page first.
 * Clicks routed by the OnClick annotation reach onClick, which clears every tab with resetTabBtn,
 * highlights the chosen tab and swaps its page in through changeTabFragment. The learning-record
 * and personal-info pages are built on first use and kept in fields, so later switches reuse the
 * same instances.
 */
package com.veldelor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.activity.HomeActivity;
import com.veldelor.activity.SearchTeacherActivity;

public class MeFragment extends Fragment implements View.OnClickListener{

	/**
	 * 标题文字控件
	 */
	@ViewInject(R.id.me_fragment_title_text)
	private TextView titleText;

	/**
	 * 标题栏右侧快捷按钮
	 */
	@ViewInject(R.id.me_fragment_title_right_btn)
	private Button rightBtn;
	
	/**
	 * 添加老师
	 */
	@ViewInject(R.id.me_fragment_title_right_imgbtn)
	private ImageButton rightImgBtn;
	
	/**
	 * 底部tab菜单老师选项卡按钮
	 */
	@ViewInject(R.id.me_fragment_tab_teacher_btn)
	private Button teacherBtn;

	/**
	 * 底部tab菜单学习记录选项卡按钮
	 */
	@ViewInject(R.id.me_fragment_tab_learning_record_btn)
	private Button learningRecordBtn;

	/**
	 * 底部tab菜单个人信息选项卡按钮
	 */
	@ViewInject(R.id.me_fragment_tab_info_btn)
	private Button infoBtn;

	/**
	 * 我的老师碎片对象
	 */
	private MyTeacherFragment myTeacher;

	/**
	 * 个人资料碎片对象
	 */
	private PersonalInforFragment personalInfo;

	/**
	 * 我的学习记录碎片对象
	 */
	private LearningRecordFragment learningRecord;

	/**
	 * 主界面
	 */
	private HomeActivity homeActivity;
	
	/**
	 * Stores the host activity in homeActivity; the no-argument constructor leaves it null.
	 */
	public MeFragment(HomeActivity homeActivity){
		this.homeActivity = homeActivity;
	}

	/** For the framework's re-creation of the fragment. */
	public MeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_fragment_layout,null);
		// Must run before any annotated field is used: it fills the title and tab buttons from the
		// inflated view, and resetTabBtn would fail on null fields without it.
		ViewUtils.inject(this, view);
		// A new teachers page is built on every view creation and shown at once, so the teachers
		// page is always the starting content.
		myTeacher=new MyTeacherFragment();
		changeTabFragment(myTeacher);
		return view;
	}

	@OnClick({
		R.id.me_fragment_tab_teacher_btn,//我的老师选项卡
		R.id.me_fragment_tab_info_btn,//个人资料选项卡
		R.id.me_fragment_tab_learning_record_btn,//我的学习记录选项卡
		R.id.me_fragment_title_right_btn,//保存按钮
		R.id.me_fragment_title_right_imgbtn//添加老师

	})
	public void onClick(View v) {
		// Each tab case calls resetTabBtn first, so only one tab stays highlighted and both title
		// buttons start hidden. The teachers case then shows the add-teacher image button, and the
		// info case shows the save button.
		switch (v.getId()) {
		case R.id.me_fragment_tab_teacher_btn://加载我的老师
			resetTabBtn();
			teacherBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			teacherBtn.setTextColor(android.graphics.Color.WHITE);
			rightImgBtn.setVisibility(View.VISIBLE);
			changeTabFragment(myTeacher);
			break;
		case R.id.me_fragment_tab_learning_record_btn://加载我的学习记录
			resetTabBtn();
			learningRecordBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			learningRecordBtn.setTextColor(android.graphics.Color.WHITE);
			if(learningRecord == null){
				learningRecord = new LearningRecordFragment();
			}
			changeTabFragment(learningRecord);
			break;
		case R.id.me_fragment_tab_info_btn://加载个人资料
			resetTabBtn();
			rightBtn.setVisibility(View.VISIBLE);
			infoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			infoBtn.setTextColor(android.graphics.Color.WHITE);
			if(personalInfo == null){
				personalInfo = new PersonalInforFragment();
			}
			changeTabFragment(personalInfo);
			break;
		case R.id.me_fragment_title_right_btn://保存个人资料
			// The info-tab case creates personalInfo before it shows the save button; this check
			// skips the call while no info page exists yet.
			if(personalInfo != null){
				personalInfo.updatepersonalInfo();
			}
			break;
		case R.id.me_fragment_title_right_imgbtn://添加老师
			Intent intent = new Intent(getActivity(), SearchTeacherActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces whatever sits in the me_fragment_content container with page. The commit is
	 * scheduled rather than run at once, so the swap appears after the current event finishes.
	 */
	public void changeTabFragment(Fragment page){
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		ft.replace(R.id.me_fragment_content, page);
		ft.commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MeFragment", "--------------onActivityResult-------------");
	}

	public void resetTabBtn(){
		teacherBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		teacherBtn.setTextColor(android.graphics.Color.BLACK);

		learningRecordBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		learningRecordBtn.setTextColor(android.graphics.Color.BLACK);

		infoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		infoBtn.setTextColor(android.graphics.Color.BLACK);

		// Hides both title buttons, so a tab case must show the one it needs after calling this
		// method, not before.
		rightImgBtn.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
	}

}
