package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.Goods
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Cart endpoints; delete takes string parameters while the list takes integer ones, so the two
 * maps are not interchangeable.
 */
interface CartApi : BaseApi {

    /**
     * 删除购物车
     */
    @GET("/api/goods/delShoppingCart")
    fun delShoppingCart(@QueryMap map: Map<String, String>): Observable<Response<Any>>

    /**
     * 购物车列表
     */
    @GET("/api/goods/getShoppingCartList")
    fun getShoppingCartList(@QueryMap map: Map<String, Int>): Observable<Response<List<Goods>>>

}
