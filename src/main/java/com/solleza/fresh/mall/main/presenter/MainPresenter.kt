/*
 * Drives the main screen. It loads ads through VolleyClient, restores a saved login, loads app
 * info, refreshes user data, fetches city servers and logs out through MallApi, and reports
 * results to MainView. autoLogin reads the "solleza" preferences to choose between a token login
 * and a WeChat authorization through ShareSDK. For the WeChat path this presenter is registered as
 * the PlatformActionListener, so the outcome arrives in onComplete, onError or onCancel. Several
 * methods cast the view to Context, so the view must be one.
 */
package com.solleza.fresh.mall.main.presenter

import android.content.Context
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.alibaba.fastjson.JSON
import com.solleza.common.callback.ActionCallback
import com.solleza.common.utils.PreferenceHelper
import com.solleza.fresh.mall.baen.AdDetail
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.main.MallApi
import com.solleza.fresh.mall.network.volley.ResponseListenerAdapter
import com.solleza.fresh.mall.network.volley.VolleyClient
import com.solleza.fresh.mall.network.volley.VolleyResponse
import java.util.HashMap

class MainPresenter (iView: MainView) : ValueHolder<MainPresenter.MainView>(iView) , PlatformActionListener {
    companion object {
        private val updateCachePath = "/bj/updateCache";

    }



    fun loadAds() {
        // Sends no request parameters, and the response data is parsed as a JSON array of
        // AdDetail.
        VolleyClient.getInstance().get(ApiConstants.ApiUrls.AD_URL,null, object:ResponseListenerAdapter(){
            override fun onSuccess(response: VolleyResponse) {
                super.onSuccess(response)
                //处理数据
                val ads = JSON.parseArray(response.data,AdDetail::class.java);
                value.onAdsLoaded(ads);
            }

            // On failure only the adapter's default handling runs, so the view is not told.
            override fun onFailure(errorNo: Int, msg: String) {
                super.onFailure(errorNo, msg)

            }
        });
    }

    /**
     * Returns true only when a token login request was actually sent. The WeChat path and every
     * other case return false.
     */
    fun autoLogin(context: Context):Boolean{


        // isAuto defaults to true, so auto-login is attempted when the flag was never stored.
        if(PreferenceHelper.get(context,"solleza","isAuto",true)){
            val loginMode = PreferenceHelper.get(context,"solleza","loginMode","");
            // For example, loginMode "account" with a stored token "t1" sends loginByToken and
            // returns true. An empty loginMode does nothing and returns false.
            if("account" == loginMode){

                val token: String? = PreferenceHelper.get(context,"solleza","token",null);

                // The null default means a missing token skips the login and falls through to
                // return false.
                if(token!=null ){
                    MallApi().loginByToken(context, token,object:ActionCallback{
                        override fun onSuccess() {
                            value.onLoginSuccess()

                        }

                        override fun onFailure(message: String) {
                            value.onResult(message)
                        }
                    })

                    return true;
                }

            }else if("auth" == loginMode){
                // Asks ShareSDK for WeChat user info with SSO enabled. The outcome comes back
                // asynchronously to this presenter's listener methods.
                val wechat = ShareSDK.getPlatform(context, Wechat.NAME)
                wechat.setPlatformActionListener(this);

                wechat.SSOSetting(true)
                wechat.showUser(null)
            }
        }
        return false;

    }

    /**
     * Logs the saved user back in; the view hears of it through onLoginSuccess.
     */
    fun loadUserInfo() {
        // The Boolean from autoLogin is discarded here. The view hears of success through
        // onLoginSuccess or of errors through onResult.
        autoLogin(value as Context)
    }

    fun loadAppInfo() {
        MallApi().getAppInfo(object : ActionCallback {
            override fun onSuccess() {
                value.onAppInfoLoaded()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * Keeps the session's user related info (balance, VIP, combos) up to date.
     */
    fun refreshUserData() {
        // On success nothing reaches the view; only failures are reported.
        MallApi().getUserRelatedInfo(object : ActionCallback {
            override fun onSuccess() {
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    fun loadCityServers(context: Context) {
        MallApi().fetchCityServers()
    }

    fun logout(){
        MallApi().logout(value as Context, object:ActionCallback{
            override fun onSuccess() {
                // The view is told it logged out once the server confirms the logout.
                value.onLogoutSuccess()

            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }


    /**
     * Clears the session locally without a server call, then fetches the city server list again.
     */
    fun clearSession(){
        SessionManager.getInstance().clearSession()
        MallApi().fetchCityServers()
    }


    override fun onCancel(platform: Platform, action: Int) {
    }

    override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {

        val openId= platform.db.userId;
        val token = platform.db.token;

    }

    override fun onError(platform: Platform, action: Int, throwable: Throwable) {
    }

    fun release(){

    }



    /**
     * Views must implement StringCallback's methods as well as these.
     */
    interface MainView:StringCallback {
        fun onLoginSuccess()
        //首页广告页数据
        fun onAdsLoaded(ads:List<AdDetail>)

        fun onLogoutSuccess()

        fun onUserInfoLoaded()

        fun onAppInfoLoaded()

    }

}
