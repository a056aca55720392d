/*
 * SwipeRefreshLayout subclass that adds no behaviour; XML inflation uses the two-argument
 * constructor, and code uses the one-argument one.
 */
package com.solleza.fresh.mall.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh layout.
 */
public class BasiSwipeRefreshLayout extends SwipeRefreshLayout {

    public BasiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public BasiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
