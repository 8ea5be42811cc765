package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.mine.OrderDetail
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Product endpoints; like, cart and detail use GET with query maps, while submitting an order is a
 * form-encoded POST returning the created OrderDetail.
 */
interface ProductApi : BaseApi {

    /**
     * 商品详情
     */
    @GET("/api/goods/detail")
    fun getProductDetail(@QueryMap map: Map<String, String>): Observable<Response<Goods>>

    /**
     * 收藏或取消收藏
     */
    @GET("/api/goods/likeOrUnlike")
    fun like(@QueryMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 添加购物车
     */
    @GET("/api/goods/addShoppingCart")
    fun addShoppingCart(@QueryMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 下单
     */
    @FormUrlEncoded
    @POST("/api/orders/submit")
    fun submit(@FieldMap map: Map<String, String>): Observable<Response<OrderDetail>>
}
