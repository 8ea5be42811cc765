/*
 * Helpers that read the app's version name and mask a mobile number for display.
 */
package com.raltazo.common.util

import android.content.Context
import android.content.pm.PackageManager

object CommonUtils {

    /**
     * 版本名称
     */
    fun getVersionName(context: Context): String {
        val pm = context.packageManager //获得包管理器
        var version = "1.0" //版本
        try {
            //获取包信息
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            // Falls back to "1.0" when the package is not found or has no versionName.
            version = packageInfo.versionName ?: version
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return version
    }

    fun getMaskNumber(mobile: String): String {
        var result = mobile
        // Keeps the first three characters and everything from index 7, e.g. "13812345678" becomes
        // "138****5678"; shorter input is returned as is.
        if (mobile.length >= 11) {
            try {
                val prefix = mobile.substring(0, 3)
                val suffix = mobile.substring(7, mobile.length)
                result = "$prefix****$suffix"
            } catch (e: Exception) {

            }
        }
        return result
    }
}
