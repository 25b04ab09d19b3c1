/*
 * Serves a list of fragments to a pager by position, with the page count taken from the list size;
 * the list is held by reference, not copied.
 */
package com.veldelor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/** Pages of a tab pager: one fragment a tab. */
public class TvFragmentPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public TvFragmentPagerAdapter(List<Fragment> fragments, FragmentManager fm) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
