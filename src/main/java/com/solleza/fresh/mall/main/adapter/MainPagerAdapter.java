/*
 * Supplies a fixed list of fragments to a ViewPager through FragmentStatePagerAdapter, mapping
 * each page position straight to the same list index. The page count falls to zero when no list
 * was given, and every item is reported as gone so that a data set change rebuilds all pages.
 */
package com.solleza.fresh.mall.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The caller's list is kept by reference, so later changes to it show up after
     * notifyDataSetChanged.
     */
    private List<Fragment> fragments;

    public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    // forces the pages to be rebuilt on every data set change
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
