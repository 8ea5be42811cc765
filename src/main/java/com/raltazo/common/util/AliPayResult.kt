package com.raltazo.common.util

/**
 * Pairs each payment result code string with a Chinese description for display.
 */
enum class AliPayResult(val code: String, val desc: String) {

    SUCCESS("9000", "支付成功"),
    FAILURE("4000", "支付失败"),
    DUPLICATED("5000", "订单重复"),
    CANCEL("6001", "取消支付"),
    NETWORK("6002", "网络异常"),
    UNKNOWN("6004", "未知错误")

}
