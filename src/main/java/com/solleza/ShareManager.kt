/*
 * A single instance, created eagerly and reached through getInstance (a static method for Java
 * callers), pushes a ShareKey into ShareSDK. It starts the SDK with the Mob key, then sets the
 * WeChat AppId and AppSecret under the platform's name.
 */
package com.solleza

import android.content.Context
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat

/**
 * Starts ShareSDK with the app's keys and registers the WeChat platform with its AppId and
 * AppSecret.
 */
class ShareManager private constructor() {

    fun init(context: Context, key: ShareKey) {
        ShareSDK.initSDK(context, key.mobAppKey)
        ShareSDK.setPlatformDevInfo(Wechat.NAME, hashMapOf<String, Any>("AppId" to key.wechatAppId, "AppSecret" to key.wechatAppSecret))
    }

    companion object {
        private val instance = ShareManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
