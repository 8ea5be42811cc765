/*
 * Glide transformation that crops a bitmap to a circle and strokes a ring of the given width and
 * color on its edge.
 */
package com.raltazo.common.widget.image.transform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.blankj.utilcode.util.AppUtils
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.TransformationUtils

import java.security.MessageDigest
import kotlin.math.max

class CropCircleWithBorderTransformation(val borderSize: Int = 0, val borderColor: Int = 0) : BitmapTransformation() {
  /**
   * Includes the app name and is shared by the disk cache key and hashCode.
   */
  private val id = "${AppUtils.getAppName()}CropCircleWithBorderTransformation"

  override fun transform(context: Context, pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
    val bitmap = TransformationUtils.circleCrop(pool, toTransform, outWidth, outHeight)
    setCanvasBitmapDensity(toTransform, bitmap)

    //边框画笔
    val borderPaint = Paint()
    borderPaint.color = borderColor
    //空心
    borderPaint.style = Paint.Style.STROKE
    //设置边框宽度
    borderPaint.strokeWidth = borderSize.toFloat()
    borderPaint.isAntiAlias = true
    // circleCrop gives a square of the shorter side, so the border follows that bitmap.
    val width = bitmap.width.toFloat()
    val height = bitmap.height.toFloat()
    // The stroke is centred on the path, so subtracting half its width keeps the ring inside the
    // bitmap. With a 200 bitmap and size 10, the radius is 95 and the ring covers 90 to 100.
    val radius = max(width, height) / 2 - borderPaint.strokeWidth / 2


    //画布
    val canvas = Canvas(bitmap)
    //绘制边框
    canvas.drawCircle(width / 2, height / 2, radius, borderPaint)

    // This returns the cropped bitmap with the ring drawn onto it in place.
    return bitmap
  }

  override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    // The cache key changes whenever the border size or color changes, so differently bordered
    // results are not mixed.
    val data = (id + borderSize + borderColor).toByteArray(Key.CHARSET)
    messageDigest.update(data)
  }

  /**
   * Two instances are equal exactly when both border values match, the same inputs that feed the
   * cache key.
   */
  override fun equals(other: Any?): Boolean {
    if (other is CropCircleWithBorderTransformation) {
      return other.borderSize == borderSize && other.borderColor == borderColor
    }
    return false
  }

  override fun hashCode(): Int {
    // Uses the same fields as equals, so equal instances always give the same hash.
    return id.hashCode() + borderSize * 100 + borderColor + 10
  }
}
