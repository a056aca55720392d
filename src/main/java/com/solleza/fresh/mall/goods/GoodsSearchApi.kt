/*
 * Wraps three goods-search requests on the shared VolleyClient singleton. Each public method
 * builds a parameter map, sends a GET or a POST with a JSON body, and passes one of the nested
 * ResponseListenerAdapter subclasses. That subclass parses response.data with fastjson and
 * forwards the typed result to the caller's ModelCallback. Results arrive asynchronously, so
 * callers get data only through that callback. SearchResultCallback is the only one of the three
 * that overrides onFailure; the other two override onSuccess only.
 */
package com.solleza.fresh.mall.goods

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.baen.TemplateSearchKey
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class GoodsSearchApi {

    /**
     * Expects response.data to be a JSON array of strings, so ["apple","pear"] becomes a
     * two-element list.
     */
    class KeywordCallback(private val modelCallback: ModelCallback<List<String>>): ResponseListenerAdapter(){
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)

            val list = JSON.parseArray(response.data, String::class.java)
            modelCallback.onSuccess(list)

        }
    }


    /**
     * Asks for at most 30 hot keywords; the limit travels in the params map of a GET.
     */
    fun loadHotKeywords(modelCallback: ModelCallback<List<String>>){
        val params = mutableMapOf<String, Any>()
        params["limit"] = 30
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.hotKeywordsUrl(), params, KeywordCallback(modelCallback))
    }



    /**
     * Filters go in the JSON body and paging goes in the separate query map, which is fixed at
     * limit 1000 and offset 0.
     */
    fun searchGoods(key: String, categoryId: Int, sortType: Int, page: Int, modelCallback: ModelCallback<SearchResult>) {
        val params = mutableMapOf<String, Any>()
        // A categoryId of 0 means no category filter. A nonzero id is sent as a string, so 12
        // becomes "12", while sortType stays an Int.
        if(categoryId != 0){
            params["categoryId"] = "$categoryId"
        }

        params["sortType"] = sortType
        params["key"] = key
        // The warehouse is read from SessionManager at call time, so results follow whatever
        // warehouse the session holds at that moment.
        params["warehouseId"] = SessionManager.getInstance().warehouseId

        val query = mutableMapOf<String, Any>()
        query["limit"] = 1000
        query["offset"] = 0

        // The body is the serialized params map, for example
        // {"sortType":1,"key":"milk","warehouseId":3}.
        VolleyClient.getInstance().postWithBody(
            ApiConstants.ApiUrls.searchGoodsUrl(),
            query,
            JSON.toJSONString(params),
            SearchResultCallback(modelCallback)
        )

    }

    /**
     * Forwards both outcomes: the failure message goes to onFailure and the parsed SearchResult goes
     * to onSuccess.
     */
    class SearchResultCallback(private val modelCallback: ModelCallback<SearchResult>) : ResponseListenerAdapter() {

        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            modelCallback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val result = JSON.parseObject(response.data, SearchResult::class.java)
            modelCallback.onSuccess(result)
        }
    }


    /**
     * Matches templates against key, returning only the first 30 (offset 0, limit 30).
     */
    fun searchKeywordTemplates(key: String, modelCallback: ModelCallback<List<TemplateSearchKey>>) {
        val params = mutableMapOf<String, Any>()
        params["key"] = key
        params["offset"] = 0
        params["limit"] = 30

        VolleyClient.getInstance().get(
            ApiConstants.ApiUrls.keywordTemplatesUrl(),
            params,
            TemplateKeyCallback(modelCallback)
        )

    }

    /**
     * Here the array is wrapped in an object under "list", as in {"list":[...]}. The adapter pulls
     * that field out as a string and then parses it into TemplateSearchKey objects.
     */
    class TemplateKeyCallback(private val modelCallback: ModelCallback<List<TemplateSearchKey>>):ResponseListenerAdapter(){
        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val jsonObject = JSON.parseObject(response.data)

            val list = jsonObject.getString("list")
            val array = JSON.parseArray(list, TemplateSearchKey::class.java)
            modelCallback.onSuccess(array)
        }
    }


}
