package com.norritor.widgets.photoview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a list of fragments; titles may be null.
 */
public class ViewpagerAdapter extends FragmentPagerAdapter {

	private List<Fragment>	mFragments;
	private List<String>	mTitles;

	public ViewpagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles == null ? null : mTitles.get(position);
	}
}
