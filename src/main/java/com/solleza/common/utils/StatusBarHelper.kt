/*
 * Each method reads the activity's window or decor view and changes the window flags or system UI
 * bits. It checks the API level first and does nothing on versions that lack the feature.
 */
package com.solleza.common.utils

import android.app.Activity
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager

/**
 * Colours the status bar of an activity and lets its content reach under the bar.
 */
class StatusBarHelper(private val activity: Activity?) {

    /** Lets the content draw under the status bar, which then shows the tint colour. */
    fun setStatusBarTintEnabled(enabled: Boolean) {
        // A null activity, or one without a window, makes this a no-op; setUiFlag and the colour
        // setters guard the same way.
        val window = activity?.window ?: return
        if (Build.VERSION.SDK_INT >= 21) {
            // The window's statusBarColor takes effect only with this flag. It stays set when the
            // tint is disabled; only the UI flags are cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Lays the content out under the status bar, and the stable flag keeps the insets
            // steady when system bars show or hide.
            setUiFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, enabled)
        } else if (Build.VERSION.SDK_INT >= 19) {
            // API 19 and 20 have no bar colour, only a translucent bar, and below 19 nothing
            // changes.
            if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    fun setStatusBarTintColor(color: Int) {
        // Only API 21 and later can colour the bar; older versions ignore the call.
        if (Build.VERSION.SDK_INT >= 21) activity?.window?.statusBarColor = color
    }

    fun setStatusBarTintResource(colorRes: Int) {
        activity?.let { setStatusBarTintColor(ContextCompat.getColor(it, colorRes)) }
    }

    /** Dark status bar icons, for a light bar. */
    fun setLightStatusBar(light: Boolean) {
        // The light-status-bar flag exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) setUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light)
    }

    private fun setUiFlag(flag: Int, on: Boolean) {
        val decor = activity?.window?.decorView ?: return
        // Sets or clears just the given bits and leaves all other bits on the decor view as they
        // were.
        decor.systemUiVisibility = if (on) decor.systemUiVisibility or flag else decor.systemUiVisibility and flag.inv()
    }
}
