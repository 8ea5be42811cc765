package com.raltazo.common.widget.image.transform

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.request.target.Target
import java.security.MessageDigest

/**
 * Bitmap 变换基类：子类在 transform(context, pool, ...) 中返回变换后的 Bitmap
 */
abstract class BitmapTransformation : Transformation<Bitmap> {

    override fun transform(context: Context, resource: Resource<Bitmap>, outWidth: Int, outHeight: Int): Resource<Bitmap> {
        val pool = Glide.get(context).bitmapPool
        val toTransform = resource.get()
        // SIZE_ORIGINAL 时使用原图尺寸
        val targetWidth = if (outWidth == Target.SIZE_ORIGINAL) toTransform.width else outWidth
        val targetHeight = if (outHeight == Target.SIZE_ORIGINAL) toTransform.height else outHeight
        val transformed = transform(context.applicationContext, pool, toTransform, targetWidth, targetHeight)
        return if (toTransform == transformed) resource else BitmapResource.obtain(transformed, pool)!!
    }

    protected abstract fun transform(context: Context, pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap

    //新 Bitmap 使用原图的密度
    protected fun setCanvasBitmapDensity(toTransform: Bitmap, canvasBitmap: Bitmap) {
        canvasBitmap.density = toTransform.density
    }

    abstract override fun updateDiskCacheKey(messageDigest: MessageDigest)

    abstract override fun equals(other: Any?): Boolean

    abstract override fun hashCode(): Int
}
