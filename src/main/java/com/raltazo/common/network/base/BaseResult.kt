package com.raltazo.common.network.base

/**
 * 返回体公共部分：code 为 200 表示成功，否则 msg 为错误信息
 */
open class BaseResult {
    var code: Int = 0
    var msg: String? = null
}
