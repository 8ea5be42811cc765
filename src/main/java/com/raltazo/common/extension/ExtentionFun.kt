/*
 * Small helpers: short toasts, WebView setup, clipboard copy and paste, and money-style number
 * formatting.
 */
package com.raltazo.common.extension

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.blankj.utilcode.util.ToastUtils
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/* Toast */
fun toast(msg: Int) = ToastUtils.showShort(msg)
fun toast(msg: String) = ToastUtils.showShort(msg)

/**
 * Sets up a WebView for the local H5 page and web pages: JavaScript and DOM storage on, zoom off,
 * no overscroll glow.
 */
fun WebView.init() {
    overScrollMode = View.OVER_SCROLL_NEVER
    settings.domStorageEnabled = true
    settings.setGeolocationEnabled(true)
    settings.loadWithOverviewMode = true
    settings.javaScriptEnabled = true
    settings.setSupportZoom(false)
    settings.displayZoomControls = false
    // Lets an https page load http resources instead of having them blocked.
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
}

/**
 * Uses the package name as the clip label, then confirms with a toast.
 */
fun Context.clipData(text: CharSequence) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText(packageName, text))
    toast("已复制到剪贴板")
}

fun Context.pasteData(): String {
    val clip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip

    // Returns an empty string when the clipboard is empty or its first item has no text; otherwise
    // the trimmed text of that first item.
    return if (clip != null && clip.itemCount > 0) (clip.getItemAt(0).text ?: "").toString().trim() else ""
}

/**
 * Formats the string as a number with grouping and exactly two decimals. For example, "1234.5"
 * gives "1,234.50", and "" or "abc" gives "0.00".
 */
fun String.currency(
    format: NumberFormat = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP // 设置四舍五入
        minimumFractionDigits = 2 // 设置最小小数位数，保留两位
        maximumFractionDigits = 2 // 设置最大小数位数，多出的四舍五入
    }
): String {
    // Text that is not numeric becomes 0.0 instead of throwing.
    val num = toDoubleOrNull()
    return format.format(num ?: 0.0)
}
