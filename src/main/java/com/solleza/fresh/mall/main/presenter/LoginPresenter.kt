/*
 * Forwards the login screen's actions to MallApi and maps each result onto the held LoginView:
 * sending a code, phone login, third-party registration and a binding check. Each call creates a
 * fresh MallApi and an anonymous callback. Every failure reaches the view as onResult with a
 * String message. Successes arrive through onCodeSent, onSuccess or onResult with a Boolean. login
 * and register cast the view to Context, so the view must itself be a Context such as an Activity.
 */
package com.solleza.fresh.mall.main.presenter

import android.content.Context
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.main.MallApi

class LoginPresenter(iView: LoginView) : ValueHolder<LoginPresenter.LoginView>(iView) {

    //发送验证码
    fun sendCode(phone:String){
        MallApi().sendVerifyCode(phone,object:ActionCallback{
            override fun onSuccess() {
                value.onCodeSent()
            }

            override fun onFailure(message: String) {
                // The String overload of onResult carries error messages, as opposed to the
                // Boolean overload declared in LoginView.
                value.onResult(message);
            }
        })
    }

    //手机验证登录
    fun  login(phone: String, code:String){
        MallApi().loginByPhone(value as Context, phone, code, object:ActionCallback{
            override fun onSuccess() {
                value.onSuccess()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    //注册
    fun register(uid:String, token:String, nickname:String, avatar:String, phone:String, vfCode:String){
        MallApi().loginByThirdParty(value as Context,uid,token,nickname,avatar,phone,vfCode, object:ActionCallback{
            override fun onSuccess() {
                value.onSuccess()
            }

            override fun onFailure(message: String) {
                value.onResult(message);
            }
        })
    }

    //检查绑定
    fun wechatLogin(openId:String, accessToken:String){
        // The Boolean from checkBinding goes to onResult(Boolean), while errors go to
        // onResult(String), so the view tells the two apart by argument type.
        MallApi().checkBinding(openId,accessToken,object:ModelCallback<Boolean>{
            override fun onSuccess(t: Boolean) {
                value.onResult(t)
            }
            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }

    /**
     * Views must implement the StringCallback methods as well as these three.
     */
    interface LoginView:StringCallback {
        fun onSuccess()
        fun onResult(exist:Boolean)
        fun onCodeSent()

    }
}
