package com.raltazo.common.network

/**
 * 业务错误：服务器返回的 code 不为 200 时抛出，code 与 msg 取自返回体
 */
class NetWorkError(val code: Int, val msg: String) : Exception(msg)
