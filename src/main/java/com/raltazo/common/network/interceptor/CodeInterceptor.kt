/*
 * Shows a system-error toast on HTTP 500 replies; other codes pass silently.
 */
package com.raltazo.common.network.interceptor

import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R

import okhttp3.Interceptor

class CodeInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            when (response.code) {
                500 -> toast(R.string.system_error)
            }
        }
        // Every response, including a 500, continues to the caller unchanged.
        return response
    }
}
