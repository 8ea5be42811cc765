/*
 * Chainable Intent builders: each one changes this Intent and returns it, so calls can be combined
 * before the activity is started.
 */
package com.raltazo.common.extension

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.raltazo.common.base.Application

/**
 * 为Intent设置Flag的扩展
 */
/* 如果任务的顶部已经是请求的activity，就再次利用这个activity，不会新开 */
fun Intent.singleTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
/* 将以上的activity的实例都结束掉,新的activity在top */
fun Intent.clearTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
/* 启动前清空整个任务栈 */
fun Intent.clearTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
/* 在新的任务中启动activity */
fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
/**
 * Combining both flags reuses an existing instance lower in the stack: the activities above it are
 * removed and the intent goes to that instance.
 */
fun Intent.single(): Intent = addFlags(
    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
)

/**
 * ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
 */
fun Intent.dial(number: String): Intent {
    action = Intent.ACTION_DIAL
    data = Uri.parse("tel:$number")
    return this
}

/*
* 跳转到当前应用的设置详情页
* */
fun Intent.setting(): Intent {
    action = "android.settings.APPLICATION_DETAILS_SETTINGS"
    data = Uri.parse("package:${Application.instance.packageName}")
    // Checks whether any activity can handle the details page on this device; if none can, it
    // falls back to the general settings screen.
    if (resolveActivity(Application.instance.packageManager) == null) {
        // 无应用详情页时跳转系统设置
        action = Settings.ACTION_SETTINGS
        data = null
    }
    return this
}

/**
 * The URL is parsed as given, so it needs a scheme such as http for a browser to take it.
 */
fun Intent.browser(url: String): Intent {
    action = Intent.ACTION_VIEW
    data = Uri.parse(url)
    return this
}
