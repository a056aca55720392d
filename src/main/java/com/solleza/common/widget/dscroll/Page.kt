/*
 * The scroll view itself never sets limitY: the caller feeds in an offset, and each change moves
 * the banner.
 */
package com.solleza.common.widget.dscroll

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.View

/**
 * The first page of a [PageContainer]: a scroll view whose banner moves at half the scroll speed
 * as [limitY], the scroll offset it is fed, changes.
 */
class Page @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NestedScrollView(context, attrs) {

    private var bannerView: View? = null

    var limitY: Int = 0
        set(value) {
            field = value
            // A limitY of 300 moves the banner up by 150 px.
            bannerView?.translationY = -value / 2f
        }

    fun setBannerView(view: View?) {
        // Passing null detaches the banner, and later limitY changes then move nothing.
        bannerView = view
    }
}
