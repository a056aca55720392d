/*
 * Connects AddressApi requests to an AddressView, the type of the value held by the ValueHolder
 * base. Each public method creates a new AddressApi, sends one request and passes the callback's
 * result to that view. A loaded list goes to showAddresses, and a failed load's message goes to
 * onResult. A deleted id goes to onAddressDeleted, and a successful default change calls
 * onDefaultSet. The methods share no state of their own, so they can be called in any order.
 */
package com.solleza.fresh.mall.address.presenter

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.address.AddressApi
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder

class AddressPresenter(iView: AddressView) : ValueHolder<AddressPresenter.AddressView>(iView) {

    fun loadAddresses() {
        AddressApi().getAddressList(object : ModelCallback<List<Address>> {
            override fun onSuccess(addresses: List<Address>) {
                onAddressList(addresses)
            }

            // Helper used only by onSuccess above, so the list reaches the view through this one
            // call.
            fun onAddressList(data: List<Address>) {
                value.showAddresses(data)
            }

            override fun onFailure(msg: String) {
                value.onResult(msg)
            }
        })
    }

    fun deleteAddress(id: Int) {
        AddressApi().deleteAddress(id, object : ModelCallback<Int> {
            override fun onSuccess(deletedId: Int) {
                // The success payload is the id of the deleted address, and that id is passed
                // on to the view.
                onDeleted(deletedId)
            }

            override fun onFailure(msg: String) {

            }

            fun onDeleted(id:Int){
                value.onAddressDeleted(id)
            }
        })
    }

    fun setDefaultAddress(id: Int) {
        AddressApi().setDefaultAddress(id, object : ActionCallback {
            override fun onSuccess() {
                value.onDefaultSet()
            }

            override fun onFailure(message: String) {

            }
        })
    }


    /**
     * onResult is inherited from StringCallback, and loadAddresses passes its failure message
     * there.
     */
    interface AddressView : StringCallback {
        fun showAddresses(addresses: List<Address>)

        fun onDefaultSet()

        fun onAddressDeleted(id:Int)
    }
}
