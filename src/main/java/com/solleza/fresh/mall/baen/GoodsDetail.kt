/*
 * Holds one goods item for its detail view: stock counts, string prices, pictures, comments,
 * promotions, and presale or present data. Every field has a non-null default, so a new instance
 * can be read before any value is filled in.
 */
package com.solleza.fresh.mall.baen

import java.util.ArrayList

class GoodsDetail : BaseBean() {
    var goodsId: Int = 0
    var totalStock: Int = 0//实际总库存，包含锁定库存
    var realStock: Int = 0//实际有效库存，可购买的库存
    var goodsName: String = ""
    var attrOrigin: String = ""
    var attrBrand: String = ""
    var attrSpec: String = ""
    var collected: Boolean = false
    var averageStar: Double = 0.0
    var commentCount: Int = 0
    var picCommentCount: Int = 0
    var cartCount: Int = 0//购物车内该商品的数量
    var pictures: List<String> = ArrayList()
    var picture: String = "0"
    var detailPictures: List<String> = ArrayList()
    var description: String = ""
    var subGoodsName: String = ""
    /**
     * Prices are kept as strings that default to "0", so callers must parse them before doing any
     * arithmetic.
     */
    var originalPrice: String = "0"
    var currentPrice: String = "0"
    var comments: List<Comment> = ArrayList()
    var status: Int = GOODS_STATUS_ON
    var promotions: PromotionVo = PromotionVo()
    var nowTime: Long = 0
    var present: Boolean = false//该商品是否为赠品
    var presale: Boolean = false//是否预售商品
    var presaleEndTime: Long = 0//预售截止日期毫秒值
    var persaleDeliverTime: Long = 0//预售商品配送日期时间戳
    var presentGoods: PresentGoods = PresentGoods()//赠品相关信息
    var deleted: Boolean = false

    companion object {
        /**
         * These are the two status codes declared here; HBGoods reuses them for its own status
         * field.
         */
        const val GOODS_STATUS_ON = 1
        const val GOODS_STATUS_OFF = 2
    }
}
