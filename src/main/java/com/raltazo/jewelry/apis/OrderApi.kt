package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.BaseResult
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.BillPay
import com.raltazo.jewelry.entity.mine.BillDetail
import com.raltazo.jewelry.entity.mine.BillHistory
import com.raltazo.jewelry.entity.mine.BillPayInfo
import com.raltazo.jewelry.entity.mine.BillStatistics
import com.raltazo.jewelry.entity.mine.MineAgent
import com.raltazo.jewelry.entity.mine.OrderDetail
import com.raltazo.jewelry.entity.mine.Orders
import com.raltazo.jewelry.entity.mine.OverdueHistory
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Order and instalment bill endpoints. orderConfirm is overloaded: the two-argument form confirms
 * an order with a user1_id, while the one-argument form confirms receipt of goods at a different
 * path, so changing the argument count changes which request is sent. billPay sends amount and
 * is_advance as strings exactly as given.
 */
interface OrderApi : BaseApi {

    /**
     * 我的订单列表
     */
    @GET("/api/orders/getMyOrderList")
    fun mineOrderList(
        @Query("status") status: String?,
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<Orders>>>

    /**
     * 赊销协议
     */
    @GET("/api/common/creditSaleAgreement")
    fun buyRule(): Observable<Response<String>>

    /**
     * 确认订单
     */
    @FormUrlEncoded
    @POST("/api/orders/confirmOrder")
    fun orderConfirm(@Field("orders_id") orderId: String, @Field("user1_id") proxyId: String): Observable<BaseResult>

    /**
     * 确认收货
     */
    @FormUrlEncoded
    @POST("/api/orders/confirmGetGoods")
    fun orderConfirm(@Field("orders_id") orderId: String): Observable<BaseResult>

    /**
     * 取消订单
     */
    @FormUrlEncoded
    @POST("/api/orders/cancelOrder")
    fun orderCancel(@Field("orders_id") orderId: String): Observable<BaseResult>

    /**
     * 订单详情
     */
    @GET("/api/orders/getOrderDetail")
    fun orderDetail(@Query("orders_id") orderId: String): Observable<Response<OrderDetail>>

    /**
     * 我的代理
     */
    @GET("/api/user/getMyAgent")
    fun mineAgents(): Observable<Response<List<MineAgent>>>

    /**
     * 分期账单详情
     */
    @FormUrlEncoded
    @POST("/api/orders/getOrdersStageDetail")
    fun billDetail(@Field("orders_id") orderId: String): Observable<Response<BillDetail>>

    /**
     * 支付
     */
    @FormUrlEncoded
    @POST("/api/orders/pay")
    fun billPay(@Field("orders_id") orderId: String, @Field("pay_type") payType: String, @Field("amount") amount: String, @Field("is_advance") isAdvance: String): Observable<Response<BillPay>>

    /**
     * 支付信息
     */
    @FormUrlEncoded
    @POST("/api/orders/getPayInfo")
    fun billPayInfo(@Field("orders_id") orderId: String): Observable<Response<BillPayInfo>>

    /**
     * 账单统计
     */
    @GET("/api/orders/getMyBills")
    fun billStatistics(@Query("orders_id") orderId: String?): Observable<Response<BillStatistics>>

    /**
     * 还款记录
     */
    @GET("/api/orders/repaymentLog")
    fun billHistory(
        @Query("orders_id") orderId: String?,
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<BillHistory>>>

    /**
     * 逾期记录
     */
    @GET("/api/orders/overdueLog")
    fun overdueHistory(
        @Query("orders_id") orderId: String?,
        @Query("page") page: Int,
        @Query("rows") rows: Int
    ): Observable<Response<List<OverdueHistory>>>

}
