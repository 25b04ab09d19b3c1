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
		getWorldData();
	}
}
