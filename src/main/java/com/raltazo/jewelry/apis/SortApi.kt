package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Sort
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Category endpoints; the category list takes no parameters and the goods list is filtered by the
 * string map.
 */
interface SortApi : BaseApi {

    /**
     * 分类
     */
    @GET("/api/goods/getCategoryList")
    fun getCategoryList(): Observable<Response<List<Sort>>>

    /**
     * 分类下商品列表
     */
    @GET("/api/goods/listsByCategory")
    fun listsByCategory(@QueryMap map: Map<String, String>): Observable<Response<List<Goods>>>

}
