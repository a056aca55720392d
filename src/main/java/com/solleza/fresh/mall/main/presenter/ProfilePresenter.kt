/*
 * Handles the profile screen: it uploads an avatar through AvatarUploader and sends nickname and
 * avatar changes through MallApi. The view learns the uploaded URL through onAvatarUploaded, hears
 * of successful updates through onSuccess, and gets update errors as a message through onResult.
 * The view is cast to Context for the upload, and AvatarUploader casts it further to Activity.
 */
package com.solleza.fresh.mall.main.presenter

import android.content.Context
import com.solleza.common.callback.ActionCallback
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.main.AvatarUploader
import com.solleza.fresh.mall.main.MallApi

class ProfilePresenter(iView: ProfileView) : ValueHolder<ProfilePresenter.ProfileView>(iView) {

    fun uploadAvatar(path:String){
        val uploader = AvatarUploader();
        uploader.uploadAvatar(value as Context, path,object:ModelCallback<String>{
            // The url is the first entry of the upload response's data array.
            override fun onSuccess(url: String) {
                value.onAvatarUploaded(url)
            }

            override fun onFailure(error: String) {

            }
        })
    }

    fun updateProfile(nickname:String, avatar:String) {
        val api = MallApi();
        // Empty values are left out of the request, so callers pass an empty string for the field
        // they do not change.
        api.updateUserInfo(nickname,avatar,object:ActionCallback{
            override fun onSuccess() {
                value.onSuccess()
            }

            override fun onFailure(message: String) {
                value.onResult(message)
            }
        })
    }


    /**
     * Views must implement StringCallback's methods as well as these two.
     */
    interface ProfileView:StringCallback{
        fun onSuccess();
        fun onAvatarUploaded(url:String);
    }

}
