/*
 * Uploads several local pictures by starting one AvatarUploader call per path, each with its own
 * callback. Every successful upload's address reaches the view through onResult, so the view may
 * receive several results for one call.
 */
package com.solleza.fresh.mall.main.presenter;

import android.content.Context;

import com.solleza.common.callback.ModelCallback;
import com.solleza.fresh.mall.common.adapter.StringCallback;
import com.solleza.fresh.mall.common.adapter.ValueHolder;
import com.solleza.fresh.mall.main.AvatarUploader;

import java.util.List;

public class PictureUploadPresenter extends ValueHolder<PictureUploadPresenter.PictureUploadView> {
    public PictureUploadPresenter(PictureUploadView value) {
        super(value);
    }

    /**
     * Uploads each picked picture; the view gets each uploaded address. The view must be a Context.
     */
    public void uploadPictures(List<String> paths) {
        for (String path : paths) {
            // The cast requires the view to be a Context; any other view throws
            // ClassCastException.
            new AvatarUploader().uploadAvatar((Context) this.value, path, new ModelCallback<String>() {
                @Override
                public void onSuccess(String url) {
                    // The outer instance's view is read when the result arrives, not when the
                    // upload started.
                    PictureUploadPresenter.this.value.onResult(url);
                }

                @Override
                public void onFailure(String message) {
                }
            });
        }
    }

    public interface PictureUploadView extends StringCallback {
    }
}
