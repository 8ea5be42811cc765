/*
 * Glide-based ImageView loaders. Each one picks a decode type and a crop or transform, then
 * resolves placeholder and error drawables the same way: a resource passed in wins; otherwise the
 * ImageLoaderConfig defaults are used only while showDefault is true; otherwise none is set. Each
 * request is tied to the view's lifecycle through Glide.with(this).
 */
package com.raltazo.common.extension

import android.graphics.Color
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.raltazo.common.widget.image.ImageLoaderConfig
import com.raltazo.common.widget.image.transform.CropCircleWithBorderTransformation
import com.raltazo.common.widget.image.transform.RoundedCornersTransformation

/**
 * 图片加载扩展方法
 * 分为圆形图片加载、普通图片加载(fitCenter、centerCrop)、GIF加载
 * 其中普通图片加载支持圆角设置,可通过 RoundedCornersTransformation.CornerType 限制指定圆角参数
 */

/**
 * CropType设定为CENTER_CROP
 */
fun ImageView.loadCropImage(src: Any, placeholder: Int? = null, error: Int? = null) {
    // Glide.with(this) ties the request to the view, so it stops when the view's host goes away.
    Glide.with(this)
        .asDrawable()
        .centerCrop()
        .load(src).apply {
            // An explicit placeholder skips the global default even when showDefault is true; with
            // null and showDefault false, nothing is shown while loading.
            placeholder?.let { placeholder(it) } ?: run {
                if (ImageLoaderConfig.showDefault) placeholder(ImageLoaderConfig.placeholder)
            }
        }.apply {
            // The same fallback rule as for the placeholder, applied to the drawable shown when
            // loading fails.
            error?.let { error(it) } ?: run {
                if (ImageLoaderConfig.showDefault) error(ImageLoaderConfig.error)
            }
        }
        .into(this)
}

/**
 * 根据view适配,CropType设定为FIT_CENTER
 */
fun ImageView.loadCenterImage(src: Any, placeholder: Int? = null, error: Int? = null) {
    // fitCenter scales the whole image inside the view, keeping its aspect ratio, and may leave
    // empty bands. centerCrop fills the view and cuts off the edges.
    Glide.with(this)
        .asDrawable()
        .fitCenter()
        .load(src).apply {
            placeholder?.let { placeholder(it) } ?: run {
                if (ImageLoaderConfig.showDefault) placeholder(ImageLoaderConfig.placeholder)
            }
        }.apply {
            error?.let { error(it) } ?: run {
                if (ImageLoaderConfig.showDefault) error(ImageLoaderConfig.error)
            }
        }
        .into(this)
}

/**
 * 加载GIF 使用 asGif()方法，只支持 GIF 格式
 */
fun ImageView.loadGif(src: Any, placeholder: Int? = null, error: Int? = null) {
    // Decodes as an animated GIF and crops it to fill the view like loadCropImage.
    Glide.with(this)
        .asGif()
        .centerCrop()
        .load(src).apply {
            placeholder?.let { placeholder(it) } ?: run {
                if (ImageLoaderConfig.showDefault) placeholder(ImageLoaderConfig.placeholder)
            }
        }.apply {
            error?.let { error(it) } ?: run {
                if (ImageLoaderConfig.showDefault) error(ImageLoaderConfig.error)
            }
        }
        .into(this)
}

/**
 * 圆形图片,可选设置边框色值和边框厚度(dp),默认无边框,可用于头像加载等场景
 */
fun ImageView.loadCircleImage(
    src: Any,
    borderSize: Int = 0,
    @ColorInt borderColor: Int = Color.TRANSPARENT,
    @DrawableRes placeholder: Int? = null,
    @DrawableRes error: Int? = null
) {
    // borderSize is in dp and becomes pixels here; 2 at density 3 gives 6 px. The default of 0
    // with a transparent color draws a plain circle.
    Glide.with(this)
        .asDrawable()
        .transform(CropCircleWithBorderTransformation(borderSize.px, borderColor))
        .load(src).apply {
            placeholder?.let { placeholder(it) } ?: run {
                if (ImageLoaderConfig.showDefault) placeholder(ImageLoaderConfig.placeholder)
            }
        }.apply {
            error?.let { error(it) } ?: run {
                if (ImageLoaderConfig.showDefault) error(ImageLoaderConfig.error)
            }
        }
        .into(this)
}

/**
 * 加载圆角图片。
 *
 * @param src          图片的URL
 * @param radius       圆角半径(dp)
 * @param cornerType   圆角方向
 * @param placeholder  默认的占位图,如网络图片加载期间显示的图片
 * @param error        加载错误的图片
 */
fun ImageView.loadRoundImage(
    src: Any,
    radius: Int = 5,
    cornerType: RoundedCornersTransformation.CornerType = RoundedCornersTransformation.CornerType.ALL,
    @DrawableRes placeholder: Int? = null,
    @DrawableRes error: Int? = null
) {
    // The options are set on the builder before load(src), so they still apply to the loaded
    // source.
    Glide.with(this)
        .asDrawable()
        .transform(
            MultiTransformation(
                CenterCrop(),
                RoundedCornersTransformation(radius.px, 0, cornerType)
            )
        ).apply {
            placeholder?.let { placeholder(it) } ?: run {
                if (ImageLoaderConfig.showDefault) placeholder(ImageLoaderConfig.placeholder)
            }
        }.apply {
            error?.let { error(it) } ?: run {
                if (ImageLoaderConfig.showDefault) error(ImageLoaderConfig.error)
            }
        }
        .load(src)
        .into(this)
}
