/*
 * Sends address requests through the shared VolleyClient and wraps each caller's callback in a
 * response adapter, so results arrive later through that adapter rather than as return values.
 */
package com.solleza.fresh.mall.address

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Address
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.network.volley.VolleyClient

class AddressApi {
    fun setDefaultAddress(userAddressId: Int, callback: ActionCallback) {
        val param = LinkedHashMap<String, Any?>(1)
        param["userAddressId"] = userAddressId

        // POST with the address id as its only parameter; success reports no data.
        VolleyClient.getInstance()
            .post(
                ApiConstants.ApiUrls.getSetDefaultAddressUrl(),
                param,
                AddressActionCallback(callback)
            )
    }

    fun getAddressList(modelCallback: ModelCallback<List<Address>>) {
        // Signed GET with no parameters; AddressListCallback parses the returned JSON array.
        VolleyClient.getInstance()
            .getSigned(
                ApiConstants.ApiUrls.getAddressListUrl(),
                null,
                AddressListCallback(modelCallback)
            )
    }

    fun deleteAddress(userAddressId: Int, modelCallback: ModelCallback<Int>) {
        val param = LinkedHashMap<String, Any?>(1)
        param["userAddressId"] = userAddressId

        // The id is handed to AddressIdCallback so a successful delete reports it back, e.g.
        // deleting 42 yields onSuccess(42).
        VolleyClient.getInstance()
            .post(
                ApiConstants.ApiUrls.getDeleteAddressUrl(),
                param,
                AddressIdCallback(modelCallback, userAddressId)
            )
    }
}
