/*
 * Adds a typed data payload to BaseResult; every BaseApi call returns this.
 */
package com.raltazo.common.network.base

data class Response<T>(val data: T) : BaseResult()
