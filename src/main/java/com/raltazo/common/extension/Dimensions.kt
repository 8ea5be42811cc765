/*
 * Converts sizes to pixels using the display metrics of Application.instance, so they can only be
 * read once that instance exists.
 */
package com.raltazo.common.extension

import android.content.Context
import com.raltazo.common.base.Application

/* dp、sp转为px */
val Int.px: Int get() = (this * Application.instance.resources.displayMetrics.density).toInt()
val Float.px: Float get() = this * Application.instance.resources.displayMetrics.density
/**
 * px and dp compute the same value: size times density. The Int forms truncate; at density 2.75,
 * 3.dp gives 8.25, which becomes 8.
 */
val Int.dp: Int get() = (this * Application.instance.resources.displayMetrics.density).toInt()
val Float.dp: Float get() = this * Application.instance.resources.displayMetrics.density
/**
 * scaledDensity includes the user's font scale, so text sizes grow with the system font setting.
 */
val Int.sp: Int get() = (this * Application.instance.resources.displayMetrics.scaledDensity).toInt()
val Float.sp: Float get() = this * Application.instance.resources.displayMetrics.scaledDensity

/* 获取屏幕宽度 */
val Context.screenWidth: Int get() = resources.displayMetrics.widthPixels

/* 获取屏幕高度 */
val Context.screenHeight: Int get() = resources.displayMetrics.heightPixels
