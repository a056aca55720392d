package com.solleza.fresh.mall.main.presenter;

import android.content.Context;

import com.solleza.common.callback.ActionCallback;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;
import com.solleza.fresh.mall.main.MallApi;

public class UpdatePresenter extends ValueHolder<UpdatePresenter.UpdateView> {
    public UpdatePresenter(UpdateView value) {
        super(value);
    }

    public void checkUpdate(Context context) {
        new MallApi().logout(context, new ActionCallback() {
            @Override
            public void onSuccess() {
                value.onNoUpdate();
            }

            @Override
            public void onFailure(String result) {
                value.onResult(result);
            }
        });
    }

    public void onUpdateResult(String versionCode, String versionContent) {
    }

    public interface UpdateView extends StringCallback {
        void onNoUpdate();
    }
}
