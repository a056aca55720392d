package com.solleza.fresh.mall.main.presenter;

import android.content.Context;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;
import com.solleza.fresh.mall.main.AvatarUploader;

import java.util.List;

public class SearchHistoryPresenter extends ValueHolder<SearchHistoryPresenter.SearchHistoryView> {
    public SearchHistoryPresenter(SearchHistoryView value) {
        super(value);
    }

    /**
     * Uploads each picked picture; the view gets each uploaded address. The view must be a Context.
     */
    public void showHistory(List<String> value) {
        for (String path : value) {
            new AvatarUploader().uploadAvatar((Context) this.value, path, new ModelCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    SearchHistoryPresenter.this.value.onResult(url);
                }

                @Override
                public void onFailure(String message) {
                }
            });
        }
    }

    public interface SearchHistoryView extends StringCallback {
    }
}
