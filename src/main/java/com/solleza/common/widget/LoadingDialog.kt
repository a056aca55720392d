/*
 * The context must not be null: the !! throws NullPointerException before the dialog exists.
 */
package com.solleza.common.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * Borderless dialog that shows a spinning progress indicator while a request runs.
 */
class LoadingDialog(context: Context?, cancelable: Boolean) : Dialog(context!!) {

    init {
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
        // A transparent window background leaves only the spinner visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(cancelable)
        // Touching outside never closes the dialog, even when it is cancelable; the back key still
        // does.
        setCanceledOnTouchOutside(false)
    }
}
