/*
 * onBottom is the state shared by all the steps: it says which page is current.
 * onInterceptTouchEvent watches a drag and takes it from the child page only when that page cannot
 * scroll further in the drag's direction. onTouchEvent then moves scrollY with the finger. On
 * release, settle chooses a page, starts a Scroller animation that computeScroll advances frame by
 * frame, and tells the listener when the page has changed.
 */
package com.solleza.common.widget.dscroll

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller

/**
 * Two pages, each as tall as the container, the second below the first. Dragging up past the end
 * of the first page pulls the second one in; dragging down at the top of the second page goes
 * back. A drag of a fifth of the height switches pages, a shorter one springs back.
 */
class PageContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private val scroller = Scroller(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var onPageChanged: PageBehavior.OnPageChanged? = null
    /**
     * Changed only in settle; layout and the touch code read it.
     */
    private var onBottom = false
    private var downY = 0f
    /**
     * downY measures the whole gesture for the intercept test, while lastY is the previous point
     * for incremental scrolling.
     */
    private var lastY = 0f

    fun setOnPageChanged(listener: PageBehavior.OnPageChanged) {
        onPageChanged = listener
    }

    fun scrollToTop() = settle(false)

    fun scrollToBottom() = settle(true)

    private fun settle(bottom: Boolean) {
        val target = if (bottom) height else 0
        // Stops any running animation so the new one starts from the current scrollY, such as
        // mid-drag or mid-settle.
        scroller.abortAnimation()
        // Animates over 400 ms from wherever the drag left scrollY: on a 1000 px container at 300,
        // going to the bottom moves 700 px.
        scroller.startScroll(0, scrollY, 0, target - scrollY, 400)
        // invalidate starts the draw loop in which computeScroll advances the Scroller.
        invalidate()
        // The listener fires only when the page actually changes, not on a spring-back.
        if (bottom != onBottom) {
            onBottom = bottom
            if (bottom) onPageChanged?.onPageBottom() else onPageChanged?.onPageTop()
        }
    }

    override fun computeScroll() {
        // Each frame moves to the Scroller's current y and asks for another frame until the
        // animation finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.currY)
            postInvalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Every child gets exactly the container's size, so each page fills the whole container.
        val exact = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exact)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            // Child i sits i container heights down, so the second page starts at the bottom edge.
            getChildAt(i).layout(0, i * (b - t), r - l, (i + 1) * (b - t))
        }
        // After a relayout, such as a size change, this snaps back to the current page unless an
        // animation is still moving it.
        if (scroller.isFinished) scrollTo(0, if (onBottom) b - t else 0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                // Only the current page is tested; if it is missing, the gesture is left to the
                // children.
                val page = getChildAt(if (onBottom) 1 else 0) ?: return false
                // On the top page, an upward drag beyond the slop is taken once that page cannot
                // scroll further down. On the bottom page, a downward drag is taken once that page
                // is at its top.
                if (if (onBottom) dy > touchSlop && !page.canScrollVertically(-1) else dy < -touchSlop && !page.canScrollVertically(1)) {
                    // Starting lastY here makes onTouchEvent scroll only by movement after the
                    // takeover, so the slop causes no jump.
                    lastY = ev.y
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // A finger moving up raises scrollY by the same amount, clamped to 0 to height so
                // the view stays between the two pages.
                val y = Math.max(0, Math.min(height, scrollY + (lastY - event.y).toInt()))
                scrollTo(0, y)
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Distance from the current page. On a 1000 px container on the top page, scrollY
                // 250 gives 250 > 200, so the page switches; at 150 it springs back.
                val pulled = if (onBottom) height - scrollY else scrollY
                settle(if (pulled > height / 5) !onBottom else onBottom)
            }
        }
        // Consumes every event, so the whole gesture stays with this container once it is taken.
        return true
    }
}
