package com.raltazo.common.widget.image.transform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import java.security.MessageDigest

/**
 * 圆角变换，radius 为圆角半径(px)，margin 为四周留白(px)，cornerType 为圆角方向
 */
class RoundedCornersTransformation(
    private val radius: Int,
    private val margin: Int,
    private val cornerType: CornerType = CornerType.ALL
) : BitmapTransformation() {

    enum class CornerType {
        ALL, TOP
    }

    private val id = "com.raltazo.common.widget.image.transform.RoundedCornersTransformation"

    override fun transform(context: Context, pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        val bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setHasAlpha(true)
        setCanvasBitmapDensity(toTransform, bitmap)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val left = margin.toFloat()
        val top = margin.toFloat()
        val right = (width - margin).toFloat()
        val bottom = (height - margin).toFloat()
        val r = radius.toFloat()
        when (cornerType) {
            CornerType.ALL -> canvas.drawRoundRect(RectF(left, top, right, bottom), r, r, paint)
            CornerType.TOP -> {
                // 上方两个圆角，下半部分为直角
                canvas.drawRoundRect(RectF(left, top, right, top + r * 2), r, r, paint)
                canvas.drawRect(RectF(left, top + r, right, bottom), paint)
            }
        }
        return bitmap
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update((id + radius + margin + cornerType).toByteArray(Key.CHARSET))
    }

    override fun equals(other: Any?): Boolean {
        return other is RoundedCornersTransformation &&
                other.radius == radius && other.margin == margin && other.cornerType == cornerType
    }

    override fun hashCode(): Int {
        return id.hashCode() + radius * 10000 + margin * 1000 + cornerType.ordinal * 10
    }
}
