package com.raltazo.common.bus

/**
 *  @description :提现
 */
data class WithdrawEvent(val type: Int)
