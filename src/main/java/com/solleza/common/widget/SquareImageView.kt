/*
 * Passes the width spec as the height spec, so a 300 px wide slot produces a 300 px tall image.
 */
package com.solleza.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Image view as tall as it is wide.
 */
class SquareImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
