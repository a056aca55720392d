/*
 * Wraps the mall server's endpoints. Each method builds an ordered argument map, sends it through
 * the shared VolleyClient singleton with get, post, getSigned or postSigned, and handles the reply
 * in an anonymous ResponseListenerAdapter. On success, response.data is parsed with fastjson into
 * the model types. The result is then either passed to the caller's ModelCallback or
 * ActionCallback, or stored in shared singletons (SessionManager, AppSession, Hawk) for later
 * reads. The login methods fill the session and the "solleza" preferences and then post
 * LoginSuccess, while logout clears them and posts LogoutSuccess. Each override calls super first,
 * and failures pass only msg on to the caller.
 */
package com.solleza.fresh.mall.main

import android.content.Context
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.alibaba.fastjson.JSON
import com.orhanobut.hawk.Hawk
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.PreferenceHelper
import com.solleza.fresh.mall.baen.AppInfo
import com.solleza.fresh.mall.baen.CityServer
import com.solleza.fresh.mall.baen.Coupon
import com.solleza.fresh.mall.baen.Gift
import com.solleza.fresh.mall.baen.GoodsDetail
import com.solleza.fresh.mall.baen.MemberDetail
import com.solleza.fresh.mall.baen.TransactionDetail
import com.solleza.fresh.mall.baen.User
import com.solleza.fresh.mall.baen.UserRelatedInfo
import com.solleza.fresh.mall.common.api.ApiUrls
import com.solleza.fresh.mall.common.helper.AppSession
import com.solleza.fresh.mall.common.helper.CartManager
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.event.LoginSuccess
import com.solleza.fresh.mall.event.LogoutSuccess
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import org.greenrobot.eventbus.EventBus

/**
 * Used to request data from server
 */
class MallApi {

    /**
     * This interface is used to expose which city servers we provide
     */
    fun fetchCityServers() {
        // Nothing is returned to a caller here; the parsed CityServer list is cached in Hawk under
        // "HAWK_KEY_CITY_SERVER" and other code must read it from there. Only onSuccess is
        // overridden, so a failed request reports nothing and leaves any list cached earlier
        // untouched.
        VolleyClient.getInstance().get(
                ApiUrls.cityServersUrl(),
                null,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // Hawk.put replaces whatever was stored under this key, so each successful
                        // fetch overwrites the whole cached list rather than merging with it.
                        Hawk.put("HAWK_KEY_CITY_SERVER", JSON.parseArray(response.data, CityServer::class.java))
                    }
                })
    }

    /**
     * get transaction details
     */
    fun getTransactionDetails(offset: Int, limit: Int, modelCallback: ModelCallback<List<TransactionDetail>>) {
        // LinkedHashMap keeps insertion order, so the client receives offset before limit; the
        // same pattern is used for every argument map in this class.
        val args = LinkedHashMap<String, Any>(2)
        args["offset"] = offset
        args["limit"] = limit

        VolleyClient.getInstance().get(
                ApiUrls.transactionDetailsUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // parseArray maps each element of the JSON array in response.data to a
                        // TransactionDetail, and the list goes to the callback without filtering
                        // or sorting.
                        modelCallback.onSuccess(JSON.parseArray(response.data, TransactionDetail::class.java))
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        // The numeric code from the adapter is dropped and only msg reaches the
                        // caller, which matches every other failure handler here; callers cannot
                        // branch on the server code.
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * create a recharge order
     */
    fun createRechargeOrder(comboId: Int, modelCallback: ModelCallback<String>) {
        val args = LinkedHashMap<String, Any>(1)
        args["comboId"] = comboId

        // Only the combo id is sent; the price or amount comes from whatever the server associates
        // with that id.
        VolleyClient.getInstance().post(
                ApiUrls.rechargeOrderUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // response.data must be a JSON object; only its "rechargeOrderNo" field is
                        // handed back, and fastjson's getString yields null when that key is
                        // absent, so the callback can receive null.
                        modelCallback.onSuccess(JSON.parseObject(response.data).getString("rechargeOrderNo"))
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * collect a goods
     * @param goodsId
     */
    fun collectGoods(goodsId: Int, modelCallback: ActionCallback) {
        val args = LinkedHashMap<String, Any>(1)
        args["goodsId"] = goodsId
        // Uses postSigned rather than post, as do cancelCollectGoods and updateUserInfo; keep the
        // collect and cancel pair on the same client method if either changes.
        VolleyClient.getInstance().postSigned(
                ApiUrls.collectGoodsUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // No response body is read, and the ActionCallback only signals
                        // completion.
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * logout
     */
    fun logout(context: Context, modelCallback: ActionCallback) {
        // Logout sends no arguments; the local state is reset only after the server confirms, so a
        // failed request leaves the session, the preferences and the cart as they were.
        VolleyClient.getInstance().post(
                ApiUrls.logoutUrl(),
                null,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The order matters: the session is cleared, the "isAuto" flag that the
                        // login methods set to true is reset, and the cart is emptied before
                        // LogoutSuccess is posted. By the time the event is sent, those resets
                        // have already happened.
                        SessionManager.getInstance().clearSession()
                        PreferenceHelper.put(context, "solleza", "isAuto", false)
                        CartManager.getInstance().clearCart()
                        EventBus.getDefault().post(LogoutSuccess())
                        // The WeChat account is removed through ShareSDK only after the event is
                        // posted, and the caller's callback runs last, after all local cleanup.
                        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true)
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * login via token
     * @param token
     */
    fun loginByToken(context: Context, token: String, modelCallback: ActionCallback) {
        // The token argument is sent as-is under "token"; the server replies with a full User
        // object.
        val args = LinkedHashMap<String, Any>(1)
        args["token"] = token

        VolleyClient.getInstance().post(
                ApiUrls.tokenLoginUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The same success sequence appears in loginByPhone and loginByThirdParty:
                        // set the session user, write token, isAuto, loginMode and curUser to the
                        // "solleza" preferences, post LoginSuccess, then call back. Keep the three
                        // in step when changing one.
                        val user = JSON.parseObject(response.data, User::class.java)
                        SessionManager.getInstance().user = user
                        // The stored token is user.accessToken from the response, not the token
                        // argument passed in, so later requests use whatever the server issued.
                        PreferenceHelper.put(context, "solleza", "token", user.accessToken)
                        PreferenceHelper.put(context, "solleza", "isAuto", true)
                        // loginMode is written as "account" by all three login methods, including
                        // the third-party one.
                        PreferenceHelper.put(context, "solleza", "loginMode", "account")
                        PreferenceHelper.put(context, "solleza", "curUser", user.userId)
                        // LoginSuccess is posted only after the session user and the preferences
                        // are written, so code reacting to the event can read them.
                        EventBus.getDefault().post(LoginSuccess())
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * login via phone
     * @param phone
     * @param code
     */
    fun loginByPhone(context: Context, phone: String, code: String, modelCallback: ActionCallback) {
        val args = LinkedHashMap<String, Any>(2)
        args["phone"] = phone
        // The verification code parameter is named code in Kotlin but is sent under the key
        // "vfCode".
        args["vfCode"] = code
        VolleyClient.getInstance().post(
                ApiUrls.phoneLoginUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        val user = JSON.parseObject(response.data, User::class.java)
                        // The user parsed from the reply replaces any previous session user
                        // outright; nothing from the old user is kept.
                        SessionManager.getInstance().user = user
                        PreferenceHelper.put(context, "solleza", "token", user.accessToken)
                        PreferenceHelper.put(context, "solleza", "isAuto", true)
                        PreferenceHelper.put(context, "solleza", "loginMode", "account")
                        PreferenceHelper.put(context, "solleza", "curUser", user.userId)
                        EventBus.getDefault().post(LoginSuccess())
                        println("ssssss---" + SessionManager.getInstance().warehouseId)
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * login via third party
     * @param uid OpenID
     * @param token AccessToken
     * @param nickname  nickname
     * @param avatar  avatar
     * @param phone  phone number
     * @param vfCode  VFCode from phone
     */
    fun loginByThirdParty(
            context: Context,
            uid: String,
            token: String,
            nickname: String,
            avatar: String,
            phone: String,
            vfCode: String,
            modelCallback: ActionCallback) {
        // All six values are sent even when some are empty strings; the uid parameter travels
        // under the key "openId" and the phone and vfCode travel alongside the third-party
        // credentials.
        val args = LinkedHashMap<String, Any>(6)
        args["openId"] = uid
        args["token"] = token
        args["nickname"] = nickname
        args["avatar"] = avatar
        args["phone"] = phone
        args["vfCode"] = vfCode
        VolleyClient.getInstance().post(
                ApiUrls.thirdPartyLoginUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        val user = JSON.parseObject(response.data, User::class.java)
                        // Same session and preference writes as loginByToken; only the request
                        // arguments differ.
                        SessionManager.getInstance().user = user
                        PreferenceHelper.put(context, "solleza", "token", user.accessToken)
                        PreferenceHelper.put(context, "solleza", "isAuto", true)
                        PreferenceHelper.put(context, "solleza", "loginMode", "account")
                        PreferenceHelper.put(context, "solleza", "curUser", user.userId)
                        EventBus.getDefault().post(LoginSuccess())
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get coupons
     */
    fun getCoupons(modelCallback: ModelCallback<List<Coupon>>) {
        // No arguments are sent; the full coupon list comes back in a single response.
        VolleyClient.getInstance().get(ApiUrls.couponsUrl(),
                null,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // Each array element becomes a Coupon, and the list is delivered as
                        // parsed.
                        modelCallback.onSuccess(JSON.parseArray(response.data, Coupon::class.java))
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get user related info
     */
    fun getUserRelatedInfo(modelCallback: ActionCallback) {
        // The parsed result is not passed to the callback; it is stored on SessionManager, and
        // callers read userRelatedInfo from there after onSuccess fires.
        VolleyClient.getInstance().get(
                ApiUrls.userRelatedInfoUrl(),
                null,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // Each success replaces the previous userRelatedInfo object completely.
                        SessionManager.getInstance().userRelatedInfo = JSON.parseObject(response.data, UserRelatedInfo::class.java)
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * report the channel id to server
     * @param channelId
     */
    fun checkUpdate(channelId: String) {
        // Besides the channel id, a fixed osType of "android" is always added, so the server
        // receives two entries.
        val args = LinkedHashMap<String, Any>(1)
        args["channelId"] = channelId
        args["osType"] = "android"
        // The empty adapter overrides nothing, so the server's reply and any failure are ignored
        // here.
        VolleyClient.getInstance().post(
                ApiUrls.checkUpdateUrl(),
                args,
                object : ResponseListenerAdapter() {})
    }

    /**
     * exchange coupon with couponNo
     * @param couponNo
     */
    fun exchangeCoupon(couponNo: String, modelCallback: ModelCallback<String>) {
        // The coupon number is sent under "couponNo".
        val args = LinkedHashMap<String, Any>(1)
        args["couponNo"] = couponNo
        VolleyClient.getInstance().post(
                ApiUrls.exchangeCouponUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The callback receives the couponNo that was passed in, not anything from
                        // response.data; a caller gets back exactly the string it supplied once
                        // the server accepts it.
                        modelCallback.onSuccess(couponNo)
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * send verification code to phone
     * @param phone
     */
    fun sendVerifyCode(phone: String, modelCallback: ActionCallback) {
        // The "area" value is fixed here, while register takes the area code as a parameter.
        val args = LinkedHashMap<String, Any>(3)
        args["area"] = "86"
        args["phone"] = phone
        VolleyClient.getInstance().post(
                ApiUrls.verifyCodeUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // Success means only that the server accepted the request; no code or
                        // payload is returned.
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * register with a password, or set a new one for a registered phone
     */
    fun register(phone: String, password: String, areaCode: String, vfCode: String, recommend: String, modelCallback: ActionCallback) {
        // All five fields are always sent, so an empty recommend string still goes as an empty
        // value rather than being left out.
        val args = LinkedHashMap<String, Any>(5)
        args["area"] = areaCode
        args["phone"] = phone
        args["password"] = password
        args["vfCode"] = vfCode
        args["recommend"] = recommend
        VolleyClient.getInstance().post(
                ApiUrls.registerUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // No session state changes on success; a login call is still needed
                        // afterwards.
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * check binding status
     */
    fun checkBinding(openId: String, accessToken: String, modelCallback: ModelCallback<Boolean>) {
        // The map is typed Any? with default capacity, unlike most maps here; the access token
        // travels under the key "token".
        val args = LinkedHashMap<String, Any?>()
        args["openId"] = openId
        args["token"] = accessToken
        VolleyClient.getInstance().get(
                ApiUrls.checkBindingUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // response.data is parsed directly as a Boolean value and handed to the
                        // callback.
                        modelCallback.onSuccess(JSON.parseObject(response.data, Boolean::class.java))
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * update user info
     * just update nickname and avatar
     */
    fun updateUserInfo(nickname: String, avatar: String, modelCallback: ActionCallback) {
        // Only non-empty values are added, so an empty string leaves that field out. For nickname
        // "abc" and avatar "", the map holds just nickname=abc, and with both empty an empty map
        // is posted.
        val args = LinkedHashMap<String, Any>(3)
        if (nickname.isNotEmpty()) {
            args["nickname"] = nickname
        }
        if (avatar.isNotEmpty()) {
            args["avatar"] = avatar
        }

        VolleyClient.getInstance().postSigned(
                ApiUrls.updateUserInfoUrl(),
                args,
                object : ResponseListenerAdapter() {

                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The server's reply replaces the whole session user, so fields the
                        // request did not touch also come from the response.
                        val user = JSON.parseObject(response.data, User::class.java)
                        SessionManager.getInstance().user = user
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * cancel collect good
     * @param goodsId
     */
    fun cancelCollectGoods(goodsId: Int, modelCallback: ActionCallback) {
        // Sent through postSigned with the same "goodsId" key as collectGoods.
        val args = LinkedHashMap<String, Any?>()
        args["goodsId"] = goodsId
        VolleyClient.getInstance().postSigned(
                ApiUrls.cancelCollectGoodsUrl(),
                args,
                object : ResponseListenerAdapter() {

                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The callback only confirms the request; no local collection list is
                        // updated here.
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get member detail
     */
    fun getMemberDetail(modelCallback: ModelCallback<MemberDetail>) {
        // The MemberDetail is parsed and returned to the caller without being stored in any
        // session object.
        VolleyClient.getInstance().get(
                ApiUrls.memberDetailUrl(),
                null,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        modelCallback.onSuccess(JSON.parseObject(response.data, MemberDetail::class.java))
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * app info
     */
    fun getAppInfo(modelCallback: ActionCallback) {
        // A fixed "platform" value of "1" is always sent.
        val args = LinkedHashMap<String, Any>(1)
        args["platform"] = "1"
        VolleyClient.getInstance().get(
                ApiUrls.appInfoUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // AppInfo is stored on AppSession rather than returned, so callers read it
                        // from there after onSuccess; each success overwrites the earlier value.
                        AppSession.getInstance().appInfo = JSON.parseObject(response.data, AppInfo::class.java)
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get gift by code
     * @param code
     */
    fun getGiftByCode(code: String, modelCallback: ModelCallback<Gift>) {
        // The code travels under "codeNo", and a POST is used even though this call fetches a
        // gift.
        val args = LinkedHashMap<String, Any>(1)
        args["codeNo"] = code
        VolleyClient.getInstance().post(
                ApiUrls.giftByCodeUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The parsed Gift goes to the caller and is not cached anywhere.
                        val gift = JSON.parseObject(response.data, Gift::class.java)
                        modelCallback.onSuccess(gift)
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * bind phone
     * @param phone
     * @param vfCode
     */
    fun bindPhone(phone: String, vfCode: String, modelCallback: ActionCallback) {
        // Binding does not change SessionManager.user; callers that need the new phone must reload
        // the user.
        val args = LinkedHashMap<String, Any>(2)
        args["phone"] = phone
        args["vfCode"] = vfCode
        // Sent with plain post, not postSigned.
        VolleyClient.getInstance().post(
                ApiUrls.bindPhoneUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        modelCallback.onSuccess()
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get all gifts
     */
    fun getGifts(modelCallback: ModelCallback<List<Gift>>) {
        // No arguments are sent; every gift arrives in one response.
        VolleyClient.getInstance().get(
                ApiUrls.giftsUrl(),
                null,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // The parsed list is passed on without a null check, unlike
                        // getRecommendedGoods.
                        val gifts = JSON.parseArray(response.data, Gift::class.java)
                        modelCallback.onSuccess(gifts)
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get goods list from server
     */
    fun getGoodsList(modelCallback: ModelCallback<MutableList<GoodsDetail>>) {
        // offset is fixed at 0 and limit at 1000, so one request is made with no paging;
        // getRecommendedGoods uses the same fixed values.
        val args = LinkedHashMap<String, Any>()
        args["offset"] = 0
        args["limit"] = 1000
        VolleyClient.getInstance().getSigned(
                ApiUrls.goodsListUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // parseArray's result goes straight to the callback, with no check for
                        // null data.
                        val goodsDetails = JSON.parseArray(response.data, GoodsDetail::class.java)
                        modelCallback.onSuccess(goodsDetails)
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }

    /**
     * get recommend goods
     */
    fun getRecommendedGoods(modelCallback: ModelCallback<MutableList<GoodsDetail>>) {
        // Same fixed offset 0 and limit 1000, sent with getSigned.
        val args = LinkedHashMap<String, Any>()
        args["offset"] = 0
        args["limit"] = 1000
        VolleyClient.getInstance().getSigned(
                ApiUrls.recommendedGoodsUrl(),
                args,
                object : ResponseListenerAdapter() {
                    override fun onSuccess(response: VolleyResponse) {
                        super.onSuccess(response)
                        // Starts as an empty list so that a reply with null data still reaches the
                        // callback as an empty list rather than null.
                        var detailList = ArrayList<GoodsDetail>()
                        if (response.data != null) {
                            // The cast assumes parseArray returns an ArrayList; the callback is
                            // typed MutableList, and this variable keeps the ArrayList type.
                            detailList = JSON.parseArray(response.data, GoodsDetail::class.java) as ArrayList<GoodsDetail>
                        }
                        modelCallback.onSuccess(detailList)
                    }

                    override fun onFailure(code: Int, msg: String) {
                        super.onFailure(code, msg)
                        modelCallback.onFailure(msg)
                    }
                })
    }
}
