/*
 * A single shared click listener whose onClick does nothing.
 */
package com.solleza.fresh.mall.address.ui.activity

import android.view.View

internal object NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {

    }
}
