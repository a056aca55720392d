package com.solleza.fresh.mall.address.presenter

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.address.AddressApi
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder

/**
 * Results go to the AddressView held in value; only load failures reach it, through onResult.
 */
class AddressPresenter(iView: AddressView) : ValueHolder<AddressPresenter.AddressView>(iView) {

    fun loadAddresses() {
        AddressApi().getAddressList(object : ModelCallback<List<Address>> {
            override fun onSuccess(`object`: List<Address>) {
                // The cast does not check element types, so a list holding non-Address items fails
                // only when the view reads it.
                onAddressList(`object` as List<Address>)
            }

            fun onAddressList(data: List<Address>) {
                value.showAddresses(data)
            }

            override fun onFailure(msg: String) {
                value.onResult(msg)
            }
        })
    }

    fun setDefaultAddress(id: Int) {
        AddressApi().deleteAddress(id, object : ModelCallback<Int> {
            override fun onSuccess(`object`: Int) {
                // The success payload is taken as the id now set as default, and that id is passed
                // on to the view.
                onSetSuccess(`object` as Int)
            }

            override fun onFailure(msg: String) {

            }

            fun onSetSuccess(id:Int){
                value.onDefaultSet(id)
            }
        })
    }

    fun deleteAddress(id: Int) {
        AddressApi().setDefaultAddress(id, object : ActionCallback {
            override fun onSuccess() {
                value.onDeleteSuccess()
            }

            override fun onFailure(message: String) {

            }
        })
    }


    interface AddressView : StringCallback {
        fun showAddresses(addresses: List<Address>)

        fun onDeleteSuccess()

        fun onDefaultSet(id:Int)
    }
}
