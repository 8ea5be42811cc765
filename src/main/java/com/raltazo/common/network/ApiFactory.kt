/*
 * Creates Retrofit implementations of BaseApi interfaces using HttpClient's retrofit instance.
 */
package com.raltazo.common.network

import com.raltazo.common.network.base.BaseApi

object ApiFactory {
    fun <T : BaseApi> create(clazz: Class<T>): T = HttpClient.retrofit.create(clazz)
}
