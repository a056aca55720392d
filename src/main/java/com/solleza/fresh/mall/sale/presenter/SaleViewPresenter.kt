/*
 * Fetches the sale page by starting a fresh SalePagePresenter load on each requestPage call, then
 * relays the outcome to the SaleView held in value. A loaded PageInfo goes to showPage, and a
 * failure message goes to onFailure from BaseView.
 */
package com.solleza.fresh.mall.sale.presenter

import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.page.PageInfo
import com.solleza.fresh.mall.common.adapter.BaseView
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.sale.SalePagePresenter

class SaleViewPresenter(iView: SaleView) : ValueHolder<SaleViewPresenter.SaleView>(iView) {
    fun requestPage() {
        SalePagePresenter().loadPage(object : ModelCallback<PageInfo>{
            override fun onSuccess(data: PageInfo) {
                value.showPage(data)
            }

            override fun onFailure(message: String) {
                value.onFailure(message)
            }
        })

    }

    interface SaleView : BaseView {
        fun showPage(pageInfo: PageInfo)
    }
}
