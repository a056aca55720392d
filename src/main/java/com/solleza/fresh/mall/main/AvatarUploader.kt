/*
 * Uploads a local image as a multipart POST and hands the server's reply to a ModelCallback.
 * uploadAvatar builds the request URL from the session user's accessToken, resolves the file path,
 * attaches the file as a single part and runs the request asynchronously through LiteHttpManager.
 * UploadListener receives the outcome. On success it parses the JSON body and passes on either the
 * first returned string or the server's message. On failure it passes on the exception's message.
 */
package com.solleza.fresh.mall.main

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.alibaba.fastjson.JSON
import com.litesuits.http.exception.HttpException
import com.litesuits.http.listener.HttpListener
import com.litesuits.http.request.StringRequest
import com.litesuits.http.request.content.multi.FilePart
import com.litesuits.http.request.content.multi.MultipartBody
import com.litesuits.http.request.param.HttpMethods
import com.litesuits.http.response.Response
import com.solleza.common.callback.ModelCallback
import com.solleza.common.utils.ToastUtil
import com.solleza.fresh.mall.common.api.ApiConstants
import com.solleza.fresh.mall.common.helper.SessionManager
import com.solleza.fresh.mall.network.http.LiteHttpManager
import java.io.File

class AvatarUploader {

    /**
     * The context is cast to Activity, so callers must pass an Activity. A logged-in session is
     * needed because the user's accessToken is read here.
     */
    fun uploadAvatar(context: Context,path:String,modelCallback:ModelCallback<String>){
        val listener =  UploadListener(modelCallback)
        // With accessToken "abc" the URL ends in "?uid=abc&token=1&avatar=1".
        val url = ApiConstants.ApiUrls.AVATAR_UPLOAD_URL +"?uid="+ SessionManager.getInstance().user.accessToken +"&token=1&avatar=1"
        val filePath= ToastUtil.getRealPathFromUri(context as Activity,Uri.parse("file://"+path))
        val file =File (filePath)
        val body = MultipartBody()
        // The part is always named "pic" and labelled image/png, whatever the file's actual
        // format.
        val filePart = FilePart("pic", file, "image/png")
        body.addPart(filePart)

        // setHttpBody returns a more general request type, so the result is cast back to
        // StringRequest.
        val request:StringRequest = StringRequest(url).setMethod(HttpMethods.Post).setHttpListener(listener).setHttpBody(body) as StringRequest
        LiteHttpManager.getInstance(context).liteHttp.executeAsync(request)
    }

    class UploadListener(val callback:ModelCallback<String>):HttpListener<String>(true, false, true){
        override fun onSuccess(t: String?, response: Response<String>?) {
            parseUploadResponse(t,response);
        }

        override fun onFailure(e: HttpException?, response: Response<String>?) {
            response!!.printInfo();
            // A missing exception message is reported as an empty string.
            callback.onFailure(e?.message ?: "")
        }

        /**
         * Expects a JSON object whose "data" field is an array of strings; only the first entry is
         * passed to the callback. Without one, the server's message goes to onFailure.
         */
        fun parseUploadResponse(t: String?, response: Response<String>?){
            response!!.printInfo();

            val obj = JSON.parseObject(t);
            var str = obj.getString("data");

            // {"data":["a.png","b.png"]} gives onSuccess("a.png"), and {"data":[],"message":"too
            // big"} gives onFailure("too big").
            val array = JSON.parseArray(str, String::class.java)
            if (array.isNullOrEmpty()) callback.onFailure(obj.getString("message") ?: "") else callback.onSuccess(array[0]);
        }
    }

}
