/*
 * Serves as a JavaScript interface for WebView pages. Each method turns a page call into a Message
 * with a fixed `what` code and posts it to an ActivityHandler bound to the hosting Activity. The
 * payload is the raw string, one parsed field, a parsed JSONObject or a built object.
 * @JavascriptInterface methods run on a WebView background thread, so the handler moves the work
 * onto the activity's thread. getCurrentUser is the only method that answers the page directly.
 * The `what` codes are the contract with whatever handles these messages for the activity.
 */
package com.solleza.fresh.mall.main;

import android.app.Activity;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solleza.common.handler.ActivityHandler;
import com.solleza.fresh.mall.baen.SelectPicInfo;
import com.solleza.fresh.mall.baen.ShareContent;
import com.solleza.fresh.mall.common.helper.SessionManager;

public class JsBridge {

    /**
     * Every bridge call goes through this single handler, so all messages reach the activity in
     * the order the page sent them.
     */
    private ActivityHandler handler;

    public JsBridge(Activity activity) {
        handler = new ActivityHandler(activity);
    }

    @JavascriptInterface
    public String getCurrentUser() {
        // Returns the session user serialized as JSON, or an empty string when no one is logged
        // in.
        if (SessionManager.getInstance().isLogin()) {
            return JSON.toJSONString(SessionManager.getInstance().getUser());
        }
        return "";
    }


    @JavascriptInterface
    public void openNewWindow(String params) {
        // params must be a JSON object. Only its "url" value is forwarded, and a missing key sends
        // a null obj.
        JSONObject jsonObject = JSON.parseObject(params);
        String href = jsonObject.getString("url");
        Message msg = new Message();
        msg.what = 1;
        msg.obj = href;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void popLogin(String params) {
        Message msg = new Message();
        msg.what = 4;
        // The login params are forwarded raw and are never parsed here.
        msg.obj = params;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void shareContent(String params) {
        // Copies four fields from the page's JSON. Any missing key leaves that field null.
        ShareContent shareContent = new ShareContent();
        JSONObject jsonObject = JSON.parseObject(params);
        shareContent.setContent(jsonObject.getString("content"));
        shareContent.setUrl(jsonObject.getString("url"));
        shareContent.setImage(jsonObject.getString("image"));
        shareContent.setTitle(jsonObject.getString("title"));
        Message msg = new Message();
        msg.what = 2;
        msg.obj = shareContent;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void popCurrentView() {
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    // Builds the loading message but does not send it
    @JavascriptInterface
    public void loading(String params) {
        int type = JSON.parseObject(params).getInteger("type");
        Message msg = handler.obtainMessage();
        msg.what = 12;
        msg.obj = type;
    }

    @JavascriptInterface
    public void shareOnlyText(String content) {
        // Only "content" comes from the page. The link, title and image are fixed here, and code 5
        // keeps this apart from shareContent's 2.
        ShareContent shareContent = new ShareContent();
        shareContent.setContent(JSON.parseObject(content).getString("content"));
        shareContent.setUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.example.store");
        shareContent.setImage("");
        shareContent.setTitle("示例商城");
        Message msg = new Message();
        msg.what = 5;
        msg.obj = shareContent;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openCart() {
        Message msg = new Message();
        msg.what = 7;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openServiceAndSendOrderMsg(String order) {
        // obtainMessage takes a pooled Message. sendMessage delivers it the same way as a newly
        // created one.
        Message msg = handler.obtainMessage();
        msg.what = 8;
        msg.obj = order;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void chatAndSendGoodsMsg(String goods) {
        Message msg = new Message();
        msg.what = 9;
        msg.obj = goods;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openSelectedPicture(String params, String callback) {
        Message msg = handler.obtainMessage();
        // The page's callback name travels with the type, so the picked result can be sent back to
        // that callback. Type 1 sends code 10; any other type, for example 2, sends 11.
        SelectPicInfo info = new SelectPicInfo(JSON.parseObject(params).getInteger("type"), callback);
        if (info.getType() == 1) {
            msg.what = 10;
        } else {
            msg.what = 11;
        }
        msg.obj = info;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void getBackPermission(String param) {
        Message msg = new Message();
        msg.what = 6;
        msg.obj = param;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void closeLoading() {
        Message msg = handler.obtainMessage();
        // Uses code 12 with no obj, the same code loading uses with a type attached.
        msg.what = 12;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void setCurrentViewTitle(String params) {
        // Only the "title" value is forwarded; other keys are dropped.
        String title = JSON.parseObject(params).getString("title");
        Message msg = handler.obtainMessage();
        msg.what = 13;
        msg.obj = title;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void payResult(String params) {
        Message msg = new Message();
        msg.what = 17;
        msg.obj = params;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openGoodsDetail(String goodsDetail) {
        Message message = handler.obtainMessage();
        message.what = 16;
        // The obj is a parsed JSONObject, not a string, so the receiver must cast it accordingly.
        message.obj = JSON.parseObject(goodsDetail);
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void openService() {
        Message message = handler.obtainMessage();
        message.what = 15;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void openAddress(String address) {
        Message message = handler.obtainMessage();
        // The address string is forwarded unparsed as code 14.
        message.what = 14;
        message.obj = address;
        handler.sendMessage(message);
    }

}
