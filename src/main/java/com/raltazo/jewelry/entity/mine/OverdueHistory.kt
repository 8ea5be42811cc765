/*
 * Records one stage of an order's payments with total, paid and unpaid amounts, all nullable
 * strings that default to null.
 */
package com.raltazo.jewelry.entity.mine

data class OverdueHistory(
    val id:String? = null,
    val orders_id:String? = null,
    val order_num:String? = null,
    val stage_num:String? = null,
    val status:String? = null,
    val total_pay_amount:String? = null,
    val paid_amount:String? = null,
    val unpaid_amount:String? = null
)
