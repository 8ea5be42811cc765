package com.raltazo.jewelry.entity.mine

/**
 * 现金
 * money   String  现金余额
 * withdrawalRate   Double   提现费率
 * withdrawalMin  Double  提现的最小值
 * withdrawalMax  Double 提现的最大值
 * isBindAliPay  boolean 是否绑定支付宝
 * withdrawal_type  Array （list）  提现方式
 */
data class Withdraw(
        val money: String? = null,
        val withdrawalRate: Double? = null,
        val withdrawalMin: Double? = null,
        val withdrawalMax: Double? = null,
        var isBindWechat: Boolean? = null,
        var isBindBank: Boolean? = null,
        var isBindAliPay: Boolean? = null,
        val withdrawal_type: MutableList<String>? = null
)
