package com.raltazo.common.network

import com.raltazo.common.bus.RxBus
import com.raltazo.common.bus.TokenInvalidEvent
import com.raltazo.common.config.Constant
import com.raltazo.common.network.base.BaseResult
import com.raltazo.common.network.interceptor.CodeInterceptor
import com.raltazo.common.network.interceptor.ErrorInterceptor
import com.raltazo.common.network.interceptor.HeaderInterceptor
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpClient {

    /* token 失效 */
    private const val TOKEN_INVALID = 4001

    /* Retrofit 要求基础地址以 "/" 结尾 */
    private val baseUrl: String = Constant.baseUrl.let { if (it.endsWith("/")) it else "$it/" }

    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(CodeInterceptor())
            .addInterceptor(ErrorInterceptor())
            .build()
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(ResultConverterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    /* 不经过拦截器，用于直接下载文件(如 PDF) */
    val imageClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * 由 Gson 解析后检查 code：不为 200 时抛出 NetWorkError，使订阅者在 onError 中收到；
     * token 失效时另外通过 RxBus 发出 TokenInvalidEvent
     */
    private class ResultConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *> {
            val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
            return Converter<ResponseBody, Any?> { body ->
                val result = delegate.convert(body)
                if (result is BaseResult && result.code != 200) {
                    if (result.code == TOKEN_INVALID) RxBus.post(TokenInvalidEvent())
                    throw NetWorkError(result.code, result.msg ?: "")
                }
                result
            }
        }
    }
}
