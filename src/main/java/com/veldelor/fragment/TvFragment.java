/*
 * Builds the classroom page: four child fragments are paired by index with four tab titles and put
 * in a ViewPager driven by a tab indicator. The host IndexActivity comes from the constructor or,
 * after re-creation, from getActivity(). Its fragment manager backs the pager adapter. With no
 * such activity the pager gets no adapter and the tabs stay empty.
 */
package com.veldelor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.veldelor.activity.IndexActivity;
import com.veldelor.adapter.TvFragmentPagerAdapter;
import com.veldelor.view.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 课堂fragment
 */
public class TvFragment extends Fragment {

	private View view;

	private final String tag = "TvFragment";

	private IndexActivity indexActivity;
	
	@ViewInject(R.id.tabIndicator)
	public ViewPagerIndicator tabIndicator;

	@ViewInject(R.id.vpTv)
	public ViewPager vpTv;

	private List<Fragment> viewList;

	private TvFragmentPagerAdapter fragmentPagerAdapter;
	
	private List<String> titleList;
	
	private TvRecommendFragment recommendFragment;
	
	private TvLiveFragment liveFragment;
	
	private TvRecordedPlayFragment recordedPlayFragment;
	
	private TvLibraryFragment libraryFragment;
	
	
	/**
	 * No-arg constructor for framework re-creation. In that case indexActivity is taken from the
	 * host activity when the view is created.
	 */
	public TvFragment(){}

	/**
	 * The stored activity supplies the fragment manager for the pager adapter in onCreateView.
	 */
	public TvFragment(IndexActivity indexActivity) {
		this.indexActivity = indexActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i(tag, "-----------onCreateView------------");
		
		view = inflater.inflate(R.layout.index_tv_fragment, null);
		ViewUtils.inject(this, view);

		// Both lists are rebuilt on each onCreateView, and their order must match: title i labels
		// fragment i.
		viewList = new ArrayList<Fragment>();
		titleList = new ArrayList<String>();
		titleList.add("个性推荐");
		titleList.add("直播");
		titleList.add("录播");
		titleList.add("文库");
		
		// Only the recommend fragment is given a reference back to this fragment.
		recommendFragment = new TvRecommendFragment(this);
		
		liveFragment = new TvLiveFragment();
		
		recordedPlayFragment = new TvRecordedPlayFragment();
		
		libraryFragment = new TvLibraryFragment();
		
		viewList.add(recommendFragment);
		viewList.add(liveFragment);
		viewList.add(recordedPlayFragment);
		viewList.add(libraryFragment);
	

		// The adapter and tabs are built only when an IndexActivity was passed in or hosts this
		// fragment. That activity's fragment manager is used first, and getActivity() only as a fallback.
		if (indexActivity == null) indexActivity = (IndexActivity) getActivity();
		if (indexActivity != null) {

			// The adapter uses the activity's fragment manager, not this fragment's child fragment
			// manager.
			FragmentManager fragmentManager = indexActivity.getSupportFragmentManager();
			if(fragmentManager == null && getActivity() != null) {
				fragmentManager = getActivity().getSupportFragmentManager();
			}

			if(fragmentManager != null) {
				fragmentPagerAdapter = new TvFragmentPagerAdapter(
						viewList,
						fragmentManager);

				// The adapter must be set before the indicator is bound to the pager; index 0
				// starts on the first tab, "个性推荐".
				vpTv.setAdapter(fragmentPagerAdapter);
				
				// 设置标签标题
				tabIndicator.setTabItemTitles(titleList);
				
				// 设置显示的View对象
				tabIndicator.setViewPager(vpTv, 0);
				
			}

		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(tag, "-----------onResume------------");
	}

}
