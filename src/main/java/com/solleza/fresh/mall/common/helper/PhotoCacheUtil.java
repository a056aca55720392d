/*
 * Stores pictures in a folder on external storage. compressImage copies a file there and shrinks
 * the copy in place. cacheAdImage downloads an ad's picture there and, once it arrives, records
 * the local path on the ad and saves the ad in Hawk. Both methods take their folder from
 * getCacheDir, which creates it on every call.
 */
package com.solleza.fresh.mall.common.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import cn.finalteam.toolsfinal.io.FileUtils;

import com.orhanobut.hawk.Hawk;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.BitmapRequest;
import com.litesuits.http.response.Response;
import com.solleza.common.utils.ToastUtil;
import com.solleza.fresh.mall.baen.AdDetail;
import com.solleza.fresh.mall.network.http.LiteHttpManager;

import java.io.File;
import java.io.IOException;

public class PhotoCacheUtil {


    /**
     * 获取图片缓存地址
     */
    private static String getCacheDir() {
        String path = Environment.getExternalStorageDirectory() + "/bj/picCache";
        // mkdirs returns false when the folder already exists, so its result cannot signal failure
        // and is ignored.
        new File(path).mkdirs();
        return path;
    }


    /**
     * 压缩图片
     */
    public static String compressImage(String filePath, int outSize) {
        File outputFile = new File(getCacheDir(), System.currentTimeMillis() + "_min");
        String newFilePath = null;
        try {
            // Working on a timestamp-named copy leaves the original file at filePath unchanged.
            FileUtils.copyFile(new File(filePath), outputFile);
            cn.finalteam.toolsfinal.BitmapUtils.compressImageSmall(outputFile.getAbsolutePath(), outSize);
            newFilePath = outputFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("BJPhotoUtil", e.getMessage());
            e.printStackTrace();
        }

        // The result is null when copying or compressing throws IOException, so callers must check
        // it before use.
        return newFilePath;
    }

    /**
     * 缓存广告页面的图片
     */
    public static void cacheAdImage(Context context, final AdDetail adDetail) {


        if (ToastUtil.isEmpty(adDetail.getPicture()))
            return;
        // The cache file name is built from the picture URL plus a .png suffix.
        final String cachePath = PhotoCacheUtil.getCacheDir() + "/" + ToastUtil.toFileName(adDetail.getPicture()) + ".png";
        BitmapRequest request = new BitmapRequest(adDetail.getPicture(), cachePath);

        request.setHttpListener(new HttpListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bmp, Response<Bitmap> response) {
                super.onSuccess(bmp, response);
                // The path and the Hawk entry are written only on a successful download; on
                // failure the previously stored ad stays as it was.
                adDetail.setPath(cachePath);
                Hawk.put("HAWK_KEY_AD",adDetail);
            }
        });

        LiteHttpManager.getInstance(context).getLiteHttp().executeAsync(request);



    }


}
