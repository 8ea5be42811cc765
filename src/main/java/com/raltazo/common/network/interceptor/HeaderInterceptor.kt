/*
 * Adds the logged-in user's token as a "token" header to every request; without user info or a
 * token the request goes out unchanged.
 */
package com.raltazo.common.network.interceptor

import com.raltazo.common.base.Application
import com.raltazo.common.extension.userInfo

import okhttp3.Interceptor

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val builder = chain.request().newBuilder()

        // 在这里拼接header
        Application.instance.userInfo?.token?.let {
            builder.addHeader("token", it)
        }
        return chain.proceed(builder.build())
    }
}
