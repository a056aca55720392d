/*
 * Requests the payment steps for an order by its number, each through the shared VolleyClient with
 * a single orderNo parameter. Each reply goes through a callback that shapes it: WechatPayCallback
 * builds a WeChat PayReq, PayStringCallback returns the raw data string, and PayConfirmCallback
 * only reports success or failure.
 */
package com.solleza.fresh.mall.pay

import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.tencent.mm.opensdk.modelpay.PayReq

class OrderPayApi {
    fun requestWechatPay(orderNo: String, modelCallback: ModelCallback<PayReq>) {
        val param = LinkedHashMap<String, Any?>().apply {
            put("orderNo", orderNo)
        }
        // Signed GET whose reply fields are copied into a PayReq.
        VolleyClient.getInstance()
            .getSigned(
                ApiConstants.ApiUrls.getWechatPayUrl(),
                param,
                WechatPayCallback(modelCallback)
            )
    }

    fun requestPayConfirm(orderNo: String, modelCallback: ActionCallback) {
        val param = LinkedHashMap<String, Any?>().apply {
            put("orderNo", orderNo)
        }
        // Uses POST, unlike the signed GET of the other two requests.
        VolleyClient.getInstance()
            .post(
                ApiConstants.ApiUrls.getPayConfirmUrl(),
                param,
                PayConfirmCallback(modelCallback)
            )
    }

    fun requestPayData(orderNo: String, modelCallback: ModelCallback<String>) {
        val param = LinkedHashMap<String, Any?>().apply {
            put("orderNo", orderNo)
        }
        VolleyClient.getInstance()
            .getSigned(
                ApiConstants.ApiUrls.getPayDataUrl(),
                param,
                PayStringCallback(modelCallback)
            )
    }
}
