/*
 * Converts a response whose data is a JSON array into a list of Address objects for a
 * ModelCallback, and forwards only the message on failure.
 */
package com.solleza.fresh.mall.address

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyResponse

class AddressListCallback(private val modelCallback: ModelCallback<List<Address>>) :
    ResponseListenerAdapter() {
    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        modelCallback.onFailure(errorMessage)
    }

    override fun onSuccess(response: VolleyResponse) {
        super.onSuccess(response)
        // fastjson maps each array element onto one Address by field name.
        val list = JSON.parseArray(response.data, Address::class.java)
        modelCallback.onSuccess(list);
    }
}
