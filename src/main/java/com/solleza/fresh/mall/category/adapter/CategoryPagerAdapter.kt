/*
 * Feeds a fixed list of fragments to a ViewPager through FragmentStatePagerAdapter. getItem
 * returns the list's own instances, so the caller's list owns every page fragment.
 */
package com.solleza.fresh.mall.category.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

class CategoryPagerAdapter(fm: FragmentManager, private val fragmentList: List<Fragment>) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    // POSITION_NONE: pages are always recreated on notifyDataSetChanged
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }
}
