/*
 * Receives callbacks from the WeChat SDK. The IWXAPI built in onCreate reads the launching intent,
 * and onNewIntent does the same for each later intent; the SDK then calls onReq or onResp on this
 * activity. onResp posts the error code of a pay response to the default EventBus and closes the
 * screen whatever the response type.
 */
package com.solleza.fresh.mall.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solleza.fresh.mall.event.WechatPayEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * WeChat calls this screen back with a payment's result, which it posts as a WechatPayEvent.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, null)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // Responses of any other type are dropped, but the screen still finishes below.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(WechatPayEvent(resp.errCode))
        }
        finish()
    }
}
