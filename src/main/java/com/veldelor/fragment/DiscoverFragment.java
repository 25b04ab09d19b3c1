/*
 * Holds a three-button tab bar above a container that shows one child fragment at a time, switched
 * through the child fragment manager. The video tab is shown on creation. The consulting tab
 * creates its fragment on first use and reuses it afterwards. The question-bank button only shows
 * a Toast. Before highlighting a button, each tab switch restores all three buttons to the
 * unselected style.
 */
package com.veldelor.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class DiscoverFragment extends Fragment implements View.OnClickListener {
	@ViewInject(R.id.discover_fragment_tab_video_btn)
	private Button videoBtn;
	
	@ViewInject(R.id.discover_fragment_tab_consulting_btn)
	private Button consultingBtn;
	
	@ViewInject(R.id.discover_fragment_tab_question_bank_btn)
	private Button questionBank;
	
	/**
	 * studyVideo is recreated on every onCreateView, while information is kept once created.
	 */
	private StudyVideoFragment studyVideo;
	private InformationFragment information;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.discover_fragment_layout, null);
		ViewUtils.inject(this, view);
		
		studyVideo = new StudyVideoFragment();
		// Shows the first tab; any initial button styling comes from the layout, not from code
		// here.
		changeTabFragment(studyVideo);
		
		return view;
	}
	
	@Override
	@OnClick({R.id.discover_fragment_tab_video_btn,
			              R.id.discover_fragment_tab_consulting_btn,
			              R.id.discover_fragment_tab_question_bank_btn})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.discover_fragment_tab_video_btn:
			resetTabBtn();
			videoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			videoBtn.setTextColor(Color.WHITE);
			changeTabFragment(studyVideo);
			break;
		case R.id.discover_fragment_tab_consulting_btn:
			resetTabBtn();
			consultingBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_1);
			consultingBtn.setTextColor(Color.WHITE);
			// Created lazily, so later clicks put the same instance back into the container.
			if(information == null)
				information = new InformationFragment();
			changeTabFragment(information);
			
			break;
		case R.id.discover_fragment_tab_question_bank_btn:
			// This branch skips resetTabBtn, so the current tab's highlight and content stay as
			// they are.
			Toast.makeText(getActivity(), "正在开发中", Toast.LENGTH_SHORT).show();
			
			break;
		}
	}
	
	/**
	 * replace removes whatever child fragment is in the container. commit only schedules the
	 * transaction, and it throws IllegalStateException if called after the fragment's state has
	 * been saved.
	 */
	public void changeTabFragment(Fragment f){
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.discover_fragment_content, f);
		ft.commit();
	}
	
	/**
	 * Puts all three buttons back in the unselected style; callers then highlight the chosen one.
	 */
	public void resetTabBtn(){
		videoBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		videoBtn.setTextColor(Color.BLACK);
		
		consultingBtn.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		consultingBtn.setTextColor(Color.BLACK);
		
		questionBank.setBackgroundResource(R.drawable.me_fragment_tab_btn_bg_0);
		questionBank.setTextColor(Color.BLACK);
	}
	
}
