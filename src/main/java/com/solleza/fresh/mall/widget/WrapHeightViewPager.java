/*
 * Makes a ViewPager as tall as the taller of two things: its tallest current page, or the
 * NestedScrollView handed to setScrollView. onMeasure measures every child with unlimited height,
 * takes the maximum, and passes it to ViewPager as an exact height.
 */
package com.solleza.fresh.mall.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager inside a scroll view: as tall as its tallest page, and at least as tall as the scroll
 * view, so the tab bar above it can always be scrolled to the top. maxYShouldScroll is the scroll
 * offset at which that tab bar reaches the top.
 */
public class WrapHeightViewPager extends ViewPager {

    private NestedScrollView scrollView;
    private int firstItemY;
    private int maxYShouldScroll;

    public WrapHeightViewPager(Context context) {
        super(context);
    }

    public WrapHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before setScrollView is called, or before the scroll view is laid out, the floor is 0
        // and only the pages decide the height.
        int height = scrollView == null ? 0 : scrollView.getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each page is measured with unlimited height so that its natural height counts. For
            // example, a 1200 px scroll view with pages of 800 and 1500 px gives 1500; with only
            // the 800 px page it gives 1200.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = Math.max(height, child.getMeasuredHeight());
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setScrollView(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setFirstItemY(int firstItemY) {
        this.firstItemY = firstItemY;
    }

    public int getMaxYShouldScroll() {
        return maxYShouldScroll;
    }

    public void setMaxYShouldScroll(int maxYShouldScroll) {
        this.maxYShouldScroll = maxYShouldScroll;
    }
}
