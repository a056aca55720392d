/*
 * Hosts a web page described by a RouteRule from the launching intent and acts as the native side
 * of a bridge. The page's requests arrive in handleMessage as numbered messages and are answered
 * by loading "javascript:" URLs that call a function name the page supplied. Several requests take
 * two steps: the callback name is stored in a field, another screen or SDK is opened, and the
 * stored name is used when onActivityResult, onResult or an EventBus event brings the answer back.
 * Local pages get a 30 second load timeout, ended by the page-loaded message or by onDestroy.
 * Callback names pass isJsFunctionName before they are spliced into script.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.orhanobut.dialogplus.ViewHolder;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.handler.MessageHandlerView;
import com.solleza.common.utils.StatusBarHelper;
import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.DialogBuilder;
import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.baen.Address;
import com.solleza.fresh.mall.baen.RouteRule;
import com.solleza.fresh.mall.baen.SelectPicInfo;
import com.solleza.fresh.mall.baen.ShareContent;
import com.solleza.fresh.mall.common.helper.NavigationHelper;
import com.solleza.fresh.mall.common.helper.SessionManager;
import com.solleza.fresh.mall.event.NetworkError;
import com.solleza.fresh.mall.event.WechatPayEvent;
import com.solleza.fresh.mall.goods.ui.activity.GoodsDetailActivity;
import com.solleza.fresh.mall.main.presenter.PictureUploadPresenter;
import com.solleza.fresh.mall.widget.BasiWebView;
import com.solleza.common.widget.LoadingDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener, PlatformActionListener, MessageHandlerView, PictureUploadPresenter.PictureUploadView, BasiWebView.IBasiWebView {

    /**
     * 0 after shareLink and 1 after shareText; the share click handlers read it to choose a
     * web-page share or a text-only share.
     */
    private int shareType;
    private BasiWebView webView;
    private ViewHolder shareDialogView;
    private com.orhanobut.dialogplus.DialogPlus shareDialog;
    /**
     * Set only by isShareContentValid when the content passes; the share click handlers read it,
     * so they depend on a prior valid showShareDialog.
     */
    private ShareContent shareContent;

    protected LoadingDialog loadingDialog;
    private RouteRule routeRule;
    private PictureUploadPresenter presenter;

    /**
     * 支付回调
     */
    private String payCallback;

    private String payParam;

    /**
     * Stays false until message 6 supplies backCallback; from then on onKeyDown offers the back
     * key to the page.
     */
    private boolean backInterceptEnabled = false;

    /**
     * Stored by selectAddress and used when request 2021 returns in onActivityResult.
     */
    private String addressCallback;
    private String addressParam;

    /**
     * Set only when the user wasn't logged in and LoginActivity was opened under request 1000.
     */
    private String loginCallback;

    private SelectPicInfo selectPicInfo;
    // The 30 second timeout of a local page; ended in onDestroy.
    private Subscription timeout;
    private String backCallback;
    /**
     * Set by message 12; the timeout closes the page only while this is still false.
     */
    private boolean pageLoaded = false;

    private String pendingParam = "";

    @Override
    public void handleMessage(Message msg) {

        // Each message number selects one page request, and msg.obj's type depends on the case
        // (String, ShareContent, JSONObject, SelectPicInfo or HashMap); a mismatch throws
        // ClassCastException at the cast.
        switch (msg.what) {
            case 1:
                String h5field = (String) msg.obj;
                NavigationHelper.routeUrl(this, h5field);
                break;
            case 2:
                ShareContent linkShare = (ShareContent) msg.obj;
                shareLink(linkShare, true);
                break;
            case 3:
                finish();
                break;

            case 4:
                callJsAfterLogin(msg);
                break;
            case 5:
                ShareContent textShare = (ShareContent) msg.obj;
                shareText(textShare, true);
                break;
            case 14:
                String data = (String) msg.obj;
                selectAddress(data);
                break;
            case 6:
                // After this, a back key press calls this function instead of closing; an empty or
                // invalid name falls back to the default back handling.
                backCallback = (String) msg.obj;
                backInterceptEnabled = true;
                break;
            case 16:
                Intent intent = new Intent(this, GoodsDetailActivity.class);
                JSONObject jsonObject = (JSONObject) msg.obj;
                jsonObject.getInteger("type").intValue();
                String productCode = jsonObject.getString("code");
                // The code field must be a decimal integer string; Integer.parseInt throws
                // NumberFormatException otherwise.
                intent.putExtra("goodsId", Integer.parseInt(productCode));
                startActivity(intent);
                break;
            case 7:
                Intent intent2 = new Intent(this, MainActivity.class);
                intent2.putExtra("page", 3);
                startActivity(intent2);
                finish();
                break;
            case 8:
                String orderObj = (String) msg.obj;
                JSONObject json = JSON.parseObject(orderObj);
                // JSON fields missing from the object are passed on to the helper as null.
                NavigationHelper.openCustomerServiceWithProduct(this, 0,
                        getString(R.string.order), json.getString("userId"), //用户ID
                        json.getString("orderNo"),  //订单号
                        json.getString("picture"),
                        json.getString("url"));

                break;
            case 9:
                String serverObj = (String) msg.obj;
                JSONObject jsons = JSON.parseObject(serverObj);
                NavigationHelper.openCustomerServiceWithProduct(this, 1,
                        jsons.getString("title"), jsons.getString("userId"),
                        jsons.getString("goodsId"),
                        jsons.getString("picture"),
                        jsons.getString("url"));
                break;
            case 10:
                // A non-null selectPicInfo marks a pick still in progress. It is cleared on failure
                // here, and by onResult once the picture is uploaded.
                if (selectPicInfo != null) {
                    ToastUtil.showToast(this, "图片正在上传中请稍后... ...");
                } else {
                    selectPicInfo = (SelectPicInfo) msg.obj;
                    NavigationHelper.pickImages(1, new ModelCallback<ArrayList<String>>() {
                        @Override
                        public void onSuccess(ArrayList<String> result) {
                            presenter.uploadPictures(result);
                        }

                        @Override
                        public void onFailure(String error) {
                            showUploadFailed(error);
                            selectPicInfo = null;
                        }
                    });
                }
                break;
            case 11:
                // Same in-progress gate as case 10; only the first argument to pickImages differs.
                if (selectPicInfo != null) {
                    ToastUtil.showToast(this, "图片正在上传中请稍后... ...");
                } else {
                    selectPicInfo = (SelectPicInfo) msg.obj;
                    NavigationHelper.pickImages(2, new ModelCallback<ArrayList<String>>() {
                        @Override
                        public void onSuccess(ArrayList<String> result) {
                            // The presenter reports the uploaded address through onResult, which
                            // clears selectPicInfo.
                            presenter.uploadPictures(result);
                        }

                        @Override
                        public void onFailure(String error) {
                            showUploadFailed(error);
                            selectPicInfo = null;
                        }
                    });
                }
                break;

            case 12:
                // The page signals it has loaded: recording it keeps the timeout from closing the
                // page, and the loading dialog and mask are removed.
                pageLoaded = true;
                loadingDialog.dismiss();
                findViewById(R.id.v_mask).setVisibility(View.GONE);
                break;

            case 13:
                String title = (String) msg.obj;
                showTitle(title);
                break;

            case 15:
                NavigationHelper.openCustomerService(this);
                break;

            case 17:
                String jsonResult = (String) msg.obj;
                Intent data2 = new Intent();
                data2.putExtra("resultCode",jsonResult);
                // The page's string goes back to the activity that started this one for a result,
                // under the extra resultCode, and this screen closes.
                setResult(RESULT_OK, data2);
                finish();
                break;

            case 2001:
                HashMap<String, String> params = (HashMap<String, String>) msg.obj;
                String callback = params.get("callback");
                String result = params.get("result");
                String param = params.get("param");
                if (isJsFunctionName(callback)) {
                    // Generic reply callback(result, param), both passed through jsArgument; e.g.
                    // result "1" and param null give cb(1,null). An invalid name drops the call.
                    webView.loadUrl("javascript:" + callback + "(" + jsArgument(result) + "," + jsArgument(param) + ")");
                }
                break;
        }
    }

    private static boolean isJsFunctionName(String name) {
        // Accepts an identifier or a dotted path of identifiers such as "app.onPay"; anything with
        // parentheses, spaces, quotes or semicolons, such as "f();g", fails, so the name can't
        // carry extra script. Null also fails.
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    /**
     * Text that parses as JSON is re-serialized, so "123" stays the number 123 and an object stays
     * an object; text that fails to parse becomes a quoted JSON string, and null becomes the
     * literal null.
     */
    private static String jsArgument(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return JSON.toJSONString(JSON.parse(value));
        } catch (JSONException e) {
            return JSON.toJSONString(value);
        }
    }

    private void selectAddress(String data) {
        // The data must hold mode and addressId; getInteger returns an Integer, and unboxing a
        // missing key throws NullPointerException.
        JSONObject jsonObject = JSON.parseObject(data);
        int mode = jsonObject.getInteger("mode");
        int actionId = jsonObject.getInteger("addressId");
        addressCallback = jsonObject.getString("callback");
        addressParam = jsonObject.getString("param");
        NavigationHelper.openAddressPage(this, mode, actionId);
    }

    private void showTitle(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);
    }


    private void shareLink(ShareContent shareContent, boolean canFriends) {
        shareType = 0;
        showShareDialog(shareContent, canFriends);
    }

    private void shareText(ShareContent shareContent, boolean canFriends) {
        shareType = 1;
        showShareDialog(shareContent, canFriends);
    }

    private void showShareDialog(ShareContent shareContent, boolean canFriends) {
        if (isShareContentValid(shareContent)) {
            // The dialog and its view holder are built once and reused; the listeners are rebound
            // on each show and the moments icon follows canFriends.
            if (shareDialog == null) {
                shareDialogView = new ViewHolder(R.layout.dialog_share);
                shareDialog = com.orhanobut.dialogplus.DialogPlus.newDialog(this).setContentHolder(shareDialogView)
                        .setGravity(Gravity.CENTER)
                        .setMargin(0, 0, 0, 0)
                        .setCancelable(true)
                        .setContentBackgroundResource(R.drawable.white_corner_bg)
                        .create();
            }
            shareDialogView.getInflatedView().findViewById(R.id.iv_share_friend).setOnClickListener(this);
            shareDialogView.getInflatedView().findViewById(R.id.iv_share_moment).setOnClickListener(this);
            shareDialogView.getInflatedView().findViewById(R.id.iv_share_moment).setVisibility(canFriends ? View.VISIBLE : View.GONE);
            shareDialog.show();
        } else {
            // Invalid content only gets an error dialog whose OK button closes it; no share is
            // attempted.
            new DialogBuilder(this).create()
                    .setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.share_param_error))
                    .setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    })
                    .setPositiveButtonColor(R.color.colorPrimary)
                    .setNegativeButtonColor(R.color.colorPrimary)
                    .setCancelable(true).show();
        }
    }


    private boolean isShareContentValid(ShareContent shareContent) {
        // Type 0 needs content and type 1 needs title and url; any other type passes unchecked.
        // Only passing content replaces the stored shareContent.
        if(shareContent.getType()==0){
            if(ToastUtil.isEmpty(shareContent.getContent()) ){
                return false;
            }
        }else if (shareContent.getType()==1){
            if( ToastUtil.isEmpty(shareContent.getTitle()) || ToastUtil.isEmpty(shareContent.getUrl())){
                return false;
            }
        }
        this.shareContent = shareContent;
        return true;
    }


    /**
     * Stores the function and argument used by wechatPayCallback; a later call replaces both.
     */
    public void setPayCallback(String payParam, String payCallback) {
        this.payParam = payParam;
        this.payCallback = payCallback;
    }


    private void callJsAfterLogin(Message message) {
        // Logged in: call the function now. Otherwise it is remembered and login opens, and
        // onActivityResult for request 1000 makes the call.
        if (SessionManager.getInstance().isLoggedIn()) {
            if (isJsFunctionName((String) message.obj)) {
                webView.loadUrl("javascript:" + message.obj + "()");
            }
        } else {
            loginCallback = (String) message.obj;
            startActivityForResult(new Intent(this, LoginActivity.class), 1000);
        }
    }

    private void callJs(String functionName, String param, int code) {
        // The code only appears in the log; the script call passes param alone, with empty
        // parentheses when param is null.
        Log.e("call js ==", "javascript:" + functionName + "(" + code + "," + (param == null ? "" : param) + ")");
        if (!isJsFunctionName(functionName)) {
            return;
        }
        webView.loadUrl("javascript:" + functionName + "(" + (param == null ? "" : param) + ")");
    }

    private void showUploadFailed(String errorMsg) {
        // With a page callback, the page gets code "-1", an empty list as cartData and the error
        // text; otherwise the failure is only toasted.
        if (selectPicInfo != null && !ToastUtil.isEmpty(selectPicInfo.getCallback())) {
            HashMap<String, String> result = new HashMap<>();
            result.put("code", "-1");
            result.put("cartData", "[]");
            result.put("msg", errorMsg);
            callJs(selectPicInfo.getCallback(), JSON.toJSONString(result), -1);
        } else {
            ToastUtil.showToast(this, getResources().getString(R.string.upload_failed));
        }
    }


    /**
     * The uploaded picture's address goes to the page's callback, with code "0".
     */
    @Override
    public void onResult(String url) {
        if (selectPicInfo != null) {
            HashMap<String, String> result = new HashMap<>();
            result.put("code", "0");
            // cartData holds the JSON text of a one-element array, so the page receives it as a
            // string inside the result object, not as an array.
            result.put("cartData", JSON.toJSONString(new String[]{url}));
            result.put("msg", "");
            callJs(selectPicInfo.getCallback(), JSON.toJSONString(result), 0);
            // Clearing ends the in-progress state set by messages 10 and 11, so the next pick can
            // start.
            selectPicInfo = null;
        }
    }

    @Override
    public void onPageStarted(String s) {

    }

    @Override
    public void onReceivedTitle(String title) {

    }

    @Override
    public void onPageFinished() {
    }


    @Override
    public void openFileChooser(Intent intent) {
        // Request code 9 routes the chosen file back to the web view's pending file callback in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "File Chooser"), 9);
    }

    @Override
    public void finish() {
        super.finish();
        // Every close, whether from a message, the back button or the timeout, plays the same exit
        // animation.
        overridePendingTransition(R.anim.acitivity_hold, R.anim.acitivity_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 9:
                // A cancelled pick, a missing intent or no data all give null.
                Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
                if (result == null) {
                    // Both file callbacks receive null and are cleared, so the page's chooser
                    // isn't left waiting for an answer.
                    if (webView.getUploadMessageFor4() != null) {
                        webView.getUploadMessageFor4().onReceiveValue(null);
                        webView.setUploadMessageFor4(null);
                    }
                    if (webView.getUploadMessageFor5() != null) {
                        webView.getUploadMessageFor5().onReceiveValue(null);
                        webView.setUploadMessageFor5(null);
                    }
                } else {
                    String realPathFromURI = ToastUtil.getRealPathFromUri(this, result);
                    if (TextUtils.isEmpty(realPathFromURI)) {
                        if (webView.getUploadMessageFor4() != null) {
                            webView.getUploadMessageFor4().onReceiveValue(null);
                            webView.setUploadMessageFor4(null);
                        }
                        if (webView.getUploadMessageFor5() != null) {
                            webView.getUploadMessageFor5().onReceiveValue(null);
                            webView.setUploadMessageFor5(null);
                        }
                    } else {
                        Uri realUri = Uri.fromFile(new File(realPathFromURI));
                        // API 21 and up use the array callback, older versions the single-Uri one;
                        // this branch expects the matching callback to have been set by the web
                        // view.
                        if (Build.VERSION.SDK_INT >= 21) {
                            webView.getUploadMessageFor5().onReceiveValue(new Uri[]{realUri});
                            webView.setUploadMessageFor5(null);
                        } else {
                            webView.getUploadMessageFor4().onReceiveValue(realUri);
                            webView.setUploadMessageFor4(null);
                        }
                    }
                }
                break;
            case 1000:
                // Runs whatever LoginActivity's result code is, so the stored function is called
                // even if login was cancelled.
                if (isJsFunctionName(loginCallback)) {
                    webView.loadUrl("javascript:" + loginCallback + "()");
                }
                break;
            case 2021:
                if (!ToastUtil.isEmpty(addressCallback) && isJsFunctionName(addressCallback) && intent != null) {
                    Address address = (Address) intent.getSerializableExtra("result_selected_address");
                    // The address is sent as JSON and addressParam as a JSON string; a null param
                    // becomes the string "null" through String.valueOf.
                    webView.loadUrl("javascript:" + addressCallback + "(" + JSON.toJSONString(address) + "," + JSON.toJSONString(String.valueOf(addressParam)) + ")");
                }
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_share_friend:
                shareToWechat();
                break;
            case R.id.iv_share_moment:
                shareToWechatMoments();
                break;
            case R.id.iv_back:
                hideKeyboard();
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        View toolbar = findViewById(R.id.toolbar);

        routeRule = (RouteRule) getIntent().getSerializableExtra("ROUTE_RULE");
        // Without a rule only an error toast appears: the presenter, EventBus registration, dialog
        // and web view setup are all skipped.
        if (routeRule == null) {
            ToastUtil.showToast(this, getResources().getString(R.string.error));
            return;
        }
        presenter = new PictureUploadPresenter(this);
        // Lets wechatPayCallback receive pay results; onDestroy unregisters.
        EventBus.getDefault().register(this);
        loadingDialog = new LoadingDialog(this, true);
        loadingDialog.show();
        // Remote pages lose the mask at once; local pages keep it until message 12 and start the
        // timeout.
        if (!routeRule.isLocal()) {
            findViewById(R.id.v_mask).setVisibility(View.GONE);
        } else {
            startTimeout();
        }
        StatusBarHelper immersive = new StatusBarHelper(this);
        immersive.setStatusBarTintEnabled(true);
        immersive.setStatusBarTintResource(android.R.color.transparent);
        assert toolbar != null;
        findViewById(R.id.iv_back).setOnClickListener(this);
        initWebView();
    }

    /**
     * 本地页面30秒内未加载完成则关闭页面并发送网络错误事件
     */
    private void startTimeout() {
        Subscriber timer = new Subscriber() {
            public void onTick(Long aLong) {

            }

            @Override
            public void onCompleted() {
                // If the page signalled loading within the window, completion does nothing;
                // otherwise the page closes and a NetworkError event is posted.
                if (!pageLoaded) {
                    loadingDialog.dismiss();
                    finish();
                    EventBus.getDefault().post(new NetworkError());
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                onTick((Long) o);
            }
        };
        // Thirty one-second ticks make onCompleted fire about 30 seconds after start; observing on
        // the main thread lets it touch the dialog and finish. The ticks themselves do nothing.
        timeout = Observable.interval(1L, TimeUnit.SECONDS)
                .take(30)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(timer);
    }


    /**
     * 初始化WebView的参数
     */
    private void initWebView() {
        webView = (BasiWebView) findViewById(R.id.webView);
        // The toolbar shows only when the rule asks for a header.
        findViewById(R.id.toolbar).setVisibility(routeRule.isShowHeader() ? View.VISIBLE : View.GONE);
        webView.loadUrl(routeRule.getUrl());
        Log.e("webView-url=", routeRule.getUrl());
        webView.setListener(this);
    }


    @Override
    public void onCancel(Platform platform, int i) {
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean used = false;
        // With interception on and a valid backCallback, the key is consumed and the page decides
        // what back means; in every other case the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && backInterceptEnabled) {
            if (ToastUtil.isEmpty(backCallback) || !isJsFunctionName(backCallback)) {
                used = super.onKeyDown(keyCode, event);
            } else {
                webView.loadUrl("javascript:" + backCallback + "()");
                used = true;
            }
        } else {
            used = super.onKeyDown(keyCode, event);
        }
        return used;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (timeout != null) {
            // Ending the timer keeps onCompleted from calling finish on a destroyed activity.
            timeout.unsubscribe();
        }
    }

    private void shareToWechat() {
        Wechat.ShareParams wechatShareParams = new Wechat.ShareParams();
        // The friend share uses a fixed title resource and the content text; shareType 1 sends
        // text only, any other value a web page with url and image.
        wechatShareParams.setText(shareContent.getContent());
        wechatShareParams.setTitle(getResources().getString(R.string.share));
        Platform wechatSharePlatform = ShareSDK.getPlatform(Wechat.NAME);
        if (shareType == 1) {
            wechatShareParams.setShareType(Platform.SHARE_TEXT);
        } else {
            wechatShareParams.setUrl(shareContent.getUrl());
            wechatShareParams.setImageUrl(shareContent.getImage());
            wechatShareParams.setShareType(Platform.SHARE_WEBPAGE);
        }
        wechatSharePlatform.SSOSetting(false);
        wechatSharePlatform.share(wechatShareParams);
        shareDialog.dismiss();
    }

    private void shareToWechatMoments() {
        Wechat.ShareParams wechatShareParams = new Wechat.ShareParams();
        // Unlike the friend share, moments uses the content's own title and sets the url for both
        // share types.
        wechatShareParams.setTitle(shareContent.getTitle());
        wechatShareParams.setUrl(shareContent.getUrl());
        wechatShareParams.setText(shareContent.getContent());
        Platform wechatMomentsSharePlatform = ShareSDK.getPlatform(WechatMoments.NAME);
        if (shareType == 1) {
            wechatShareParams.setShareType(Platform.SHARE_TEXT);
        } else {
            wechatShareParams.setImageUrl(shareContent.getImage());
            wechatShareParams.setShareType(Platform.SHARE_WEBPAGE);
        }
        wechatMomentsSharePlatform.SSOSetting(false);
        wechatMomentsSharePlatform.share(wechatShareParams);
        shareDialog.dismiss();
    }

    /**
     * 微信支付结果回调
     */
    @Subscribe
    public void wechatPayCallback(WechatPayEvent wechatPayEvent) {
        // A send failure shows a toast, but the page's pay callback still runs with the same
        // response code.
        if (wechatPayEvent.getResponseCode() == BaseResp.ErrCode.ERR_SENT_FAILED) {
            ToastUtil.showToast(this, getResources().getString(R.string.no_wechat));
        }
        String callback = this.payCallback;
        String param = this.payParam;
        if (isJsFunctionName(callback)) {
            // The response code goes in as a number, followed by payParam through jsArgument.
            webView.loadUrl("javascript:" + callback + "(" + wechatPayEvent.getResponseCode() + "," + jsArgument(param) + ")");
        }
    }


    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        View v = getWindow().peekDecorView();
        // peekDecorView returns null before the window's decor exists, and then there is no
        // keyboard to hide.
        if (null != v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


}
