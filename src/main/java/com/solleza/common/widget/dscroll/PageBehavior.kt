/*
 * Holds only the OnPageChanged listener type and keeps no state.
 */
package com.solleza.common.widget.dscroll

/**
 * How a [PageContainer] reports which of its two pages it has settled on.
 */
class PageBehavior {

    interface OnPageChanged {
        fun onPageTop()

        fun onPageBottom()
    }
}
