/*
 * Supplies the main pager's pages in the order addFragment was called; getItem and getCount read
 * that list, so fragments are added before the adapter is set on a pager.
 */
package com.symera.tiemu.entry;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用FragmentPagerAdapter实现Fragment的切换
 * 
 */
class MainPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments = new ArrayList<Fragment>();

	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int arg0) {
		return fragments.get(arg0);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public void addFragment(Fragment f) {
		fragments.add(f);
	}
}
