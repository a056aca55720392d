/*
 * Uploads a local image file through AvatarUploader and gives the returned URL string to the held
 * view's onImageUploaded.
 */
package com.solleza.fresh.mall.order.view

import android.content.Context
import com.solleza.common.callback.ModelCallback
import com.solleza.fresh.mall.common.adapter.StringCallback
import com.solleza.fresh.mall.common.adapter.ValueHolder
import com.solleza.fresh.mall.main.AvatarUploader

class ImageUrlPresenter(view : ImageUrlView) : ValueHolder<ImageUrlPresenter.ImageUrlView>(view) {

    fun uploadImage(path : String){
        // The held view is cast to Context. Any ImageUrlView passed in must therefore also be a
        // Context, or this call throws ClassCastException.
        AvatarUploader().uploadAvatar(value as Context, path, object : ModelCallback<String> {
            override fun onSuccess(s: String) {
                value.onImageUploaded(s)
            }

            override fun onFailure(s: String) {

            }
        })
    }

    interface ImageUrlView : StringCallback {
        fun onImageUploaded(imageUrl : String)
    }

}
