/*
 * Glide calls transform with the decoded bitmap and a pool of reusable bitmaps, and the pooled or
 * new result is returned to it. getId supplies the key under which Glide caches the result.
 */
package com.solleza.common.widget.transform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Glide transformation: the centre square of the image, cut to a circle.
 */
class CircleTransform(context: Context) : BitmapTransformation(context) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The side of the largest centred square: a 400×300 image gives 300.
        val size = Math.min(toTransform.width, toTransform.height)
        // Reuses a pooled bitmap when Glide has one of that size and config, and allocates one
        // otherwise.
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The offsets centre the crop: (400 − 300) / 2 = 50 px from the left and 0 from the top.
        val square = Bitmap.createBitmap(toTransform, (toTransform.width - size) / 2, (toTransform.height - size) / 2, size, size)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // CLAMP matters only outside the square, which the circle never reaches.
        paint.shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // The result is size × size from the source, whatever outWidth and outHeight ask for.
        return result
    }

    /**
     * All instances share this cache key, which fits because the transformation takes no
     * parameters.
     */
    override fun getId(): String = javaClass.name
}
