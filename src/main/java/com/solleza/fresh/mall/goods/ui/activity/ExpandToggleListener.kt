/*
 * Click listener that toggles the row's layout_coupon section, whichever view was clicked.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.view.View
import kotlinx.android.synthetic.main.item_coupon.view.*

class ExpandToggleListener(private val view: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.layout_coupon.toggle()
    }
}
