package com.evvovo.banner.transformer

import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * Android 缩放和透明度视图滑动切换效果
 *
 */
class ScaleAlphaTransformer(
    private var scaleValue:Float,
    private var alphaValue: Float
): ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Position 0 gives 1 and position ±1 gives scaleValue; e.g. scaleValue 0.8 at -0.5 gives
        // 0.9.
        val scale: Float =
            if (position < 0) 1 + (1 - scaleValue) * position else 1 + (scaleValue - 1) * position
        val alpha: Float =
            if (position < 0) 1 + (1 - alphaValue) * position else 1 + (alphaValue - 1) * position
        // Pages scale toward the edge nearest the centre page: the right edge when on the left,
        // the left edge when on the right.
        if (position < 0) {
            page.pivotX = page.width.toFloat()
            page.pivotY = (page.height / 2).toFloat()
        } else {
            page.pivotX = 0f
            page.pivotY = (page.height / 2).toFloat()
        }
        page.scaleX = scale
        page.scaleY = scale
        // abs keeps alpha non-negative once the page is more than one page width away.
        page.alpha = Math.abs(alpha)
    }
}
