package com.solleza.common.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.b.a.a_2
import com.b.a.p
import com.solleza.common.R

object DialogUtil {
    /**
     * Unlike the show methods, this attaches no click listeners and returns the result without
     * calling a() on it.
     */
    fun buildDialog(
            context: Context,
            viewHolder: p,
            gravity: Int): a_2 {
        val dialog = a_2.a(context)
                .a(viewHolder)
                .a(true)
                .c(gravity)
                .a(R.drawable.white_corner_dialog_bg)
                .a()
        return dialog
    }

    fun showTip(context: Context, tip: String) {
        val viewHolder = p(R.layout.dialog_tip)
        val dialog = a_2.a(context)
                .a(viewHolder)
                .a(true)
                .c(Gravity.CENTER)
                .a(R.drawable.white_corner_dialog_bg)
                .a()
        viewHolder.a().findViewById<View>(R.id.tv_ok).setOnClickListener(CloseClickListener(dialog))
        viewHolder.a().findViewById<TextView>(R.id.tv_tip).text = tip
        dialog.a()
    }

    fun showMessage(context: Context, message: String, title: String?) {
        val viewHolder = p(R.layout.dialog_message)
        val dialog = a_2.a(context)
                .a(viewHolder)
                .a(true)
                .c(Gravity.CENTER)
                .a(R.drawable.white_corner_dialog_bg)
                .a()
        viewHolder.a().findViewById<View>(R.id.tv_ok).setOnClickListener(DismissClickListener(dialog))
        viewHolder.a().findViewById<TextView>(R.id.tv_message).text = message
        // A null title leaves tv_title with whatever text the dialog_message layout gives it.
        title?.let { viewHolder.a().findViewById<TextView>(R.id.tv_title).text = it }
        dialog.a()
    }

    fun showOperateWithButtons(
            context: Context,
            message: String,
            title: String,
            okStr: String,
            cancelStr: String,
            operate: ((Boolean)->Unit)) {
        val viewHolder = p(R.layout.dialog_operate)
        val dialog = a_2.a(context)
                .a(viewHolder)
                .a(false)
                .a(R.drawable.white_corner_dialog_bg)
                .c(Gravity.CENTER)
                .a()
        // tv_ok reports true and tv_cancel reports false to operate. Each listener then calls
        // dialog.c() on the same dialog.
        viewHolder.a().findViewById<View>(R.id.tv_ok).setOnClickListener(OkClickListener(operate, dialog))
        viewHolder.a().findViewById<View>(R.id.tv_cancel).setOnClickListener(CancelClickListener(operate, dialog))
        viewHolder.a().findViewById<TextView>(R.id.tv_message).text = message
        viewHolder.a().findViewById<TextView>(R.id.tv_title).text = title
        // These lookups cast to TextView, so both buttons in dialog_operate must be a TextView or
        // a subclass, or the cast throws.
        viewHolder.a().findViewById<TextView>(R.id.tv_ok).text = okStr
        viewHolder.a().findViewById<TextView>(R.id.tv_cancel).text = cancelStr
        dialog.a()
    }

    fun showOperate(
            context: Context,
            message: String,
            title: String,
            operate: ((Boolean)->Unit)) {
        // This uses the same layout as showOperateWithButtons, but the button labels stay as the
        // layout defines them.
        val viewHolder = p(R.layout.dialog_operate)
        val dialog = a_2.a(context)
                .a(viewHolder)
                .a(true)
                .c(Gravity.CENTER)
                .a(R.drawable.white_corner_dialog_bg)
                .a()
        viewHolder.a().findViewById<View>(R.id.tv_ok).setOnClickListener(PositiveClickListener(operate, dialog))
        viewHolder.a().findViewById<View>(R.id.tv_cancel).setOnClickListener(NegativeClickListener(operate, dialog))
        viewHolder.a().findViewById<TextView>(R.id.tv_message).text = message
        viewHolder.a().findViewById<TextView>(R.id.tv_title).text = title
        dialog.a()
    }

    /**
     * The Positive/Negative and Ok/Cancel listener pairs have identical bodies. showOperate uses
     * the first pair and showOperateWithButtons the second.
     */
    private class PositiveClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: a_2) : View.OnClickListener {

        /**
         * operate runs before dialog.c(). If operate throws, dialog.c() is not reached. The other
         * callback listeners use the same order.
         */
        override fun onClick(view: View) {
            this.operate(true)
            this.dialog.c()
        }
    }

    private class NegativeClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: a_2) : View.OnClickListener {

        override fun onClick(view: View) {
            this.operate(false)
            this.dialog.c()
        }
    }

    private class CloseClickListener(private val dialog: a_2) : View.OnClickListener {

        override fun onClick(view: View) {
            this.dialog.c()
        }
    }

    private class OkClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: a_2) : View.OnClickListener {

        override fun onClick(view: View) {
            this.operate(true)
            this.dialog.c()
        }
    }

    private class CancelClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: a_2) : View.OnClickListener {

        override fun onClick(view: View) {
            this.operate(false)
            this.dialog.c()
        }
    }

    private class DismissClickListener(private val dialog: a_2) : View.OnClickListener {

        override fun onClick(view: View) {
            this.dialog.c()
        }
    }
}
