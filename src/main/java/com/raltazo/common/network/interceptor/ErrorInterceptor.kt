/*
 * Turns HTTP 200 replies whose JSON code field is not 200 into a bare BaseResult body carrying
 * only that code and msg.
 */
package com.raltazo.common.network.interceptor

import com.google.gson.Gson
import com.raltazo.common.network.base.BaseResult

import java.nio.charset.StandardCharsets

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody

import org.json.JSONObject

class ErrorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        var response = chain.proceed(chain.request())
        if (response.code == 200) {
            val responseBody = response.body!!
            val source = responseBody.source()
            // The whole body is buffered and a clone is read, so the original body stays unread
            // for later consumers.
            source.request(Long.MAX_VALUE)
            val buffer = source.buffer.clone()
            val content = buffer.readString(StandardCharsets.UTF_8)
            // A body that is not a JSON object makes JSONObject throw here.
            val jsonObject = JSONObject(content)
            val resultCode = jsonObject.optInt("code")
            // optInt gives 0 when code is missing, so such replies are rewritten too; e.g.
            // {"code":401,"msg":"expired","data":{}} keeps 401 and "expired" and loses data.
            if (resultCode != 200) {
                val contentType = response.body?.contentType() ?: "application/json".toMediaType()
                val gson = Gson()
                val result = BaseResult()
                result.code = resultCode
                result.msg = jsonObject.optString("msg")
                val body = gson.toJson(result).toResponseBody(contentType)
                response = response.newBuilder().body(body).build()
            }
        }
        return response
    }
}
