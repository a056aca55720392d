/*
 * Builds its own tap detection from raw touch events. Down records the start point and shows the
 * pressed state, up clears it and tests the distance against the slop, and cancel only clears it.
 */
package com.solleza.common.listener

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Touch listener that attaches itself to the view and turns a tap (down and up without moving
 * beyond the touch slop) into a click on the given listener.
 */
class ClickTouchListener(view: View) : View.OnTouchListener {

    private var clickListener: View.OnClickListener? = null
    private val touchSlop = ViewConfiguration.get(view.context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    init {
        // Attaching replaces any touch listener the view already had.
        view.setOnTouchListener(this)
    }

    fun setOnClickListener(listener: View.OnClickListener) {
        clickListener = listener
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // Gives the view its pressed-state feedback, since the view's own touch handling
                // is bypassed.
                v.isPressed = true
            }
            MotionEvent.ACTION_UP -> {
                v.isPressed = false
                // With a slop of 16 px, a down at (10,10) and an up at (20,25) move 10 and 15,
                // which are both within the slop, so this counts as a click.
                if (Math.abs(event.x - downX) <= touchSlop && Math.abs(event.y - downY) <= touchSlop) {
                    clickListener?.onClick(v)
                }
            }
            MotionEvent.ACTION_CANCEL -> v.isPressed = false
        }
        // Returning true consumes every event, so the view's own onTouchEvent and any
        // OnClickListener set on the view never run.
        return true
    }
}
