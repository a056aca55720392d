/*
 * Writes each new star rating from the widget into the Comment it was built with, as a Double.
 */
package com.solleza.fresh.mall.order.ui.activity

import com.solleza.common.widget.RatingBar
import com.solleza.fresh.mall.baen.Comment

internal class RatingChangeListener(private val comment: Comment) : RatingBar.OnRatingChangeListener {

    override fun onRatingChanged(rating: Float) {
        comment.rateStar = rating.toDouble()
    }
}
