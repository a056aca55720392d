/*
 * TabLayout subclass whose only addition moves the selection indicator without calling selectTab.
 */
package com.solleza.fresh.mall.widget;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

/**
 * The app's tab bar.
 */
public class DachshundTabLayout extends TabLayout {

    public DachshundTabLayout(Context context) {
        super(context);
    }

    public DachshundTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the indicator under the tab at this position. */
    public void setCurrentPosition(int position) {
        // Offset 0 puts the indicator fully under the tab, and true also updates which tab's text
        // shows as selected.
        setScrollPosition(position, 0f, true);
    }
}
