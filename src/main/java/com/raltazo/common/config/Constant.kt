/*
 * Holds app-wide settings in one object: the server base URL (which the jewelry.baseUrl system
 * property can replace, falling back to productUrl), SDK app ids, intent extra keys, a page size
 * and the local H5 page path.
 */
package com.raltazo.common.config

object Constant {
    private const val productUrl: String = "http://api.demo-store.example"
    private const val testUrl: String = "http://api.demo-store.example"
    private const val devUrl: String = "http://api.demo-store.example"

    /* 系统属性 jewelry.baseUrl 可指向另一台服务器(如本机的替身服务器) */
    val baseUrl: String = System.getProperty("jewelry.baseUrl") ?: productUrl

    /**
     * Read only where the SDK is set up; the value is used as given.
     */
    const val buglyAppId = "YOUR_BUGLY_APP_ID"

    /**
     * Key names for Intent extras, so sender and receiver agree on the same string.
     */
    const val EXTRA_KEY = "EXTRA_KEY"
    const val EXTRA_KEY_SECOND = "EXTRA_KEY_SECOND"

    /**
     * Int page size, separate from the top-level String pageSize in DataConfig.
     */
    const val pageSize = 10

    /* H5本地路径 */
    const val webUrl = "file:///android_asset/local/local.html"
    /* 微信appId */
    const val wxAppId = "YOUR_WX_APP_ID"
}
