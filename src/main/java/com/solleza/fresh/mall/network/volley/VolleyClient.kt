/*
 * Offers the app's HTTP entry points, each wrapping the caller's VolleyCallback in matching
 * response and error listeners, building a SignedJsonRequest and queueing it on VolleyManager. GET
 * calls copy parameters into the query string through buildUrl, while POST calls leave them in the
 * request as form parameters. Raw JSON posts are always signed, getSigned and postSigned sign only
 * when logged in, and the other routes never sign.
 */
package com.solleza.fresh.mall.network.volley

import android.util.Log
import com.alibaba.fastjson.JSON
import com.solleza.fresh.mall.common.helper.SessionManager
import com.android.volley.DefaultRetryPolicy
import java.net.URLEncoder

class VolleyClient {

    fun postJson(url: String, paramsJson: String, listener: VolleyCallback) {
        sendRaw(url, METHOD_POST, paramsJson, listener)
    }

    fun post(url: String, params: Map<out String?, Any?>?, listener: VolleyCallback) {
        sendUnsigned(url, METHOD_POST, params, listener)
    }

    /**
     * Here params go into the query string even for POST, and paramsJson becomes the unsigned JSON
     * body.
     */
    fun postWithBody(url: String, params: Map<out String?, Any?>?, paramsJson: String, listener: VolleyCallback) {
        val finalUrl = buildUrl(url, params)
        Log.e("URL=", finalUrl)
        val request = SignedJsonRequest(false, METHOD_POST, finalUrl, paramsJson,
                BodyResponseListener(listener), BodyErrorListener(listener))
        // retry policy: timeout, max retries, backoff multiplier
        request.setRetryPolicy(DefaultRetryPolicy(TIMEOUT_MS, 2, 1.0f))
        VolleyManager.instance.addRequest(request)
    }

    fun get(url: String, params: Map<out String?, Any?>?, listener: VolleyCallback) {
        sendUnsigned(url, METHOD_GET, params, listener)
    }

    fun getSigned(url: String, params: Map<out String?, Any?>?, listener: VolleyCallback) {
        sendSigned(url, METHOD_GET, params, listener)
    }

    fun postSigned(url: String, params: Map<out String?, Any?>?, listener: VolleyCallback) {
        sendSigned(url, METHOD_POST, params, listener)
    }

    private fun buildUrl(url: String, params: Map<out String?, Any?>?): String {
        var paramsString = ""
        var path = url

        // Example: {q="a b", ids=[1,2]} gives url?q=a+b&ids=1,2, because values are URL-encoded,
        // list items are joined by a raw comma under one key, and substring(1) drops the leading
        // &.
        if (params != null && !params.isEmpty()) {
            for ((key, value) in params) {
                when (value) {
                    is String, is Int ->
                        paramsString += "&$key=" + URLEncoder.encode("$value", "UTF-8")
                    is List<*> -> {
                        var i = 0
                        for (v in value) {
                            paramsString += (if (i++ == 0) "&$key=" else ",") + URLEncoder.encode("$v", "UTF-8")
                        }
                    }
                    else ->
                        paramsString += "&$key=" + URLEncoder.encode("$value", "UTF-8")
                }
            }

            path += "?" + paramsString.substring(1, paramsString.length)
        }
        return path
    }

    private fun sendRaw(url: String, method: Int, paramsJson: String, listener: VolleyCallback?) {
        // A null callback drops the call silently, as in sendSigned and sendUnsigned; no request
        // is queued.
        if (listener == null) return
        Log.e("URL=", url)
        val request = SignedJsonRequest(true, method, url, paramsJson,
                RawResponseListener(listener), RawErrorListener(listener))
        // Allows up to two retries with a 15-second timeout; sendUnsigned allows only one.
        request.setRetryPolicy(DefaultRetryPolicy(TIMEOUT_MS, 2, 1.0f))
        VolleyManager.instance.addRequest(request)
    }

    private fun sendSigned(url: String, method: Int, params: Map<out String?, Any?>?, listener: VolleyCallback?) {
        if (listener == null) return
        // For GET the params are copied into the URL, but the map still goes to the request so the
        // signature covers them.
        val finalUrl = if (method == METHOD_GET)
            buildUrl(url, params)
        else
            url

        Log.e("URL=", finalUrl)

        if (params != null) {
            Log.e("param=", JSON.toJSONString(params))
        }

        // Logged out, the request is built unsigned and sends an empty signature header.
        val isLogin = SessionManager.instance.isLoggedIn
        val request = SignedJsonRequest(isLogin, method, finalUrl, params as Map<String, Any>?, SignedResponseListener(listener),
                SignedErrorListener(listener))
        request.setRetryPolicy(DefaultRetryPolicy(TIMEOUT_MS, 2, 1.0f))
        VolleyManager.instance.addRequest(request)
    }

    private fun sendUnsigned(url: String, method: Int, params: Map<out String?, Any?>?, listener: VolleyCallback?) {
        if (listener == null) return
        val finalUrl = if (method == METHOD_GET)
            buildUrl(url, params)
        else
            url

        Log.e("URL=", finalUrl)
        val request = SignedJsonRequest(false, method, finalUrl, params as Map<String, Any>?, UnsignedResponseListener(listener),
                UnsignedErrorListener(listener))
        request.setRetryPolicy(DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0f))
        VolleyManager.instance.addRequest(request)
    }

    /**
     * Holds the single client, created on first access to instance.
     */
    private object ClientHolder {
        val client = VolleyClient()
    }

    companion object {
        private const val TIMEOUT_MS = 15 * 1000
        /**
         * Same values as Volley's Request.Method.GET and POST, so they pass straight through to
         * the request.
         */
        private const val METHOD_GET = 0
        private const val METHOD_POST = 1

        val instance: VolleyClient
            get() = ClientHolder.client

        /**
         * instanceOf, getInstance and instance() all return the same shared client.
         */
        @JvmName("instanceOf")
        fun getInstance() = instance

        fun instance() = instance
    }
}
