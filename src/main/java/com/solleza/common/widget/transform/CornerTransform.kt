/*
 * Rounds a bitmap's corners by drawing the source through a shader into a rounded rectangle on a
 * same-size ARGB_8888 bitmap, so everything outside the corners is left unpainted; the result
 * keeps the source's width and height.
 */
package com.solleza.common.widget.transform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Glide transformation: the image with its corners rounded by 5 dp.
 */
class CornerTransform(context: Context) : BitmapTransformation(context) {

    /**
     * Converts 5 dp to pixels once per instance: on a density-3 screen the radius is 15 px.
     */
    private val radius = 5 * context.resources.displayMetrics.density

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
                ?: Bitmap.createBitmap(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // CLAMP edges mean the shader paints the source pixel for pixel inside the rectangle.
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat())
        Canvas(result).drawRoundRect(rect, radius, radius, paint)
        return result
    }

    /**
     * The class name serves as the cache id, so every instance shares one cache key.
     */
    override fun getId(): String = javaClass.name
}
