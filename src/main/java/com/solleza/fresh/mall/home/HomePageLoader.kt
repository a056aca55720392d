/*
 * Loads a home page layout over HTTP, turns each module's raw JSON content into a typed object
 * chosen by module type, then fills some modules with goods from follow-up requests. loadHomePage
 * and loadDefaultHomePage fetch the layout, run parsePageContents, store the result and the
 * caller's callback in fields, and start four loaders. The goods-list, discount and limit-time,
 * and tab loaders report through markReady with step 1, 2 or 3. markReady sets a ready flag on the
 * stored PageInfo and calls onSuccess when all three flags are true. loadTodayRecommend is a
 * separate single request that does not touch this shared state.
 */
package com.solleza.fresh.mall.home

import android.util.SparseArray
import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.baen.LtdPage
import com.solleza.fresh.mall.baen.TodayRecommend
import com.solleza.fresh.mall.baen.page.Content
import com.solleza.fresh.mall.baen.page.DiscountGoods
import com.solleza.fresh.mall.baen.page.Page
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
import com.solleza.fresh.mall.baen.page.PageContent59
import com.solleza.fresh.mall.baen.page.PageContent6
import com.solleza.fresh.mall.baen.page.PageContent60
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

/**
 * The pageInfo and callback fields are replaced on every layout response and read by every later
 * goods response, so overlapping loads on one instance share the same state.
 */
class HomePageLoader {

    /**
     * Goods responses look up modules through this field when they arrive, not through a copy.
     * LimitTimeGoodsCallback is the exception: it writes to the Page it was given.
     */
    private var pageInfo = PageInfo()

    /**
     * Assigned only after a layout response is parsed. markReady skips delivery while it is still
     * null.
     */
    private var callback: ModelCallback<PageInfo>? = null

    /**
     * Gives each page a typed realContent chosen by moduleType, then rebuilds pageList so it keeps
     * the visible pages plus at most one type 57 module at the end. Types with no branch, such as
     * 12, keep their existing realContent. The PageInfo passed in is changed and returned.
     */
    private fun parsePageContents(pageInfo: PageInfo): PageInfo {

        pageInfo.pageList.forEach { page ->
            val content = page.content
            when (page.moduleType) {
                1 -> page.realContent = JSON.parseObject(content, PageContent1::class.java)
                // Module 2 is wrapped in PageContent2, and its visibility can change depending on
                // the login state and the close time.
                2 -> {
                    val pageContent = PageContent2()
                    // The replace runs on the whole raw string, so every occurrence is renamed.
                    // For example, {"isDiscount":true} becomes {"discount":true} before parsing.
                    pageContent.content =
                            JSON.parseObject(content.replace("isDiscount", "discount"), Content::class.java)
                    page.realContent = pageContent
                    // A oneYuan module for a logged-in user is shown only when that user's newUser
                    // is true. In every other case, the parsed show value stays unless the expiry
                    // check below clears it.
                    if (pageContent.content.oneYuan != null) {
                        val oneYuan = pageContent.content.oneYuan
                        if (oneYuan!! && SessionManager.getInstance().isLoggedIn) {
                            page.show = SessionManager.getInstance().getUser().newUser
                        }
                    }

                    // The comparison uses <=, so with closeTime 1000 and nowTime 1000 the module
                    // is already hidden.
                    if (pageContent.content.discount && pageContent.content.getCloseTime() <= pageInfo.nowTime) {
                        //过期的话就不显示了
                        page.show = false
                    }
                }
                3 -> page.realContent = JSON.parseObject(content, PageContent3::class.java)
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
                59 -> page.realContent = JSON.parseObject(content, PageContent59::class.java)
                60 -> page.realContent = JSON.parseObject(content, PageContent60::class.java)
                // Type 61 is parsed as a bare Content without the PageContent2 wrapper or its
                // visibility checks.
                61 -> page.realContent = JSON.parseObject(content, Content::class.java)
            }

        }

        //过滤满减活动
        val shownPages = ArrayList<Page>()
        // An empty Page acts as a sentinel here. Only a type 57 page whose moduleId is nonzero
        // gets appended below.
        var currentFullReduce = Page()
        // Each type 57 page replaces the previous one regardless of show, so the last one wins.
        // For example, [A(1), B(57, id 5), C(3, hidden), D(57, id 8)] gives [A, D].
        for (page in pageInfo.pageList) {
            if (page.moduleType == 57) {
                //满减活动活动
                currentFullReduce = page
                continue
            }

            if (page.show) {
                shownPages.add(page)
            }
        }

        if (currentFullReduce.moduleId != 0) {
            //现在取得的唯一的满减条目
            shownPages.add(currentFullReduce)
        }

        pageInfo.pageList = shownPages

        return pageInfo
    }

    /**
     * Prepares the type 57 module's tab cells and completes step 3 right away, without waiting for
     * any response.
     */
    private fun loadTabGoods() {
        var handled = false
        for (page in pageInfo.pageList) {

            if (page.moduleType == 57) {
                val pageContent57 = page.realContent as PageContent57
                pageContent57.categorys.forEach { it.type = PageTabCell.TYPE_CATEGORY }

                pageContent57.tabs.forEach { it.type = PageTabCell.TYPE_TAB }

                // Categories are appended after the tabs. So tabs[0] is the first original tab, or
                // the first category when there are no tabs.
                pageContent57.tabs.addAll(pageContent57.categorys)

                // Called before the empty check, so step 3 completes even when the module has no
                // cells.
                markReady(3)

                if (pageContent57.tabs.isEmpty()) {
                    handled = true
                    continue
                }

                val params = LinkedHashMap<String, Any>(4)

                val tagOrCategory = pageContent57.tabs[0]
                // Only the first cell sets the filter. Type 1 sends its value as goodsTag and type
                // 2 sends its key as categoryId. Any other type adds neither key.
                if (tagOrCategory.type == 1) {
                    //tag
                    params["goodsTag"] = tagOrCategory.value
                } else if (tagOrCategory.type == 2) {
                    // category
                    params["categoryId"] = tagOrCategory.key
                }

                params["warehouseId"] = SessionManager.getInstance().getWarehouseId()
                params["sortType"] = "1"

                val pager = LinkedHashMap<String, Any>(2)
                pager["limit"] = 1000
                pager["offset"] = 0

                handled = true

            }
        }

        // With no type 57 module in the list, step 3 is still marked here so that delivery is not
        // blocked.
        if (!handled) {
            markReady(3)
        }
    }


    // Delivers the page info once dynamic, activity and tab goods are all ready
    private fun markReady(step: Int) {
        // Step 1 comes from goods-list loading, step 2 from discount and limit-time loading, and
        // step 3 from tab setup. Any other value sets no flag but still runs the check below.
        when (step) {
            1 -> pageInfo.readyDynamicGoods = true
            2 -> {
                for (page in pageInfo.pageList) {
                    if (page.moduleType == 59) {
                    }
                }
                pageInfo.readyActivityGoods = true
            }
            3 -> {
                pageInfo.readyTabGoods = true
            }
        }

        // The flags are only ever set here, never cleared. So every call after all three are true
        // calls onSuccess again with the same pageInfo, for example when a limit-time response
        // arrives late.
        if (pageInfo.readyActivityGoods && pageInfo.readyDynamicGoods && pageInfo.readyTabGoods) {
            callback?.onSuccess(pageInfo)
        }
    }

    /**
     * Matches the fetched discount goods back to each type 56 module by id, then completes step 2.
     */
    private fun applyDiscountGoods(discountGoods: List<DiscountGoods>) {

        val discountGoodsMap = SparseArray<DiscountGoods>()
        for (goods in discountGoods) {
            // If two goods share a discountGoodsId, the later one overwrites the earlier one.
            discountGoodsMap.put(goods.discountGoodsId, goods)
        }

        for (page in pageInfo.pageList) {
            if (page.moduleType == 56) {
                val pageContent56 = page.realContent as PageContent56
                // Goods are appended in the module's goodsIds order. Ids missing from the response
                // are skipped, and an id listed in several modules adds the same object to each of
                // them.
                for (goodsId in pageContent56.goodsIds) {
                    val goods = discountGoodsMap.get(goodsId)
                    if (goods != null) {
                        pageContent56.goods.add(goods)
                    }
                }
            }
        }

        markReady(2)
    }

    /**
     * Sends one request per type 59 module. Only successful responses call markReady(2), and each
     * success calls it again. With no type 59 modules, step 2 depends only on loadDiscountGoods.
     */
    private fun loadLimitTimeGoods() {
        for (page in pageInfo.pageList) {
            if (page.moduleType == 59) {
                val params = LinkedHashMap<String, Any>(3)
                val pageContent59 = page.realContent as PageContent59
                params["ltdId"] = pageContent59.discountId
                VolleyClient.getInstance().get(ApiConstants.ApiUrls.limitTimeDiscountUrl(), params,
                    LimitTimeGoodsCallback( page, this))
            }
        }
    }

    /**
     * Holds the specific Page, so the response lands on that module even if the loader's pageInfo
     * has been replaced in the meantime.
     */
    internal class LimitTimeGoodsCallback(
        private val page: Page,
        private val loader: HomePageLoader
    ) :
        ResponseListenerAdapter() {


        /**
         * A failure here does not call markReady, so it leaves the flags unchanged.
         */
        override fun onFailure(error: Int, msg: String) {
            super.onFailure(error, msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            // The parsed LtdPage is used without a null check.
            val ltdPage = JSON.parseObject(response.data, LtdPage::class.java)
            val pageContent59 = page.realContent as PageContent59
            pageContent59.discountGoodsList = ltdPage.limitTimeDiscountGoodsList

            loader.markReady(2)
        }
    }

    /**
     * Fills each type 14 module with goods details in goodsIds order, then completes step 1.
     */
    private fun applyGoodsDetails(goodsDetails: List<GoodsDetail>) {
        val goodsDetailMap = SparseArray<GoodsDetail>()

        for (goodsDetail in goodsDetails) {
            goodsDetailMap.put(goodsDetail.goodsId, goodsDetail)
        }


        for (page in pageInfo.pageList) {
            //详细商品列表
            if (page.moduleType == 14) {
                val pageContent14 = page.realContent as PageContent14
                val goodsIds = pageContent14.goodsIds
                // A missing goods list is created with capacity for all ids. An existing list is
                // appended to, not cleared.
                if (pageContent14.goods == null) {
                    pageContent14.goods = ArrayList(goodsIds.size)
                }
                for (goodsId in goodsIds) {
                    // A null id in goodsIds throws here before markReady(1) is reached.
                    val goodsDetail = goodsDetailMap.get(goodsId!!)
                    if (goodsDetail != null) {
                        pageContent14.goods.add(goodsDetail)
                    }
                }
            }
        }
        markReady(1)
    }

    /**
     * Collects the ids from every type 56 module, including duplicates, and requests them in one
     * call.
     */
    private fun loadDiscountGoods() {

        val discountGoodsIds = ArrayList<Int>()
        pageInfo.pageList.filter { it.moduleType == 56 }
            .map { it.realContent as PageContent56 }
            .forEach {
                discountGoodsIds.addAll(it.goodsIds)
            }

        // With no ids, step 2 completes at once and no request is sent.
        if (ToastUtil.isEmpty(discountGoodsIds)) {
            markReady(2)
            return
        }

        val params = LinkedHashMap<String, Any>(2)
        // The key carries the "[]" suffix, and the list is passed as the value.
        params["disCountGoodsIds[]"] = discountGoodsIds
        params["warehouseId"] = SessionManager.getInstance().getWarehouseId()
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.discountGoodsUrl(), params,
            object : ResponseListenerAdapter() {
                override fun onFailure(error: Int, msg: String) {
                    super.onFailure(error, msg)
                    // A failed request still completes the step, so the page is delivered without
                    // discount goods.
                    markReady(2)
                }

                override fun onSuccess(response: VolleyResponse) {
                    super.onSuccess(response)
                    val discountGoods = JSON.parseArray(response.data, DiscountGoods::class.java)
                    this@HomePageLoader.applyDiscountGoods(discountGoods)
                }
            })
    }


    /**
     * Collects the ids from every type 14 module and requests their details in one call. The
     * empty, failure and success paths each end in markReady(1).
     */
    private fun loadDynamicGoods() {
        val goodsIds = ArrayList<Int>()
        for (page in pageInfo.pageList) {
            if (page.moduleType == 14) {
                val realContent = page.realContent as PageContent14
                goodsIds.addAll(realContent.goodsIds)
            }
        }
        if (ToastUtil.isEmpty(goodsIds)) {
            markReady(1)
            return
        }

        val params = LinkedHashMap<String, Any>(2)
        params["goodsIds[]"] = goodsIds
        params["warehouseId"] = SessionManager.getInstance().getWarehouseId()
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.goodsListUrl(), params,
            object : ResponseListenerAdapter() {
                // On failure, the page is delivered without goods details for the type 14 modules.
                override fun onFailure(code: Int, msg: String) {
                    super.onFailure(code, msg)
                    markReady(1)
                }

                override fun onSuccess(response: VolleyResponse) {
                    super.onSuccess(response)
                    val goodsDetails = JSON.parseArray(response.data, GoodsDetail::class.java)
                    this@HomePageLoader.applyGoodsDetails(goodsDetails)
                }
            })
    }

    /**
     * Fetches the layout for the given pageId. A transport failure or a null data field goes
     * straight to modelCallback.onFailure, and the goods loaders are never started.
     */
    fun loadHomePage(pageId: Int, modelCallback: ModelCallback<PageInfo>) {
        val params = LinkedHashMap<String, Any>(1)
        params.put("pageId", pageId)
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.pageUrl(), params, object : ResponseListenerAdapter() {
            override fun onFailure(error: Int, msg: String) {
                super.onFailure(error, msg)
                modelCallback.onFailure(msg)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                if (response.data == null) {
                    // A missing body is reported as a failure with an empty message.
                    modelCallback.onFailure("")
                    return
                }
                val pageInfo = JSON.parseObject(response.data, PageInfo::class.java)
                this@HomePageLoader.pageInfo = parsePageContents(pageInfo)

                // The callback must be assigned before the loaders run, because empty id lists and
                // loadTabGoods call markReady synchronously. Without type 14, 56 or 57 modules,
                // onSuccess fires during the loadTabGoods call.
                this@HomePageLoader.callback = modelCallback

                // 首先取得所有商品id主要是
                loadDynamicGoods()

                loadDiscountGoods()

                loadLimitTimeGoods()

                loadTabGoods()
            }
        })
    }

    /**
     * Sends no parameters and uses neither the pageInfo nor the callback field.
     */
    fun loadTodayRecommend(modelCallback: ModelCallback<TodayRecommend>) {
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.todayRecommendUrl(), null, TodayRecommendCallback(modelCallback))
    }

    internal class TodayRecommendCallback(private val modelCallback: ModelCallback<TodayRecommend>) :
        ResponseListenerAdapter() {

        override fun onFailure(error: Int, msg: String) {
            super.onFailure(error, msg)
            modelCallback.onFailure(msg)
        }

        override fun onSuccess(response: VolleyResponse) {
            super.onSuccess(response)
            val todayRecommend = JSON.parseObject(response.data, TodayRecommend::class.java)
            // If the body parses to null, neither onSuccess nor onFailure is called.
            if (todayRecommend != null) {
                modelCallback.onSuccess(todayRecommend)
            }
        }
    }

    /**
     * Same flow as loadHomePage, for the default home page.
     */
    fun loadDefaultHomePage(modelCallback: ModelCallback<PageInfo>) {
        // Unlike loadHomePage, this sends no parameters and uses its own URL. The response
        // handling after that is the same.
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.homePageUrl(), null, object : ResponseListenerAdapter() {

            override fun onFailure(
                code: Int,
                msg: String
            ) {
                super.onFailure(code, msg)
                modelCallback.onFailure(msg)
            }

            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                if (response.data == null) {
                    modelCallback.onFailure("")
                    return
                }
                val pageInfo = JSON.parseObject(response.data, PageInfo::class.java)
                this@HomePageLoader.pageInfo = parsePageContents(pageInfo)

                this@HomePageLoader.callback = modelCallback

                loadDynamicGoods()
                loadDiscountGoods()
                loadLimitTimeGoods()
                loadTabGoods()

            }
        })
    }


}
