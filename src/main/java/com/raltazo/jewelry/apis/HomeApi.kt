package com.raltazo.jewelry.apis

import com.raltazo.common.network.base.BaseApi
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.home.Banner
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.QueryMap

/**
 * Home endpoints; the banner call takes no parameters, goods paging uses integer values and search
 * uses string values.
 */
interface HomeApi : BaseApi {

    /**
     * 首页banner
     */
    @GET("/api/index/indexImages")
    fun getIndexBanner(): Observable<Response<List<Banner>>>

    /**
     * 首页商品
     */
    @GET("/api/goods/index")
    fun getIndex(@QueryMap map: Map<String, Int>): Observable<Response<List<Goods>>>

    /**
     * 首页商品搜索
     */
    @GET("/api/goods/search")
    fun search(@QueryMap map: Map<String, String>): Observable<Response<List<Goods>>>
}
