/*
 * Copies each new vertical scroll offset of a NestedScrollView into the given Page's limitY,
 * replacing the previous value.
 */
package com.solleza.fresh.mall.goods.ui.fragment

import android.support.v4.widget.NestedScrollView

import com.solleza.common.widget.dscroll.Page

class PageScrollListener(private val page: Page) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        page.limitY = scrollY
    }

}
