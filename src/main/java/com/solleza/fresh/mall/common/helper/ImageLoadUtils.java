/*
 * Static helpers that load images into ImageViews through Glide, each giving up early when the
 * activity is finishing. Several variants take the drawable into their own target and set the view
 * height so that the image scales to the screen width. They then set the drawable themselves.
 * Others hand the view straight to Glide, some with crossfade, centerCrop, or corner and circle
 * transforms. Two methods fall back to a placeholder resource for an empty URL. The ratio and
 * callback variants report back through ModelCallback.
 */
package com.solleza.fresh.mall.common.helper;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solleza.common.callback.ModelCallback;
import com.solleza.common.utils.ToastUtil;
import com.solleza.common.widget.transform.CircleTransform;
import com.solleza.common.widget.transform.CornerTransform;
import com.solleza.fresh.mall.R;

public class ImageLoadUtils {


    /**
     * 加载资源中的图片
     *
     * @param drawable  资源id
     */
    public static void loadResourceImage(int drawable, final ImageView imageView, final Activity context) {

        // A finishing activity gets no request at all, since its views are about to go away.
        if (context.isFinishing()) {
            return;
        }
        Glide
                .with(context)
                .load(drawable)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable drawable,

                                  GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // getMinimumWidth and getMinimumHeight return the drawable's intrinsic
                        // size, or 0 when it has none, and form the basis of the scale factor.
                        int intrinsicWidth = drawable.getMinimumWidth();
                        int intrinsicHeight = drawable.getMinimumHeight();
                        float factor;
                        int screenWidth = ToastUtil.getDisplayMetrics(context).widthPixels;

                        // factor is screen width over image width; the 0.1 multipliers cancel out.
                        // For example, a 1080 px screen and a 540 px wide image give 2.0, so a 300
                        // px tall image gets a 600 px tall view.
                        if (screenWidth >= intrinsicWidth) {
                            factor = (float) (0.1 * screenWidth) / (float) (0.1 * intrinsicWidth);
                        } else {
                            factor = (float) (0.1 * screenWidth) / (float) (0.1 * intrinsicWidth);
                        }
                        // 宽等于 window
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = (int) (factor * intrinsicHeight);
                        imageView.setLayoutParams(params);
                        imageView.setImageDrawable(drawable.getCurrent());
                    }
                });
    }


    /**
     * 加载网络图片
     */
    public static void loadImage(String url, ImageView imageView, final Activity context) {
        // An empty URL sets the placeholder directly without Glide, and this branch runs even
        // while the activity is finishing.
        if (ToastUtil.isEmpty(url)) {
            imageView.setImageResource(R.mipmap.place_holder);
        } else {
            if (context.isFinishing()) {
                return;
            }
            // The image skips the memory cache and only the original download is kept on disk, so
            // each display decodes again from that disk copy.
            Glide.with(context).load(url).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        }

    }

    /**
     * 加载网络图片或本地资源占位图
     */
    public static void loadImageOrPlaceholder(String url, ImageView imageView, final Activity context) {

        // Here the finishing check comes first, so even the placeholder is skipped for a closing
        // activity.
        if (context.isFinishing()) {
            return;
        }
        if (ToastUtil.isEmpty(url)) {
            // The placeholder also goes through Glide, so it replaces any earlier request on the
            // same view and fades in the same way.
            Glide.with(context).load(R.mipmap.place_holder).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        } else {
            Glide.with(context).load(url).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        }
    }


    /**
     * 加载网络图片返回图片宽高比例
     */
    public static void loadImageWithRatio(String url, final ImageView imageView, final Activity context, final ModelCallback<Double> callback) {

        if (context.isFinishing()) {
            return;
        }
        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> glideAnimation) {

                        // The sizes are floats here so that the ratio passed to the callback is a
                        // real division. For example, a 600 by 300 image reports 0.5.
                        float intrinsicWidth = drawable.getMinimumWidth();
                        float intrinsicHeight = drawable.getMinimumHeight();
                        float factor;
                        int screenWidth = ToastUtil.getDisplayMetrics(context).widthPixels;

                        if (screenWidth >= intrinsicWidth) {
                            factor = (float) (0.1 * screenWidth) / (float) (0.1 * intrinsicWidth);
                        } else {
                            factor = (float) (0.1 * screenWidth) / (float) (0.1 * intrinsicWidth);
                        }
                        // 宽等于 window
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = (int) (factor * intrinsicHeight);
                        imageView.setLayoutParams(params);

                        imageView.setImageDrawable(drawable.getCurrent());
                        // The callback receives height over width of the original image, not of
                        // the scaled view, and fires only on success.
                        callback.onSuccess((double) (intrinsicHeight/intrinsicWidth));
                    }
                });
    }

    /**
     * 加载圆角图片
     */
    public static void loadCornerImage(String url, ImageView imageView, final Activity context) {
        // Unlike loadImage, an empty URL leaves the view untouched.
        if (ToastUtil.isEmpty(url)) {
            return;
        }
        if (context.isFinishing()) {
            return;
        }
        Glide.with(context).load(url).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).transform(new CornerTransform(context)).into(imageView);
    }

    /**
     * 加载圆形图片
     */
    public static void loadCircleImage(String url, ImageView imageView, final Activity context) {

        if (context.isFinishing()) {
            return;
        }
        Glide.with(context).load(url).crossFade().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).transform(new CircleTransform(context)).into(imageView);
    }

    public static void loadImageCached(String url, ImageView imageView, final Activity context) {

        if (context.isFinishing()) {
            return;
        }
        // centerCrop fills the view and trims the overflow; there is no crossfade.
        Glide.with(context).load(url).skipMemoryCache(true).centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
    }



    public static void loadImageWithCallback(final String url, final ImageView imageView, final Activity context, final ModelCallback<Object> callback) {

        if (context.isFinishing()) {
            return;
        }


        // The super call lets the target set the image itself. The callback then receives an empty
        // string as a completion signal. A failed load never calls back, because only
        // onResourceReady is overridden.
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true).into(new GlideDrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(GlideDrawable loadedImage, GlideAnimation<? super GlideDrawable> glideAnimation) {
                super.onResourceReady(loadedImage, glideAnimation);
                callback.onSuccess("");
            }

        });
    }



    public static void loadImageLogged(String url, final ImageView imageView, final Activity context) {

        if (context.isFinishing()) {
            return;
        }

        Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<GlideDrawable>() {



                    @Override
                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> glideAnimation) {


                        // Logs the URL at error level each time an image becomes ready.
                        Log.e("pic=",url);
                        int intrinsicWidth = drawable.getMinimumWidth();
                        int intrinsicHeight = drawable.getMinimumHeight();
                        float factor;
                        int screenWidth = ToastUtil.getDisplayMetrics(context).widthPixels;

                        if (screenWidth >= intrinsicWidth) {
                            factor = (float) (0.1 * screenWidth) / (float) (0.1 * intrinsicWidth);
                        } else {
                            factor = (float) (0.1 * screenWidth) / (float) (0.1 * intrinsicWidth);
                        }
                        // 宽等于 window
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        params.height = (int) (factor * intrinsicHeight);
                        imageView.setLayoutParams(params);
                        imageView.setImageDrawable(drawable.getCurrent());
                    }
                });
    }
}
