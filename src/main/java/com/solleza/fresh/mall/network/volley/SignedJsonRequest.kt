/*
 * Builds a Volley request whose result is always a VolleyResponse and which carries either a raw
 * JSON body or a parameter map. Both public constructors delegate to the base one, which stores
 * the listener, and then may compute a signature that getHeaders sends with headers read from
 * SessionManager. On the way back, parseNetworkResponse turns the bytes into a VolleyResponse
 * stamped with the request URL, and deliverResponse hands it to the listener.
 */
package com.solleza.fresh.mall.network.volley

import android.os.Build
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.common.helper.SessionManager
import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.Response
import java.util.Collections
import java.util.HashMap
import java.util.LinkedList

/**
 * This class is an implementation for the [Request] of signed request.
 * @param requireSign The flag is signed or not
 * @param method                The HTTP method
 * @param url                   The URL to fetch the data at
 * @param listener              Data Listener - Listener to receive the parsed response
 * @param errorListener         Error Listener - Listener to receive any error that
 * occurs.
 */
open class SignedJsonRequest : Request<VolleyResponse> {

    /** The callback of the response.  */
    private var listener: Response.Listener<VolleyResponse>? = null

    /** The parameters.  */
    private var params: Map<String, Any?>? = HashMap()
    /**
     * Stays empty unless a constructor was asked to sign, and is sent as the signature header
     * either way.
     */
    private var signature = ""
    /**
     * When non-null this switches getBody and getBodyContentType to JSON; null keeps Volley's
     * form-parameter behaviour.
     */
    private var bodyJson: String? = null

    /**
     * Constructor.
     * @param requireSign The flag is signed or not
     * @param method                The HTTP method
     * @param url                   The URL to fetch the data at
     * @param bodyJson              The JSON body
     * @param listener              Data Listener - Listener to receive the parsed response
     * @param errorListener         Error Listener - Listener to receive any error that occurs
     */
    constructor(requireSign: Boolean, method: Int, url: String, bodyJson: String?,
                listener: Response.Listener<VolleyResponse>, errorListener: Response.ErrorListener) : this(method, url, listener, errorListener) {
        // Assigned before signing because getJsonSignatureStr reads bodyJson; with the order
        // reversed, the signed text would contain "null" instead of the body.
        this.bodyJson = bodyJson
        if (requireSign) {
            // The signature is fixed here, so it uses the secret and access token of the session
            // current at construction, not at send time.
            signature = ToastUtil.getMd5(getJsonSignatureStr())
        }
    }

    /**
     * Constructor.
     *
     * @param requireSign           The flag is signed or not
     * @param method                The HTTP method
     * @param url                   The URL to fetch the data at
     * @param params                The raw params
     * @param listener              Data Listener - Listener to receive the parsed response
     * @param errorListener         Error Listener - Listener to receive any error that occurs
     */
    constructor(requireSign: Boolean, method: Int, url: String, params: Map<String, Any>?,
                listener: Response.Listener<VolleyResponse>, errorListener: Response.ErrorListener) : this(
            method, url, listener, errorListener) {
        // A null map keeps the empty HashMap, so getParams and getSignatureStr never see null from
        // this path.
        if (params != null) {
            this.params = params
        }

        println("params = " + JSON.toJSONString(params))
        if (requireSign) {
            // Example: params {b=2, a=1} are signed as secret + "a=1b=2" + accessToken, hashed by
            // ToastUtil.getMd5.
            signature = ToastUtil.getMd5(getSignatureStr())
        }
    }

    /**
     * Every other constructor delegates here, which guarantees listener is set before
     * deliverResponse dereferences it.
     */
    constructor(method: Int, url: String, listener: Response.Listener<VolleyResponse>,
                errorListener: Response.ErrorListener) : super(method, url, errorListener) {
        this.listener = listener
    }

    /**
     * Parses the raw network response into a [VolleyResponse].
     * @param response Response from the network
     * @return The parsed response
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<VolleyResponse> {
        // parseResponseBody records code fields on this object and returns the body text, which is
        // then parsed into the VolleyResponse that is delivered.
        val volleyResponse = VolleyResponse()
        val jsonStr = parseResponseBody(volleyResponse, response.data)
        // fastjson maps matching JSON keys onto VolleyResponse properties, so fields absent from
        // the body keep their defaults, such as code 0.
        val baseResponse = JSON.parseObject(jsonStr, VolleyResponse::class.java)
        baseResponse.url = url
        // A null cache entry means Volley does not store this response in its cache.
        return Response.success(baseResponse, null)
    }

    /**
     * Deliver a parsed response back to the listener.
     * @param response The parsed response to deliver
     */
    override fun deliverResponse(response: VolleyResponse) {
        listener!!.onResponse(response)
    }

    /**
     * Returns the error as parsed by the superclass.
     */
    override fun parseNetworkError(volleyError: VolleyError): VolleyError {
        return super.parseNetworkError(volleyError)
    }

    private fun parseResponseBody(response: VolleyResponse, bytes: ByteArray): String {
        // Decoded with the platform default charset, which is UTF-8 on Android.
        var body = String(bytes)
        // A top-level array has no code key to inspect, so it is returned untouched.
        if (body.startsWith("[")) {
            return body
        }

        try {
            val jsonObject = JSON.parseObject(body)
            // Looks for a "code" key; on finding it, copies code and message into errorCode and
            // errorMessage and stops scanning.
            for (key: String in jsonObject.keys) {
                when (key) {
                    "code" -> {
                        response.errorCode = Integer.parseInt(jsonObject.getString("code"))
                        response.errorMessage = jsonObject.getString("message")
                        break
                    }
                }
            }
            return body
        } catch (e: JSONException) {
            // Text that is not a JSON object is returned unchanged, and the error fields keep
            // their defaults.
            return String(bytes)
        }
    }

    override fun getBody(): ByteArray? {
        return if (bodyJson == null) {
            super.getBody()
        } else {
            // A null or empty bodyJson falls back to Volley's default body, which form-encodes
            // getParams(); otherwise the JSON string is sent as UTF-8 bytes.
            if (bodyJson!!.isNotEmpty()) bodyJson!!.toByteArray() else super.getBody()
        }
    }

    override fun getBodyContentType(): String {
        // Decided on null only: an empty bodyJson still declares JSON here, although getBody then
        // sends the default body.
        return if (bodyJson != null) {
            "application/json; charset=" + paramsEncoding
        } else {
            super.getBodyContentType()
        }
    }

    /**
     * Returns the extra HTTP headers which will be used in the HTTP request.
     * @return The headers sent with this request.
     *
     * @throws AuthFailureError In the event of auth failure
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Rebuilt on every call from SessionManager, so these headers reflect the session at send
        // time, unlike the signature.
        val headers = HashMap<String, String>()
        headers["hwModel"] = "android"
        headers["osVersion"] = "" + Build.VERSION.SDK_INT
        // Access-Token is added only for a logged-in session; the other headers are always
        // present.
        if (SessionManager.instance.isLoggedIn) {
            headers["Access-Token"] = SessionManager.instance.user.accessToken
        }
        headers["warehouseId"] = SessionManager.instance.warehouseId.toString()
        headers["signature"] = signature
        headers["AreaCode"] = SessionManager.instance.areaCode
        return headers
    }

    /**
     * Returns a list of POST parameters.
     * @return the map of POST parameters
     *
     * @throws AuthFailureError in the event of data error
     */
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Values are converted with toString, so a null value is sent as the text "null".
        return params!!.mapValues { it.value.toString() }
    }

    /**
     * Concatenates secret, raw JSON body and access token with no separators.
     */
    private fun getJsonSignatureStr(): String {
        val sb = StringBuilder()
        sb.append(SessionManager.instance.user.secret)
        sb.append(bodyJson)
        sb.append(SessionManager.instance.user.accessToken)
        return sb.toString()
    }

    /**
     * Build signature string.
     * @return the signature string
     */
    private fun getSignatureStr(): String {
        val requestItems = LinkedList<String>()
        if (params != null && !params!!.isEmpty()) {
            for ((key, value) in params!!) {
                requestItems.add("$key=$value")
            }
        }

        // Sorting makes the signature independent of map order; whole "key=value" strings are
        // compared, so "a=2" sorts before "ab=1".
        Collections.sort(requestItems)
        val sb = StringBuilder()
        val signatureStr = joinStrings(requestItems.toTypedArray<String>())
        sb.append(SessionManager.instance.user.secret)
        sb.append(signatureStr)
        sb.append(SessionManager.instance.user.accessToken)
        return sb.toString()
    }

    /**
     * Join the string in the array.
     *
     * @param strs the string array
     * @return the string after append the elements of the origin array
     */
    private fun joinStrings(strs: Array<String>): String {
        // Joins with no separator, e.g. ["a=1", "b=2"] gives "a=1b=2".
        val sb = StringBuilder()
        for (i in strs.indices) {
            sb.append(strs[i])
        }
        return sb.toString()
    }
}
