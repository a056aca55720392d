/*
 * Mutable key holder that a caller fills in before passing it to ShareManager.init.
 */
package com.solleza

/**
 * The keys that [ShareManager] hands to ShareSDK.
 */
class ShareKey {
    var mobAppKey: String = ""
    var wechatAppId: String = ""
    var wechatAppSecret: String = ""
}
