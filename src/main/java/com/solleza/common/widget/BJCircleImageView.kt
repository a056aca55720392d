/*
 * In onDraw, the image draws inside a circular clip, and then the optional border is stroked on
 * top, outside that clip. The two setters only change the paint and trigger a redraw.
 */
package com.solleza.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Image clipped to a circle, with an optional border ring.
 */
class BJCircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    private val clip = Path()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    fun setBorderWidth(width: Int) {
        borderPaint.strokeWidth = width.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = Math.min(cx, cy)
        clip.reset()
        // The path is rebuilt on every draw, so it follows changes in the view's size.
        clip.addCircle(cx, cy, radius, Path.Direction.CW)
        // Save and restore confine the clip to the image, so the border drawn afterwards is not
        // clipped.
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
        // The paint starts with a stroke width of 0, so no ring appears until setBorderWidth gives
        // a positive width.
        if (borderPaint.strokeWidth > 0) {
            // The ring is inset by half the stroke so it stays inside the circle. A 100×80 view
            // has radius 40, and with width 4 the ring is drawn at 38, spanning 36 to 40.
            canvas.drawCircle(cx, cy, radius - borderPaint.strokeWidth / 2, borderPaint)
        }
    }
}
