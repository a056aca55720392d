// Stand-in for AMap's BitmapDescriptor: a marker icon, from a bitmap or a drawable resource.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }

    /** The icon, decoded from its resource on first use; null when it has none. */
    public Bitmap getBitmap(Resources res) {
        if (bitmap == null && resId != 0) {
            bitmap = BitmapFactory.decodeResource(res, resId);
        }
        return bitmap;
    }
}
