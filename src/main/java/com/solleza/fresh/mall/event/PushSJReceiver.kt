/*
 * Reacts to push broadcasts by opening app screens. onReceive acts only on the notification-opened
 * action and passes its extras to handleExtras. handleExtras always brings up MainActivity first,
 * then reads the extras JSON to start coupon, goods-detail or deep-link screens. Every other
 * action is received and ignored.
 */
package com.solleza.fresh.mall.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.solleza.fresh.mall.common.helper.NavigationHelper
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.goods.ui.activity.CouponActivity
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity
import com.solleza.fresh.mall.main.ui.activity.MainActivity

class PushSJReceiver : BroadcastReceiver() {

    /**
     * Each start adds FLAG_ACTIVITY_NEW_TASK because the receiver's context is not an Activity,
     * and Android needs a new task for starts from such a context.
     */
    private fun handleExtras(context: Context, bundle: Bundle) {
        //打开应用
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        val json = bundle.getString("cn.jpush.android.EXTRA")

        // The extras string is a JSON object; every key is checked in turn, so one push can open
        // several screens. A push without one only opens MainActivity.
        val map = JSON.parseObject(json) ?: return
        for ((key, value) in map) {
            println("Key = $key, Value = $value")
            // Key 1 adds nothing beyond the MainActivity start above.
            if ("1" == key) {

            } else if ("2" == key) {
                // When no session is logged in, the coupon screen is skipped and only MainActivity
                // opens.
                if (SessionManager.getInstance().isLoggedIn) {
                    context.startActivity(Intent(context, CouponActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } else if ("3" == key) {
                // The value becomes a page query, e.g. value home gives page=home for
                // handleDeepLink.
                val parmas = "page=" + value
                NavigationHelper.handleDeepLink(context, parmas)
            } else if ("4" == key) {
                val intent4 = Intent(context, GoodsDetailActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The value must be an integer string: "105" opens goods 105, while a non-numeric
                // value makes parseInt throw NumberFormatException.
                intent4.putExtra("goodsId", Integer.parseInt(value.toString()))
                context.startActivity(intent4)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        when (intent.action) {
            "cn.jpush.android.intent.REGISTRATION" -> {
            }
            "cn.jpush.android.intent.NOTIFICATION_CLICK_ACTION" -> {
            }
            "cn.jpush.android.intent.NOTIFICATION_OPENED" -> {
                //打开自定义的Activity
                handleExtras(context, bundle)
            }
            else -> {
            }
        }
    }
}
