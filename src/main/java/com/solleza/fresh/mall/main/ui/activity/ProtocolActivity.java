package com.solleza.fresh.mall.main.ui.activity;

import android.view.View;
import android.webkit.WebView;

import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.ui.BaseActivity;

import java.util.HashMap;

public final class ProtocolActivity extends BaseActivity {
    private HashMap _$_findViewCache;

    public final View _$_findCachedViewById(int id) {
        if(this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(Integer.valueOf(id));
        if(view == null) {
            view = this.findViewById(id);
            this._$_findViewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    protected void initData() {
        WebView webView = (WebView)this._$_findCachedViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/protocol.html");
    }

    protected int getLayoutId() {
        return R.layout.activity_protocol;
    }

    protected String getTitleText() { return "示例商城服务条款"; }
}
