/*
 * Hosts a four-tab search screen for teachers, live lessons, recorded lessons and a document
 * library. Each tab is a fragment in a ViewPager under a title indicator. The search button reads
 * the text box and hands the trimmed text to whichever fragment is on the current page. viewList,
 * titleList and the index cases in serch share one order, so the tabs can only be reordered in all
 * three places together.
 */
package com.veldelor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.bradedex.tutor.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.veldelor.adapter.TvFragmentPagerAdapter;
import com.veldelor.common.ScreenStopManager;
import com.veldelor.fragment.SerchCurriculumListFragment;
import com.veldelor.fragment.SerchLibraryListFragment;
import com.veldelor.fragment.SerchLiveListFragment;
import com.veldelor.fragment.SerchTeachFragment;
import com.veldelor.utils.Utils;
import com.veldelor.view.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

public class SerchActivity extends FragmentActivity implements View.OnClickListener {
	private List<Fragment> viewList;
	private TvFragmentPagerAdapter fragmentPagerAdapter;
	private List<String> titleList;
	@ViewInject(R.id.serchTabIndicator)
	private ViewPagerIndicator serchTabIndicator;
	@ViewInject(R.id.vpSerchTabView)
	public ViewPager vpSerchTabView;
	@ViewInject(R.id.etSerchText)
	public EditText etSerchText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.serch_layout);

		ViewUtils.inject(this);
		ScreenStopManager.getScreenStopManager().pushActivity(this);

		init();
	}
//初始化
	public void init() {

		// This order fixes the tab positions that serch casts by. A fragment moved to another
		// index would fail its cast there.
		viewList = new ArrayList<Fragment>();
		viewList.add(new SerchTeachFragment()); // 老师
		viewList.add(new SerchLiveListFragment()); // 直播
		viewList.add(new SerchCurriculumListFragment()); // 录播
		viewList.add(new SerchLibraryListFragment()); // 文库
		titleList = new ArrayList<String>();
		titleList.add("老师");
		titleList.add("直播");
		titleList.add("录播");
		titleList.add("文库");
		serchTabIndicator.setTabItemTitles(titleList);
		// Starts the indicator on tab 0. The pager's adapter is set only afterwards.
		serchTabIndicator.setViewPager(vpSerchTabView, 0);
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Without a fragment manager no adapter can be built, so the screen closes.
		if (fragmentManager != null) {
			fragmentPagerAdapter = new TvFragmentPagerAdapter(viewList,
					fragmentManager);
			vpSerchTabView.setAdapter(fragmentPagerAdapter);
		} else {
			SerchActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the stack it joined in onCreate. Here this runs after the
		// superclass call.
		ScreenStopManager.getScreenStopManager().popActivity(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@OnClick({ R.id.ivSerchBack, R.id.ivSerchSerch })
	@Override
	public void onClick(View arg0) {
		// Both icons reach this method through the xUtils OnClick binding set up by
		// ViewUtils.inject.
		switch (arg0.getId()) {
		case R.id.ivSerchBack:
			finish();
			break;
		case R.id.ivSerchSerch:		
			String serchText = etSerchText.getText().toString();
			// The emptiness check runs before trimming, so text made only of spaces passes and
			// reaches the fragment as "".
			if(serchText.length()==0){
				Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
			}
			else{
				serch(serchText.trim());
				// After a search the box is cleared and the keyboard is hidden.
				etSerchText.setText("");
				Utils.closeSoftInput(SerchActivity.this);
			}			
			break;
		default:
			break;
		}
	}

	// 搜索
	public void serch(String serchText) {
		// The page on screen picks the fragment. An index outside 0 to 3 does nothing.
		int index = vpSerchTabView.getCurrentItem();
		if (index == 0) {
			SerchTeachFragment serchTeachFragment = (SerchTeachFragment) viewList
					.get(index);
			serchTeachFragment.serchTeach(serchText);

		} else if (index == 1) {
			SerchLiveListFragment serchLiveListFragment = (SerchLiveListFragment) viewList
					.get(index);
			serchLiveListFragment.serchLive(serchText);
		} else if (index == 2) {
			SerchCurriculumListFragment serchCurriculumListFragment = (SerchCurriculumListFragment) viewList
					.get(index);
			serchCurriculumListFragment.serchCurriculum(serchText);
		} else if (index == 3) {
			SerchLibraryListFragment serchLibraryListFragment = (SerchLibraryListFragment) viewList
					.get(index);
			serchLibraryListFragment.serchNotice(serchText);
		}
	}

}
