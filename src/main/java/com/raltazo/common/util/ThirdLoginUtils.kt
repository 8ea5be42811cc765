/*
 * Starts a WeChat login by sending an authorization request to the installed WeChat app, or shows
 * a toast when the app is missing.
 */
package com.raltazo.common.util

import android.content.Context
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 三方登录辅助工具类
 */
object ThirdLoginUtils {
    /**
     * 微信登录
     */
    fun wxLogin(context: Context) {
        // The API is created without an app id, and the id is passed only to registerApp below.
        val iwxapi = WXAPIFactory.createWXAPI(context, null)
        if (!iwxapi.isWXAppInstalled) {
            toast(R.string.install_wx)
            return
        }
        iwxapi.registerApp(Constant.wxAppId)
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo" //用于唤起微信后要获取的信息(这里scope:应用授权作用域)
        req.state = "auth" //用于保持请求和回调的状态，授权请求后原样带回给第三方
        iwxapi.sendReq(req)
    }
}
