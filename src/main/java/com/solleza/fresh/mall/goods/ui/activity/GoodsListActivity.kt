/*
 * Lists the cart lines passed in the intent under KEY_GOODS_LIST. After each line that carries a
 * present goods, it inserts a CartGift row built from the gift's picture and name. Binding then
 * shows a price for ordinary lines and a gift label for gift rows.
 */
package com.solleza.fresh.mall.goods.ui.activity

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.CartGift
import com.solleza.fresh.mall.common.adapter.ItemAdapter
import com.solleza.fresh.mall.common.helper.ImageLoadUtils
import com.solleza.fresh.mall.common.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_goods_list.*
import kotlinx.android.synthetic.main.item_goods_list.view.*

class GoodsListActivity : BaseActivity() {

    companion object

    // Stays empty when the extra is missing, which leaves the recycler with no rows.
    private var cartList: List<Cart> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.activity_goods_list
    }

    override fun getTitleText(): String {
        return "商品列表"
    }

    override fun initData() {
        val tmpData = intent.getSerializableExtra("KEY_GOODS_LIST")
        if (tmpData != null) {
            cartList = tmpData as ArrayList<Cart>
        }
        val dataList = ArrayList<Cart>()
        cartList.forEach {
            dataList.add(it)
            if (it.presentGoods.goodsId != 0) {
                val cartGift = CartGift()
                cartGift.picture = it.presentGoods.picture
                // The gift row takes its quantity from the parent line, not from the present
                // goods.
                cartGift.goodsNum = it.goodsNum
                cartGift.goodsName = it.presentGoods.goodsName
                dataList.add(cartGift)
            }

        }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = ItemAdapter(R.layout.item_goods_list, dataList, { view, cart ->
            bindCartView(view, cart)
        }, null)

    }

    private fun bindCartView(view: View, cart: Cart) {
        ImageLoadUtils.loadImageOrPlaceholder(cart.picture, view.iv_pic, this)
        view.tv_name.text = cart.goodsName
        view.tv_spec.text = cart.attrSpec
        view.tv_num.text = "X ${cart.goodsNum}"
        // The check is needed because CartGift passes as a Cart, so gift rows would otherwise show
        // currentPrice.
        if (cart is CartGift) {
            view.tv_price.text = "赠品"
        } else {
            view.tv_price.text = ToastUtil.formatPrice(cart.currentPrice)
        }
    }

}
