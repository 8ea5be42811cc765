package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.BaseResult
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Update
import com.raltazo.jewelry.entity.login.UserInfo
import com.raltazo.jewelry.entity.mine.Achievement
import com.raltazo.jewelry.entity.mine.Address
import com.raltazo.jewelry.entity.mine.Agent
import com.raltazo.jewelry.entity.mine.AgentCenter
import com.raltazo.jewelry.entity.mine.AgentInfo
import com.raltazo.jewelry.entity.mine.Custom
import com.raltazo.jewelry.entity.mine.FaceInfo
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.entity.mine.NewsData
import com.raltazo.jewelry.entity.mine.ProxyInfo
import com.raltazo.jewelry.entity.mine.SubAgent
import com.raltazo.jewelry.entity.mine.UploadContact
import com.raltazo.jewelry.entity.mine.Withdraw
import com.raltazo.jewelry.entity.mine.WithdrawRecord
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Account, agent, address, withdrawal and verification endpoints. Every call returns a non-null
 * Observable.
 * bindMobile and forgetPasswd reach the same paths as LoginApi but take a free-form field map, so
 * the caller must supply every field name the server expects. Paged calls pass page and rows as
 * separate query values.
 */
interface MineApi : BaseApi {

    /**
     * 获取实人认证token
     */
    @FormUrlEncoded
    @POST("/aliyun/cloudAuth/describeVerifyToken")
    fun describeVerifyToken(
        @FieldMap map: Map<String, String>
    ): Observable<Response<FaceInfo>>

    /**
     * 我的上级
     */
    @GET("/api/user/getMySuperior")
    fun getMySuperior(): Observable<Response<List<ProxyInfo>>>

    /**
     * 联系我们
     */
    @GET("/api/common/contactUs")
    fun getContact(): Observable<Response<List<Custom>>>

    /**
     * 联系人
     */
    @GET("/api/user/getContacts")
    fun contactList(
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<UploadContact>>>

    /**
     * 获取地址
     */
    @GET("/api/user/getUserAddress")
    fun getUserAddress(@QueryMap map: Map<String, String>): Observable<Response<Address>>

    /**
     * 下级订单
     */
    @GET("/api/user/getSubUserOrders")
    fun getSubUserOrders(@QueryMap map: Map<String, String>): Observable<Response<List<AgentInfo>>>

    /**
     * 上传通讯录
     */
    @FormUrlEncoded
    @POST("/api/user/uploadContacts")
    fun updateContacts(
        @Field("contacts") contacts: String
    ): Observable<BaseResult>

    /**
     * 更新重要联系人
     */
    @FormUrlEncoded
    @POST("/api/user/updateImportantContacts")
    fun updateImportantContact(
        @Field("important_contacts") contacts: String
    ): Observable<BaseResult>

    /**
     * 代理中心月销售统计
     */
    @GET("/api/user/monthTotalSalesStatistics")
    fun getAgentCenter(): Observable<Response<AgentCenter>>

    /**
     * 销售统计
     */
    @GET("/api/user/totalSalesStatistics")
    fun totalSalesStatistics(
        @QueryMap map: Map<String, String>
    ): Observable<Response<List<Achievement>>>

    /**
     * 版本
     */
    @GET("/version/getVersion")
    fun version(@Query("type") type: String): Observable<Response<Update>>

    /**
     * 添加地址
     */
    @FormUrlEncoded
    @POST("/api/user/addAddress")
    fun addAddress(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 申请成为代理
     */
    @FormUrlEncoded
    @POST("/api/user/toBeAgent")
    fun toBeAgent(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 添加我的代理
     */
    @FormUrlEncoded
    @POST("/api/user/addMyAgent")
    fun addMyAgent(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 收藏列表
     */
    @GET("/api/goods/likeList")
    fun getMyLikeList(): Observable<Response<List<Goods>>>

    /**
     * 代理状态
     */
    @GET("/api/user/getAgentStatus")
    fun getAgentStatus(): Observable<Response<Agent>>

    /**
     * 批量取消收藏
     */
    @FormUrlEncoded
    @POST("/api/goods/multiUnlike")
    fun multiUnlike(@FieldMap map: Map<String, String>): Observable<BaseResult>


    /**
     * 提现记录
     */
    @GET("/api/orders/withdrawalList")
    fun withdrawalList(@QueryMap map: Map<String, Int>): Observable<Response<List<WithdrawRecord>>>

    /**
     * 读取系统消息
     */
    @GET("/api/user/readSysMsg")
    fun readSysMsg(@QueryMap map: Map<String, Int>): Observable<Response<NewsData>>

    /**
     * 系统消息
     */
    @GET("/api/user/getMySysMsg")
    fun getMySysMsg(): Observable<Response<List<NewsData>>>

    /**
     * 提现预览
     */
    @GET("/api/orders/withdrawalPreview")
    fun withdrawalPreview(): Observable<Response<Withdraw>>

    /**
     * 提现
     */
    @FormUrlEncoded
    @POST("/api/orders/withdrawal")
    fun withdrawal(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 编辑地址
     */
    @FormUrlEncoded
    @POST("/api/user/editAddress")
    fun editAddress(@FieldMap map: Map<String, String>): Observable<Response<Any>>


    /**
     * 删除地址
     */
    @FormUrlEncoded
    @POST("/api/user/delAddress")
    fun delAddress(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 绑定银行卡
     */
    @FormUrlEncoded
    @POST("/api/orders/bindBankCard")
    fun bindBankCard(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 绑定支付宝
     */
    @FormUrlEncoded
    @POST("/api/orders/bindAliPayAccount")
    fun bindAliPayAccount(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 实人认证结果
     */
    @FormUrlEncoded
    @POST("/aliyun/cloudAuth/describeVerifyResult")
    fun describeVerifyResult(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 银行卡认证
     */
    @FormUrlEncoded
    @POST("/contract/bankAuth")
    fun bankAuth(@FieldMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 地址列表
     */
    @GET("/api/user/getAddressList")
    fun getAddressList(): Observable<Response<List<Address>>>

    /**
     * 我的下级代理
     */
    @GET("/api/user/mySubAgent")
    fun mySubAgent(): Observable<Response<List<SubAgent>>>

    /**
     * 我的信息
     */
    @GET("/api/user/getMyInfo")
    fun getMyInfo(): Observable<Response<MineData>>

    /**
     * 绑定手机号
     */
    @FormUrlEncoded
    @POST("/api/user/bindMobile")
    fun bindMobile(@FieldMap map: Map<String, String>): Observable<BaseResult>

    /**
     * 忘记密码
     */
    @FormUrlEncoded
    @POST("/api/user/forgetPasswd")
    fun forgetPasswd(@FieldMap map: Map<String, String>): Observable<BaseResult>

    /**
     * 更新征信资料
     */
    @FormUrlEncoded
    @POST("/api/user/updateCreditInformation")
    fun updateCreditData(@FieldMap map: Map<String, String>): Observable<BaseResult>

    /**
     * 编辑个人信息
     */
    @FormUrlEncoded
    @POST("/api/user/editMyInfo")
    fun editMyInfo(@FieldMap map: Map<String, String>): Observable<BaseResult>

    /**
     * 设置默认地址
     */
    @FormUrlEncoded
    @POST("/api/user/setDefaultAddress")
    fun setDefaultAddress(@FieldMap map: Map<String, String>): Observable<Response<UserInfo>>

    /**
     * 绑定微信
     */
    @GET("/wechat/bindWechat")
    fun bindWeChat(@Query("code") code: String): Observable<BaseResult>

}
