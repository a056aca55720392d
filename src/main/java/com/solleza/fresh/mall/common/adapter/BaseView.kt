/*
 * One-method contract; the failure text arrives as a non-null String.
 */
package com.solleza.fresh.mall.common.adapter

/**
 * A view that shows a failed request's message.
 */
interface BaseView {
    fun onFailure(message: String)
}
