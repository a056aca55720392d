/*
 * Bridges MallApi's logout to the view kept by ValueHolder as value: success calls onLoggedOut and
 * failure passes the message to onResult. LogoutView adds onLoggedOut to StringCallback's
 * onResult.
 */
package com.solleza.fresh.mall.main.presenter;

import android.content.Context;

import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;
import com.solleza.fresh.mall.main.MallApi;

public class LogoutPresenter extends ValueHolder<LogoutPresenter.LogoutView> {
    public LogoutPresenter(LogoutView value) {
        super(value);
    }

    public void logout(Context context) {
        // A new MallApi is made for each call; the presenter keeps no request state of its own.
        new MallApi().logout(context, new ActionCallback() {
            @Override
            public void onSuccess() {
                value.onLoggedOut();
            }

            @Override
            public void onFailure(String result) {
                // The failure text goes through the same onResult that StringCallback uses for
                // results.
                value.onResult(result);
            }
        });
    }

    public void onWechatAuthorized(String userId, String token) {
    }

    public interface LogoutView extends StringCallback {
        void onLoggedOut();
    }
}
