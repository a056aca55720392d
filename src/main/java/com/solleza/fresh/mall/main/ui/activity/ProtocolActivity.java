/*
 * Displays the service terms from an HTML file bundled in the app's assets, inside a WebView that
 * is found through a small per-activity view cache.
 */
package com.solleza.fresh.mall.main.ui.activity;

import android.view.View;
import android.webkit.WebView;

import com.solleza.fresh.mall.R;
import com.solleza.fresh.mall.common.ui.BaseActivity;

import java.util.HashMap;

public final class ProtocolActivity extends BaseActivity {
    private HashMap viewCache;

    /**
     * The map is created on first use. A null result from findViewById is stored too, but get
     * returns null for it, so the lookup simply runs again next time.
     */
    public final View findCachedViewById(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(id));
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }

    protected void initData() {
        WebView webView = (WebView)this.findCachedViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/protocol.html");
    }

    protected int getLayoutId() {
        return R.layout.activity_protocol;
    }

    protected String getTitleText() { return "示例商城服务条款"; }
}
