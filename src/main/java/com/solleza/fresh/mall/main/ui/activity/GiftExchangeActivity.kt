/*
 * Lets the user type a gift code, redeem it through MallApi.getGiftByCode and, on success, offers
 * a dialog that jumps straight to ConfirmOrderActivity with the gift's goods as a one-item cart.
 * The action text opens ExchangeListActivity, and a separate link opens DeliveryAreaActivity. A
 * successful lookup clears the input before the dialog appears. A second tap on the commit image
 * then finds an empty field and only shows the input toast.
 */
package com.solleza.fresh.mall.main.ui.activity

import android.content.Intent
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.R
import com.solleza.fresh.mall.R as ViewIds
import com.solleza.fresh.mall.address.ui.activity.DeliveryAreaActivity
import com.solleza.fresh.mall.baen.Cart
import com.solleza.fresh.mall.baen.Gift
import com.solleza.fresh.mall.common.ui.BaseActivity
import com.solleza.fresh.mall.goods.ui.activity.ConfirmOrderActivity
import com.solleza.fresh.mall.main.MallApi
import java.util.ArrayList

class GiftExchangeActivity : BaseActivity() {
    override fun initData() {
        // The commit image submits the typed code through exchangeGift.
        findViewById<ImageView>(ViewIds.id.iv_commit).setOnClickListener { exchangeGift() }
        findViewById<TextView>(ViewIds.id.tv_to_see_area).setOnClickListener {
            startActivity(Intent(this, DeliveryAreaActivity::class.java))
        }
        // actionTextView is relabelled and made visible here, turning it into the link to the
        // exchange history.
        actionTextView.text = "兑换记录"
        actionTextView.visibility = View.VISIBLE
        actionTextView.setOnClickListener {
            startActivity(Intent(this, ExchangeListActivity::class.java))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_gift_exchange

    override fun getTitleText(): String = "礼券兑换"

    /**
     * Returning true makes the menu inflated from R.menu.gift appear.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.gift, menu)
        return true
    }

    private fun exchangeGift() {
        val code = findViewById<EditText>(ViewIds.id.et_code).text.toString()
        // Only an empty string is rejected. Whitespace-only codes are still sent, and any failure
        // message from the call is shown as a toast by onFailure.
        if (code.isEmpty()) {
            ToastUtil.showToast(this, "请正确输入兑换码!")
        } else {
            MallApi().getGiftByCode(code, object : ModelCallback<Gift> {
                override fun onSuccess(gift: Gift) {
                    findViewById<EditText>(ViewIds.id.et_code).setText("")
                    showSuccessDialog(gift)
                }

                override fun onFailure(message: String) {
                    ToastUtil.showToast(this@GiftExchangeActivity, message)
                }
            })
        }
    }

    private fun showSuccessDialog(gift: Gift) {
        // The content holder is kept in a variable so that, after create(), its inflated view can
        // be searched for the button that leads to the order.
        val layoutConfig = ViewHolder(R.layout.dialog_gift_success)
        val dialog = DialogPlus.newDialog(this).setContentHolder(layoutConfig)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.color.transparent)
                .create()
        val layout = layoutConfig.inflatedView
        // Tapping iv_to_list builds the same one-item cart as the exchange list, opens
        // ConfirmOrderActivity and then dismisses the dialog. setCancelable(true) also lets the
        // user close the dialog without ordering.
        layout.findViewById<View>(R.id.iv_to_list).setOnClickListener {
            val intent = Intent(this, ConfirmOrderActivity::class.java)
            intent.putExtra("KEY_GIFT_NO", gift.code)
            // Unlike the exchange list, there is no goodsId 0 check here.
            val list = ArrayList<Cart>()
            val cart = Cart()
            cart.goodsNum = 1
            cart.goodsId = gift.goods.goodsId
            cart.goodsName = gift.goods.goodsName
            cart.picture = gift.goods.picture
            cart.currentPrice = gift.goods.currentPrice
            cart.attrSpec = gift.goods.attrSpec
            cart.presale = gift.goods.presale
            list.add(cart)
            intent.putExtra("KEY_CART_GOODS", list)
            startActivity(intent)
            dialog.dismiss()
        }
        dialog.show()
    }

}
