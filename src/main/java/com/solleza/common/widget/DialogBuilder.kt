/*
 * The setters either write straight into an AlertDialog.Builder (message, cancelable, button
 * texts) or keep values for later (title, colours, listeners). show builds and shows the dialog,
 * then takes over its buttons. Each setter returns the same builder, so calls chain in any order
 * before show.
 */
package com.solleza.common.widget

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View

/**
 * Fluent alert: a title, a message and up to two buttons; colours are colour resources. A button
 * closes the dialog, then calls its listener.
 */
class DialogBuilder(private val context: Context) {

    private val builder = AlertDialog.Builder(context)
    private var title: String = ""
    private var titleColor = 0
    private var positive: View.OnClickListener? = null
    private var negative: View.OnClickListener? = null
    private var positiveColor = 0
    private var negativeColor = 0

    /**
     * Returns the same builder and does nothing else.
     */
    fun create() = this

    fun setTitle(title: String) = apply { this.title = title }

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    fun setPositiveButton(text: String, listener: View.OnClickListener) = apply {
        positive = listener
        // A null listener is passed here because bindButton installs the real click handling once
        // the dialog is shown.
        builder.setPositiveButton(text, null)
    }

    fun setNegativeButton(text: String, listener: View.OnClickListener) = apply {
        negative = listener
        builder.setNegativeButton(text, null)
    }

    fun setTitleColor(colorRes: Int) = apply { titleColor = colorRes }

    fun setButtonColor(colorRes: Int) = apply {
        // Sets both button colours, so a later call to setPositiveButtonColor or
        // setNegativeButtonColor overrides just one of them.
        positiveColor = colorRes
        negativeColor = colorRes
    }

    fun setPositiveButtonColor(colorRes: Int) = apply { positiveColor = colorRes }

    fun setNegativeButtonColor(colorRes: Int) = apply { negativeColor = colorRes }

    fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

    fun show() {
        val styledTitle = SpannableString(title)
        // 0 means no title colour was set; otherwise the colour resource is resolved at this
        // point.
        if (titleColor != 0) {
            styledTitle.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, titleColor)), 0, title.length, 0)
        }
        // getButton works only after the dialog is shown, so show must come before bindButton.
        val dialog = builder.setTitle(styledTitle).show()
        bindButton(dialog, DialogInterface.BUTTON_POSITIVE, positive, positiveColor)
        bindButton(dialog, DialogInterface.BUTTON_NEGATIVE, negative, negativeColor)
    }

    private fun bindButton(dialog: AlertDialog, which: Int, listener: View.OnClickListener?, colorRes: Int) {
        // getButton returns null for a button that was never set, and that button is skipped.
        val button = dialog.getButton(which) ?: return
        if (colorRes != 0) button.setTextColor(ContextCompat.getColor(context, colorRes))
        // This listener replaces the dialog's own click handling, which would otherwise dismiss
        // the dialog, so dismiss is called explicitly before the caller's listener.
        button.setOnClickListener {
            dialog.dismiss()
            listener?.onClick(it)
        }
    }
}
