package com.solleza.fresh.mall.home.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import com.solleza.fresh.mall.common.ui.SearchGoodsFragment

/**
 * Each page is taken from fragmentList by position, so getCount() and the indexes used by getItem() and
 * getPageTitle() all follow fragmentList.
 */
class HomeFragmentAdapter(fm: FragmentManager, private val fragmentList: List<Fragment>, private var titles: ArrayList<String>) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {

        return fragmentList[position]
    }

    fun refreshFragment(position: Int) {
        // Throws ClassCastException unless the page at position is a SearchGoodsFragment.
        val fragment = fragmentList.get(position) as SearchGoodsFragment
        fragment.loadMore()
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    // Makes the pager rebuild every page when the data set changes
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
