/*
 * Wraps the two HTTP calls behind the category screen: a POST that searches products in one
 * category and a GET that loads the category list. Each request gets a nested listener. On success
 * the listener parses the response data with fastjson and hands the typed result to the caller's
 * ModelCallback. On failure it hands over the message.
 */
package com.solleza.fresh.mall.category

import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.baen.Category
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class CategoryRepository {

    /**
     * Parses response.data as one SearchResult object. On failure the numeric code goes only to
     * the superclass, and the caller's callback gets just msg.
     */
    internal class SearchResultCallback(val callback: ModelCallback<SearchResult>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            var data = JSON.parseObject(response.data, SearchResult::class.java)
            callback.onSuccess(data)
        }
    }

    /**
     * Parses response.data as a JSON array into a List<Category>, one element per array entry.
     */
    internal class CategoryListCallback(val callback: ModelCallback<List<Category>>) : ResponseListenerAdapter() {
        override fun onFailure(code: Int, msg: String) {
            super.onFailure(code, msg)
            callback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val data = JSON.parseArray(response.data, Category::class.java)
            callback.onSuccess(data)
        }
    }

    /**
     * The filter values are serialized to a JSON string and sent as the request body, while the
     * paging values go in a separate map. Each request asks for at most 100 items, starting at the
     * given offset.
     */
    fun searchProducts(categoryId: Int, sortType: Int, offset: Int, modelCallback: ModelCallback<SearchResult>) {
        val searchInfo = LinkedHashMap<String, Any>(3)
        // categoryId is stored as a string and sortType as an Int, so the body for id 5 and sort 2
        // reads {"categoryId":"5","sortType":2}.
        searchInfo["categoryId"] = categoryId.toString()
        searchInfo["sortType"] = sortType

        val pageParams = LinkedHashMap<String, Any>(3)
        pageParams["limit"] = 100
        pageParams["offset"] = offset
        println("----------sousuo ----------- ${categoryId}")
        VolleyClient.getInstance().postWithBody(ApiConstants.ApiUrls.searchUrl(),
                pageParams, JSON.toJSONString(searchInfo), SearchResultCallback(modelCallback))
    }

    fun loadCategories(modelCallback: ModelCallback<List<Category>>) {
        // The category list request passes no parameters.
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.categoryListUrl(),
                null, CategoryListCallback(modelCallback))
    }
}
