/*
 * The open state lives in fraction: toggle animates it and requests a layout on each frame, and
 * onMeasure scales the content's height by it.
 */
package com.solleza.common.widget.expandable

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Frame that starts collapsed (no height) and slides open or shut to its content's height on
 * each [toggle].
 */
class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var expanded = false
    /**
     * 0 means collapsed and 1 fully open; onMeasure multiplies the height by it.
     */
    private var fraction = 0f
    private var animator: ValueAnimator? = null

    fun toggle() {
        expanded = !expanded
        // Cancelling the old animator stops it from writing fraction while the new one runs.
        animator?.cancel()
        // Starts from the current fraction, so toggling mid-animation reverses from where it
        // stands instead of jumping.
        animator = ValueAnimator.ofFloat(fraction, if (expanded) 1f else 0f).apply {
            duration = 300
            addUpdateListener {
                fraction = it.animatedValue as Float
                // Each frame requests a new layout, which reruns onMeasure with the new fraction.
                requestLayout()
            }
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The content is measured normally and then the height is scaled: 200 px of content at
        // fraction 0.25 gives 50 px.
        setMeasuredDimension(measuredWidth, Math.round(measuredHeight * fraction))
    }
}
