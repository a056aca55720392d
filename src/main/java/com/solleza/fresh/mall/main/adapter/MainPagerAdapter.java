package com.solleza.fresh.mall.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.t;
import android.support.v4.app.w;

import java.util.List;

public class MainPagerAdapter extends w {

    private List<Fragment> fragments;

    public MainPagerAdapter(t fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment a(int position) {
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
