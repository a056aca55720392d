/*
 * Fetches the list of member sets from the server and hands it to a ModelCallback. loadMemberSets
 * sends a GET through VolleyClient, and MemberSetCallback turns the reply into either a parsed
 * list or a failure message.
 */
package com.solleza.fresh.mall.member

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.MemberSet
import com.solleza.fresh.mall.common.api.ApiUrls
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class MemberSetLoader {
    fun loadMemberSets(modelCallback: ModelCallback<List<MemberSet>>) {
        val params = LinkedHashMap<String, Any>(1)
        // Only the first page of up to 100 entries is requested, so any further sets are not
        // fetched.
        params["offset"] = 0
        params["limit"] = 100

        VolleyClient.getInstance().get(ApiUrls.memberSets(), params, MemberSetCallback(modelCallback))
    }

    class MemberSetCallback(private val modelCallback: ModelCallback<List<MemberSet>>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            modelCallback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // response.data is parsed as a JSON array of MemberSet.
            modelCallback.onSuccess(JSON.parseArray(response.data, MemberSet::class.java))
        }
    }
}
