/*
 * Construction adds the overlay over the activity's content. Fields passed to addEditText make it
 * visible when they gain focus. The caller feeds it touch positions through setTouchY and hides or
 * removes it with hide and destroy.
 */
package com.solleza.common.widget.overlay

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

/**
 * Layer over an activity's content that, while one of its fields is being edited, marks the row
 * last touched with a translucent band. It takes no touches; it hides with the keyboard.
 */
class ProgressOverlay(activity: Activity) : View(activity) {

    private val paint = Paint().apply { color = Color.argb(0x22, 0, 0, 0) }
    /**
     * The band is 48dp tall and centred on the touch.
     */
    private val band = 48 * resources.displayMetrics.density
    private val location = IntArray(2)
    private var touchY = 0f

    init {
        // The overlay starts hidden and is added over the whole content view right here, so
        // creating it is enough to install it.
        visibility = GONE
        (activity.findViewById<View>(android.R.id.content) as ViewGroup)
                .addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** The y of the last touch, in window coordinates. */
    fun setTouchY(y: Float) {
        touchY = y
        invalidate()
    }

    fun addEditText(editText: EditText) {
        // setOnFocusChangeListener replaces any focus listener the field already had. Losing focus
        // does not hide the overlay; only hide does.
        editText.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) visibility = VISIBLE }
    }

    fun hide() {
        visibility = GONE
    }

    /**
     * Detaches the overlay from whatever parent holds it, after which it no longer draws.
     */
    fun destroy() {
        (parent as? ViewGroup)?.removeView(this)
    }

    override fun onDraw(canvas: Canvas) {
        getLocationInWindow(location)
        // touchY is in window coordinates, so the overlay's own window position is subtracted: a
        // touch at 500 over an overlay starting at 80 draws the band around y 420.
        val y = touchY - location[1]
        canvas.drawRect(0f, y - band / 2, width.toFloat(), y + band / 2, paint)
    }
}
