/*
 * Loads the sale page layout, turns each module's raw JSON into a typed content object chosen by
 * its module type, and then fills three kinds of module from further requests. Goods-detail
 * modules (type 14), discount modules (type 56) and tab modules (type 57) are loaded at the same
 * time. Each loader ends by calling markReady with its own flag, whether it succeeded, failed or
 * had nothing to load. The stored callback gets the page once all three flags on pageInfo are set.
 * loadPage has to parse the contents and store the callback before it starts the loaders, because
 * they cast realContent, and an empty loader calls markReady right away.
 */
package com.solleza.fresh.mall.sale

import android.util.SparseArray
import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.baen.SearchGoodsItem
import com.solleza.fresh.mall.baen.SearchResult
import com.solleza.fresh.mall.baen.page.Content
import com.solleza.fresh.mall.baen.page.DiscountGoods
import com.solleza.fresh.mall.baen.page.PageContent1
import com.solleza.fresh.mall.baen.page.PageContent10
import com.solleza.fresh.mall.baen.page.PageContent11
import com.solleza.fresh.mall.baen.page.PageContent13
import com.solleza.fresh.mall.baen.page.PageContent14
import com.solleza.fresh.mall.baen.page.PageContent15
import com.solleza.fresh.mall.baen.page.PageContent16
import com.solleza.fresh.mall.baen.page.PageContent17
import com.solleza.fresh.mall.baen.page.PageContent2
import com.solleza.fresh.mall.baen.page.PageContent3
import com.solleza.fresh.mall.baen.page.PageContent4
import com.solleza.fresh.mall.baen.page.PageContent5
import com.solleza.fresh.mall.baen.page.PageContent56
import com.solleza.fresh.mall.baen.page.PageContent57
import com.solleza.fresh.mall.baen.page.PageContent58
import com.solleza.fresh.mall.baen.page.PageContent6
import com.solleza.fresh.mall.baen.page.PageContent7
import com.solleza.fresh.mall.baen.page.PageContent8
import com.solleza.fresh.mall.baen.page.PageContent9
import com.solleza.fresh.mall.baen.page.PageInfo
import com.solleza.fresh.mall.baen.page.PageTabCell
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse

class SalePagePresenter {

    /**
     * Replaced as a whole by each successful loadPage. The loaders and fill methods read and
     * change this object and its ready flags.
     */
    private var pageInfo = PageInfo()
    /**
     * Stored only once the page has loaded, so markReady can deliver the finished page.
     */
    private var callback: ModelCallback<PageInfo>? = null

    /**
     * Fills realContent in place on the given object and returns that same object. Type 2 wraps a
     * parsed Content in a PageContent2, and type 60 stores a bare Content. Any type not listed,
     * such as 12, keeps its existing realContent.
     */
    private fun parseContents(resource: PageInfo): PageInfo {
        for (page in resource.pageList) {
            val content = page.content
            when (page.moduleType) {
                1 -> {
                    page.realContent = JSON.parseObject<PageContent1>(content, PageContent1::class.java)
                }
                2 -> {
                    val pageContent = PageContent2()
                    pageContent.content = JSON.parseObject(content, Content::class.java)
                    page.realContent = pageContent
                }
                3 -> {
                    page.realContent = JSON.parseObject(content, PageContent3::class.java)
                }
                4 -> page.realContent = JSON.parseObject(content, PageContent4::class.java)
                5 -> page.realContent = JSON.parseObject(content, PageContent5::class.java)
                6 -> page.realContent = JSON.parseObject(content, PageContent6::class.java)
                7 -> page.realContent = JSON.parseObject(content, PageContent7::class.java)
                8 -> page.realContent = JSON.parseObject(content, PageContent8::class.java)
                9 -> page.realContent = JSON.parseObject(content, PageContent9::class.java)
                10 -> page.realContent = JSON.parseObject(content, PageContent10::class.java)
                11 -> page.realContent = JSON.parseObject(content, PageContent11::class.java)
                13 -> page.realContent = JSON.parseObject(content, PageContent13::class.java)
                14 -> page.realContent = JSON.parseObject(content, PageContent14::class.java)
                15 -> page.realContent = JSON.parseObject(content, PageContent15::class.java)
                16 -> page.realContent = JSON.parseObject(content, PageContent16::class.java)
                17 -> page.realContent = JSON.parseObject(content, PageContent17::class.java)
                56 -> page.realContent = JSON.parseObject(content, PageContent56::class.java)
                57 -> page.realContent = JSON.parseObject(content, PageContent57::class.java)
                58 -> page.realContent = JSON.parseObject(content, PageContent58::class.java)
                60 -> page.realContent = JSON.parseObject(content, Content::class.java)
            }
        }
        return resource
    }

    private fun loadTabGoods() {
        // Stays false when the page has no type 57 module. The tab flag is then set directly after
        // the loop.
        var handled = false
        for (page in pageInfo.pageList) {
            if (page.moduleType == 57) {
                val pageContent57 = page.realContent as PageContent57
                // Categories are tagged TYPE_CATEGORY and tabs TYPE_TAB, then categories are added
                // after the tabs. Element 0 is therefore the first tab when any tab exists, and
                // the first category otherwise.
                pageContent57.categorys.forEach { it.type = PageTabCell.TYPE_CATEGORY }
                pageContent57.tabs.forEach { it.type = PageTabCell.TYPE_TAB }
                pageContent57.tabs.addAll(pageContent57.categorys)
                if (pageContent57.tabs.isEmpty()) {
                    //tab 是个空的
                    markReady(3)
                    handled = true
                    continue
                }
                val paramsMap = LinkedHashMap<String, Any>(4)
                val firstTab = pageContent57.tabs[0]
                // A type of 1 filters the search by the cell's value as goodsTag, and a type of 2
                // by its key as categoryId. Any other type adds neither filter.
                when {
                    firstTab.type == 1 -> paramsMap["goodsTag"] = firstTab.value
                    firstTab.type == 2 -> paramsMap["categoryId"] = firstTab.key
                }
                paramsMap["warehouseId"] = SessionManager.getInstance().warehouseId
                paramsMap["sortType"] = "1"
                val urlParams = LinkedHashMap<String, Any>(2)
                // limit and offset go in the URL and the filters go in the JSON body. Only the
                // first cell's goods are fetched, up to 1000 items.
                urlParams["limit"] = 1000
                urlParams["offset"] = 0
                val body = JSON.toJSONString(paramsMap)
                VolleyClient.getInstance().postWithBody(ApiConstants.ApiUrls.searchGoodsUrl(), urlParams, body, object : ResponseListenerAdapter() {
                    override fun onFailure(code: Int, message: String) {
                        super.onFailure(code, message)
                        // A failed search still sets the tab flag, so the page is delivered
                        // without tab goods.
                        markReady(3)
                    }

                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        val result = JSON.parseObject(response.data, SearchResult::class.java)
                        val list = result.list
                        // The result is stored under the first cell's key, the same key used for a
                        // category search.
                        putTabGoods(firstTab.key, list)
                    }
                })
                // This suppresses the fallback markReady below, so readiness comes from
                // putTabGoods or from the failed search.
                handled = true
            }
        }
        if (!handled) {
            markReady(3)
        }
    }

    /**
     * 1 marks goods details, 2 marks discount goods and 3 marks tab goods. An unknown type sets
     * nothing but still runs the check below. For example, when details and discounts are already
     * done, markReady(3) is the call that delivers the page.
     */
    private fun markReady(type: Int) {
        when (type) {
            1 -> pageInfo.readyDynamicGoods = true
            2 -> pageInfo.readyActivityGoods = true
            3 -> pageInfo.readyTabGoods = true
            else -> {

            }
        }
        if (pageInfo.readyActivityGoods && pageInfo.readyDynamicGoods && pageInfo.readyTabGoods) {
            callback?.onSuccess(pageInfo)
        }
    }

    /**
     * Puts the list under key in totalData of every type 57 module, then sets the tab flag.
     */
    private fun putTabGoods(key: Int, list: ArrayList<SearchGoodsItem>) {
        for (page in pageInfo.pageList) {
            if (page.moduleType == 57) {
                val pageContent57 = page.realContent as PageContent57
                pageContent57.totalData.put(key, list)
            }
        }
        markReady(3)
    }

    /**
     * Indexes the response by discountGoodsId, so when ids repeat the last item wins. Each type 56
     * module then gets the matching items added to its goods list in goodsIds order. For ids [5,
     * 9, 5] with items for 5 and 9 returned, goods gains 5, 9, 5. An id with no returned item is
     * skipped.
     */
    private fun fillDiscountGoods(activityList: List<DiscountGoods>) {
        val activityGoods = SparseArray<DiscountGoods>()
        for (activityItem in activityList) {
            activityGoods.put(activityItem.discountGoodsId, activityItem)
        }
        for (page in pageInfo.pageList) {
            if (page.moduleType == 56) {
                val pageContent56 = page.realContent as PageContent56
                val goodsIds = pageContent56.goodsIds
                for (goodsId in goodsIds) {
                    val id = goodsId.toInt()
                    val goodsList = pageContent56.goods
                    val goods = activityGoods.get(id)
                    if (goods != null) {
                        goodsList.add(goods)
                    }
                }
            }
        }
        markReady(2)
    }

    /**
     * Gathers the ids of all type 56 modules into one request. The flag is set when the response
     * is handled, on failure, or at once when ToastUtil.isEmpty reports no ids.
     */
    private fun loadDiscountGoods() {
        val goodsIds = mutableListOf<Int>()
        for (page in pageInfo.pageList) {
            if (page.moduleType == 56) {
                val pageContent56 = page.realContent as PageContent56
                goodsIds.addAll(pageContent56.goodsIds)
            }
        }
        if (ToastUtil.isEmpty(goodsIds)) {
            markReady(2)
        } else {
            val urlMap = LinkedHashMap<String, Any>(2)
            // The list is passed as the disCountGoodsIds[] URL parameter together with the
            // session's warehouse.
            urlMap["disCountGoodsIds[]"] = goodsIds
            urlMap["warehouseId"] = SessionManager.getInstance().warehouseId
            VolleyClient.getInstance().get(ApiConstants.ApiUrls.discountGoodsUrl(), urlMap, object : ResponseListenerAdapter() {
                override fun onFailure(code: Int, message: String) {
                    super.onFailure(code, message)
                    // A failed discount request still sets the flag, like a failed detail request.
                    markReady(2)
                }

                override fun onSuccess(response: VolleyResponse) {
                    super.onSuccess(response)
                    val activityList = JSON.parseArray<DiscountGoods>(response.data, DiscountGoods::class.java)
                    fillDiscountGoods(activityList)
                }
            })
        }
    }

    /**
     * Same pattern as fillDiscountGoods, keyed by goodsId. A missing goods list is created with
     * room for every id. Matches are added in goodsIds order, and ids with no returned detail are
     * dropped.
     */
    private fun fillGoodsDetails(detailList: List<GoodsDetail>) {
        val detailGoods = SparseArray<GoodsDetail>()
        for (detailItem in detailList) {
            detailGoods.put(detailItem.goodsId, detailItem)
        }
        for (page in pageInfo.pageList) {
            if (page.moduleType == 14) {
                val pageContent14 = page.realContent as PageContent14
                val goodsIds = pageContent14.getGoodsIds()
                if (pageContent14.getGoods() == null) {
                    pageContent14.setGoods(ArrayList<GoodsDetail>(goodsIds.size))
                }
                for (goodsId in goodsIds) {
                    val goods = detailGoods.get(goodsId!!)
                    if (goods != null) {
                        pageContent14.getGoods().add(goods)
                    }
                }
            }
        }
        markReady(1)
    }

    /**
     * Collects the goods ids of every type 14 module for one goods-details request. The result
     * sets flag 1 on success or failure, or at once when there are no ids.
     */
    private fun loadGoodsDetails() {
        val idList = mutableListOf<Int>()
        for (page in pageInfo.pageList) {
            if (page.moduleType == 14) {
                val pageContent14 = page.realContent as PageContent14
                idList.addAll(pageContent14.getGoodsIds())
            }
        }
        if (ToastUtil.isEmpty(idList)) {
            markReady(1)
        } else {
            val params = LinkedHashMap<String, Any>(2)
            params["goodsIds[]"] = idList
            params["warehouseId"] = SessionManager.getInstance().warehouseId
            VolleyClient.getInstance().get(ApiConstants.ApiUrls.goodsDetailsUrl(), params, object : ResponseListenerAdapter() {
                override fun onFailure(code: Int, message: String) {
                    super.onFailure(code, message)
                    markReady(1)
                }

                override fun onSuccess(response: VolleyResponse) {
                    super.onSuccess(response)
                    val goods = JSON.parseArray(response.data, GoodsDetail::class.java)
                    fillGoodsDetails(goods)
                }
            })
        }
    }

    /**
     * Fetches the page layout with no query parameters. A transport failure passes on the server
     * message, and a response with null data reports failure with an empty message. In both cases
     * the three loaders never start.
     */
    fun loadPage(callback: ModelCallback<PageInfo>) {
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.salePageUrl(), null, object : ResponseListenerAdapter() {
            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                callback.onFailure(message)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                if (response.data == null) {
                    callback.onFailure("")
                } else {
                    val loaded = JSON.parseObject(response.data, PageInfo::class.java)

                    pageInfo = parseContents(loaded)
                    // Must be assigned before the loaders start, since any of them may call
                    // markReady at once when it has nothing to fetch.
                    this@SalePagePresenter.callback = callback
                    loadGoodsDetails()
                    loadDiscountGoods()
                    // 填充 tab 的数据
                    loadTabGoods()
                }
            }
        })
    }
}
