package com.solleza.fresh.mall.common.helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.finalteam.galleryfinal.ImageLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.solleza.fresh.mall.R;

public class Glide4ImageSelector implements ImageLoader {

    public Glide4ImageSelector() {
    }

    @Override
    public void displayImage(final Activity activity, String path, final ImageView imageView, Drawable defaultDrawable, int resizeWidth, int resizeHeight) {
        Glide.with(activity).load("file://" + path).placeholder(defaultDrawable).error(defaultDrawable).override(resizeWidth, resizeHeight).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(new ImageViewTarget<GlideDrawable>(imageView) {
            @Override
            protected void setResource(GlideDrawable resource) {
                imageView.setImageDrawable(resource);
            }

            @Override
            public void setRequest(Request request) {
                // The request is kept under a dedicated tag key, not the view's plain tag, so the
                // untagged slot stays free for other code. getRequest reads back the same key,
                // which lets Glide find and cancel an earlier load on a recycled view.
                imageView.setTag(R.id.glide_item_tag_key, request);
            }

            @Override
            public Request getRequest() {
                return (Request) imageView.getTag(R.id.glide_item_tag_key);
            }
        });
    }



    @Override
    public void clearMemoryCache() {
    }
}
