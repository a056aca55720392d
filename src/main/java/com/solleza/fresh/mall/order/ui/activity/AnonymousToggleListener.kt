package com.solleza.fresh.mall.order.ui.activity

import android.support.v7.widget.AppCompatCheckedTextView
import android.view.View

import com.solleza.fresh.mall.R.id.tv_anonymous
import com.solleza.fresh.mall.baen.Comment

internal class AnonymousToggleListener(private val view: View, private val comment: Comment) : View.OnClickListener {

    /**
     * Stores the checked state that this tap leads to (1 checked, 0 unchecked), then flips the
     * view.
     */
    override fun onClick(v: View?) {
        if (!view.findViewById<AppCompatCheckedTextView>(tv_anonymous).isChecked) {
            comment.anonymous = 1
        } else {
            comment.anonymous = 0
        }

        val anonymous = view.findViewById<AppCompatCheckedTextView>(tv_anonymous)
        anonymous.isChecked = !anonymous.isChecked
    }
}
