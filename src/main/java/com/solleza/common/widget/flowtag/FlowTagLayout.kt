/*
 * The adapter setter moves the data-set observer to the new adapter and calls reload, which
 * rebuilds every child. onMeasure measures the children and calls place only for the height of the
 * rows, and onLayout calls place again to position them. place is the single source of the
 * wrapping rule for both passes.
 */
package com.solleza.common.widget.flowtag

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter

/**
 * Shows its adapter's views as tags, left to right in rows that wrap at the layout's width, and
 * reloads them whenever the adapter's data change. A tag starts selected when the adapter is a
 * [PositionChecker] that says so for its position.
 */
class FlowTagLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface PositionChecker {
        fun isEvenPosition(position: Int): Boolean
    }

    /**
     * The gap between tags and between rows is 8dp, which is 16 px at density 2.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()
    private val observer = object : DataSetObserver() {
        override fun onChanged() = reload()
    }

    var adapter: ListAdapter? = null
        set(value) {
            // The old adapter is detached first, so its changes no longer reload this layout.
            field?.unregisterDataSetObserver(observer)
            field = value
            value?.registerDataSetObserver(observer)
            reload()
        }

    private fun reload() {
        // Every view is rebuilt with no view passed for reuse, so each data change recreates all
        // the tags.
        removeAllViews()
        val adapter = adapter ?: return
        for (position in 0 until adapter.count) {
            val tag = adapter.getView(position, null, this)
            // == true turns the null from an adapter that is not a PositionChecker into false.
            tag.isSelected = (adapter as? PositionChecker)?.isEvenPosition(position) == true
            addView(tag)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // Children get the parent's width limits but an unbounded height, so each tag takes its
        // own natural height.
        for (i in 0 until childCount) measureChild(getChildAt(i), widthMeasureSpec, unbounded)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // place runs here without laying anything out, only to find the height the rows need.
        val height = place(width, false) + paddingTop + paddingBottom
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        place(r - l, true)
    }

    /** Puts each visible child in the row it fits in and returns the height of all rows. */
    private fun place(width: Int, layout: Boolean): Int {
        val right = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Wraps only when the row already holds a tag, so a tag wider than the row still gets
            // a row of its own. With no padding, width 300, spacing 16 and 120 px tags, the second
            // tag ends at 256 and fits; the third would end at 392, so it wraps.
            if (x > paddingLeft && x + child.measuredWidth > right) {
                x = paddingLeft
                y += rowHeight + spacing
                rowHeight = 0
            }
            if (layout) child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            // spacing is added after every tag, but it matters only if another tag follows in the
            // same row.
            x += child.measuredWidth + spacing
            rowHeight = Math.max(rowHeight, child.measuredHeight)
        }
        // The height from the top padding to the bottom of the last row, which is 0 when no child
        // is visible.
        return y + rowHeight - paddingTop
    }
}
