package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.BaseResult
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.UserAgreement
import com.raltazo.jewelry.entity.login.UserInfo
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Login and account endpoints; POST calls are form-encoded, so each parameter is sent as a form
 * field rather than a query string.
 */
interface LoginApi : BaseApi {
    /**
     * 登录
     */
    @FormUrlEncoded
    @POST("/api/user/login")
    fun login(@FieldMap map: Map<String, String>): Observable<Response<UserInfo>>

    /**
     * 微信登录
     */
    @GET("/wechat/appLogin")
    fun weChatLogin(@Query("code") code: String): Observable<Response<UserInfo>>

    /**
     * 忘记密码
     */
    @FormUrlEncoded
    @POST("/api/user/forgetPasswd")
    fun forgetPassword(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("code") code: String,
        @Field("ticket") ticket: String
    ): Observable<BaseResult>

    /**
     * 设置密码
     */
    @FormUrlEncoded
    @POST("/api/user/setPasswd")
    fun setPassword(@Field("password") password: String): Observable<BaseResult>

    /**
     * 绑定手机号
     */
    @FormUrlEncoded
    @POST("/api/user/bindMobile")
    fun bindMobile(
        @Field("mobile") mobile: String,
        @Field("code") code: String,
        @Field("ticket") ticket: String
    ): Observable<BaseResult>

    /**
     * 绑定邀请码
     */
    @FormUrlEncoded
    @POST("/api/user/loginInvite")
    fun bindInvite(
        @Field("invite_code") inviteCode: String
    ): Observable<BaseResult>

    /**
     * 用户协议
     */
    @GET("/api/common/getUserAgreement")
    fun userAgreement(): Observable<Response<UserAgreement>>

}
