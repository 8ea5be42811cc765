/*
 * Declares the endpoints shared by every API interface: a config lookup by type, a multipart image
 * upload and a form-encoded SMS code request. Subtypes are built through ApiFactory.create, and
 * each call returns an Observable of Response holding the typed data.
 */
package com.raltazo.common.network.base

import com.raltazo.jewelry.entity.ConfigData
import com.raltazo.jewelry.entity.Upload
import com.raltazo.jewelry.entity.login.SendCode

import io.reactivex.rxjava3.core.Observable

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Paths start with "/", so Retrofit resolves them against the host root of the base URL and drops
 * any path segment the base URL has.
 */
interface BaseApi {

    // 取配置信息
    @GET("/api/common/getConfigValue")
    fun getConfig(@Query("type") type: String): Observable<Response<ConfigData>>

    // 上传图片
    @Multipart
    @POST("/api/common/upload")
    fun uploadPicture(@Part parts: List<MultipartBody.Part?>): Observable<Response<Upload>>

    // 获取短信验证码
    @FormUrlEncoded
    @POST("/aliyun/sms/sendSmsCode")
    fun sendCode(
        @Field("scene")
        scene: String,
        @Field("mobile")
        mobile: String
    ): Observable<Response<SendCode>>
}
