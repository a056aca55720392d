/*
 * Turns the horizontal ViewPager vertical in two steps: a page transformer cancels the built-in
 * horizontal slide and moves each page along Y instead, and every touch event has its coordinates
 * swapped so that vertical drags reach ViewPager as horizontal ones.
 */
package com.solleza.fresh.mall.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages vertically: pages are laid out on top of each other and vertical swipes
 * turn them.
 */
public class FixedSpeedViewPagerV extends ViewPager {

    public FixedSpeedViewPagerV(Context context) {
        this(context, null);
    }

    public FixedSpeedViewPagerV(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // position is the page's offset in pages: at 0.5 the page is moved back half a
                // width, cancelling the slide, and down half a height.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Scales each axis to the other's size: on a 1080x1920 view, a touch at (540, 480) becomes
        // (270, 960).
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back because the same event object travels on to children; swapping twice restores
        // it.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
