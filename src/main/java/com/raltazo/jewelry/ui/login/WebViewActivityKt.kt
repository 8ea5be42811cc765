@file:JvmName("WebViewActivityKt")

package com.raltazo.jewelry.ui.login

/**
 * Values of the EXTRA_KEY extra that select what WebViewActivity shows; any value other than
 * TYPE_URL loads the local page.
 */
const val TYPE_URL = 0      //type 普通url
const val TYPE_AGREEMENT = 1    //type 用户协议
const val TYPE_PRIVACY = 2  //type 隐私政策
