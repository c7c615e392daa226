/*
 * Serves ViewPager pages from a fragment list given at construction: page i is the list's i-th
 * fragment, and the page count is the list's size.
 */
package com.norritor.widgets.photoview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a list of fragments (the titles argument is not shown).
 */
public class ViewpagerAdapter extends FragmentPagerAdapter {

	private List<Fragment>	mFragments;

	public ViewpagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
