/*
 * Builds a WeChat SDK PayReq from a JSON object in the response data and gives it to a
 * ModelCallback<PayReq>; failures forward only the error message.
 */
package com.solleza.fresh.mall.pay

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyResponse
import com.tencent.mm.opensdk.modelpay.PayReq

class WechatPayCallback(private val modelCallback : ModelCallback<PayReq>) : ResponseListenerAdapter() {
    override fun onFailure(errorCode: Int, errorMessage: String) {
        super.onFailure(errorCode, errorMessage)
        modelCallback.onFailure(errorMessage)
    }

    override fun onSuccess(response: VolleyResponse) {
        super.onSuccess(response)
        val map = JSON.parseObject(response.data)
        val req = PayReq()
        // Each PayReq field is read from its matching lowercase JSON key; a missing key leaves
        // that field null rather than raising an error.
        req.appId = map.getString("appid") //APPID
        req.partnerId = map.getString("partnerid")//partnerid
        req.prepayId = map.getString("prepayid")
        req.nonceStr = map.getString("noncestr")
        req.timeStamp = map.getString("timestamp")
        req.packageValue = map.getString("package")
        req.sign = map.getString("sign")
        // extData is a fixed string, not taken from the response.
        req.extData = "app cartData"
        modelCallback.onSuccess(req)
    }
}
