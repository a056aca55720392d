/*
 * Builds and shows DialogPlus dialogs from fixed layouts, all using the same content background
 * drawable. Each show method inflates a layout through a ViewHolder, creates the dialog and
 * attaches private click listeners that keep a reference to it. It then fills the text views and
 * calls show(). Listeners that hold a callback pass true for tv_ok and false for tv_cancel, then
 * dismiss; the others only dismiss. buildDialog is the one entry point that leaves listeners and
 * showing to the caller.
 */
package com.solleza.common.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.R

object DialogUtil {
    /**
     * Unlike the show methods, this attaches no click listeners and returns the result without
     * calling show() on it.
     */
    fun buildDialog(
            context: Context?,
            viewHolder: ViewHolder,
            gravity: Int): DialogPlus {
        // Cancelable is fixed to true and the background is shared, so only the layout and the
        // gravity vary between callers.
        return DialogPlus.newDialog(context)
                .setContentHolder(viewHolder)
                .setCancelable(true)
                .setGravity(gravity)
                .setContentBackgroundResource(R.drawable.white_corner_dialog_bg)
                .create()
    }

    fun showTip(context: Context?, tip: String) {
        val viewHolder = ViewHolder(R.layout.dialog_tip)
        val dialog = DialogPlus.newDialog(context)
                .setContentHolder(viewHolder)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.white_corner_dialog_bg)
                .create()
        // tv_ok only closes this dialog, and nothing is reported back to the caller.
        viewHolder.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener(CloseClickListener(dialog))
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_tip).text = tip
        dialog.show()
    }

    fun showMessage(context: Context, message: String, title: String?) {
        val viewHolder = ViewHolder(R.layout.dialog_message)
        val dialog = DialogPlus.newDialog(context)
                .setContentHolder(viewHolder)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.white_corner_dialog_bg)
                .create()
        viewHolder.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener(DismissClickListener(dialog))
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_message).text = message
        // A null title leaves tv_title with the text the layout already has. Any non-null title
        // replaces it, even an empty one.
        title?.let { viewHolder.inflatedView.findViewById<TextView>(R.id.tv_title).text = it }
        dialog.show()
    }

    fun showOperateWithButtons(
            context: Context?,
            message: String,
            title: String,
            okStr: String,
            cancelStr: String,
            operate: ((Boolean)->Unit)) {
        val viewHolder = ViewHolder(R.layout.dialog_operate)
        // Not cancelable, so a back press or an outside touch does not close it. The only way out
        // is through tv_ok or tv_cancel, and each of these calls operate before dismissing.
        val dialog = DialogPlus.newDialog(context)
                .setContentHolder(viewHolder)
                .setCancelable(false)
                .setContentBackgroundResource(R.drawable.white_corner_dialog_bg)
                .setGravity(Gravity.CENTER)
                .create()
        // tv_ok reports true and tv_cancel reports false to operate. Each listener then calls
        // dialog.dismiss() on the same dialog.
        viewHolder.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener(OkClickListener(operate, dialog))
        viewHolder.inflatedView.findViewById<View>(R.id.tv_cancel).setOnClickListener(CancelClickListener(operate, dialog))
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_message).text = message
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_title).text = title
        // Both buttons are looked up as TextView here. The layout must declare them as TextView or
        // a subclass, or this assignment throws ClassCastException.
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_ok).text = okStr
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_cancel).text = cancelStr
        dialog.show()
    }

    fun showOperate(
            context: Context?,
            message: String,
            title: String,
            operate: ((Boolean)->Unit)) {
        val viewHolder = ViewHolder(R.layout.dialog_operate)
        // Unlike showOperateWithButtons, this dialog is cancelable, so closing it by back press or
        // outside touch never calls operate. The button labels stay as the layout defines them.
        val dialog = DialogPlus.newDialog(context)
                .setContentHolder(viewHolder)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.white_corner_dialog_bg)
                .create()
        viewHolder.inflatedView.findViewById<View>(R.id.tv_ok).setOnClickListener(PositiveClickListener(operate, dialog))
        viewHolder.inflatedView.findViewById<View>(R.id.tv_cancel).setOnClickListener(NegativeClickListener(operate, dialog))
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_message).text = message
        viewHolder.inflatedView.findViewById<TextView>(R.id.tv_title).text = title
        dialog.show()
    }

    private class PositiveClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: DialogPlus) : View.OnClickListener {

        /**
         * operate runs before dialog.dismiss(). If operate throws, dialog.dismiss() is not reached. The other
         * callback listeners use the same order.
         */
        override fun onClick(view: View) {
            this.operate(true)
            this.dialog.dismiss()
        }
    }

    /**
     * Same order as PositiveClickListener, but it reports false.
     */
    private class NegativeClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: DialogPlus) : View.OnClickListener {

        override fun onClick(view: View) {
            this.operate(false)
            this.dialog.dismiss()
        }
    }

    /**
     * Only dismisses, so it behaves exactly like DismissClickListener.
     */
    private class CloseClickListener(private val dialog: DialogPlus) : View.OnClickListener {

        override fun onClick(view: View) {
            this.dialog.dismiss()
        }
    }

    /**
     * Behaves exactly like PositiveClickListener, reporting true and then dismissing.
     */
    private class OkClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: DialogPlus) : View.OnClickListener {

        override fun onClick(view: View) {
            this.operate(true)
            this.dialog.dismiss()
        }
    }

    /**
     * Behaves exactly like NegativeClickListener, reporting false and then dismissing.
     */
    private class CancelClickListener(
            private val operate: (Boolean)->Unit,
            private val dialog: DialogPlus) : View.OnClickListener {

        override fun onClick(view: View) {
            this.operate(false)
            this.dialog.dismiss()
        }
    }

    /**
     * Only dismisses. showMessage uses this one, and showTip uses CloseClickListener.
     */
    private class DismissClickListener(private val dialog: DialogPlus) : View.OnClickListener {

        override fun onClick(view: View) {
            this.dialog.dismiss()
        }
    }
}
