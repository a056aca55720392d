/*
 * Shows the seafood red packet activity as two swipeable tabs, one for the user's red packets and
 * one for the red packet goods mall. It also adds a rules button to the toolbar that opens a
 * centered dialog.
 */
package com.solleza.fresh.mall.seafood.ui.activity

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.Menu
import android.view.View
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.utils.DialogUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.home.adapter.HomeFragmentAdapter
import com.solleza.fresh.mall.seafood.ui.fragment.HBGoodsFragment
import com.solleza.fresh.mall.seafood.ui.fragment.HongbaoSendFragment
import kotlinx.android.synthetic.main.activity_seafoods.*

class SeafoodActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_seafoods
    override fun getTitleText(): String? = "海鲜红包活动"

     // Inflates the hongbao_tip menu resource into the options menu. Returning true makes the menu
     // shown.
     override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.hongbao_tip, menu)
        return true
    }




    override fun initData() {
        // The fragment list and the title list are paired by index, so both must keep the same
        // order.
        val fragmentList = ArrayList<Fragment>()
        fragmentList.add(HongbaoSendFragment())
        fragmentList.add(HBGoodsFragment())
        val titleList = ArrayList<String>()
        titleList.add("我的海鲜红包")
        titleList.add("海鲜红包商城")
        val supportFragmentManager = this.supportFragmentManager
        val adapter = HomeFragmentAdapter(supportFragmentManager, fragmentList, titleList)
        viewPager.adapter = adapter
        // The tabs are linked to the pager only after the adapter is set, so they are built from
        // its pages. MODE_FIXED then spreads the two tabs across the width.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.tabMode = TabLayout.MODE_FIXED
        actionTextView.text = "活动规则"
        actionTextView.visibility = View.VISIBLE
        // Each click builds a new dialog from dialog_hongbao_tip and shows it centered.
        actionTextView.setOnClickListener {
            val dialog = DialogUtil.buildDialog(this@SeafoodActivity, ViewHolder(R.layout.dialog_hongbao_tip), Gravity.CENTER)
            dialog.show()
        }
    }
}
