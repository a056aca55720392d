/*
 * A ViewPager that, once setNested(true) and setNestedParent have both been called, asks the
 * stored parent to stop intercepting touches at each of its three touch stages, then hands the
 * event to normal ViewPager handling.
 */
package com.solleza.common

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * ViewPager that, when nested, keeps the given parent from intercepting its touch events.
 */
class ViewPagerFixed : ViewPager {

    /**
     * Both this flag and nestedParent must be set for any parent request to happen. If either is
     * missing, touches are handled as in a plain ViewPager.
     */
    private var nested = false
    private var nestedParent: ViewGroup? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The request is repeated for every event, not only once. ViewGroup clears the disallow flag
     * when a new gesture starts on ACTION_DOWN.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (nestedParent != null && this.nested) {
            this.nestedParent!!.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (nestedParent != null && this.nested) {
            nestedParent!!.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (nestedParent != null && this.nested) {
            nestedParent!!.requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(ev)
    }

    fun setNested(nested: Boolean) {
        this.nested = nested
    }

    fun setNestedParent(parent: ViewGroup) {
        this.nestedParent = parent
    }
}
