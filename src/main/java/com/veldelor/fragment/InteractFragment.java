/*
 * Shows the home screen's interact tab by reusing WorldFragment; the constructor only calls the
 * superclass constructor.
 */
package com.veldelor.fragment;

import com.veldelor.activity.HomeActivity;

/**
 * HomeActivity 的互动页：问答列表，每次回到该页时重新加载
 */
public class InteractFragment extends WorldFragment {

	public InteractFragment(HomeActivity homeActivity) {
		super();
	}

	public void reset() {
		// 回到该页时，重建的视图会重新加载第一页并替换原有的行(WorldFragment 的 listHandler)
	}
}
