/*
 * Describes one stage of an order's bill: stage number, start and end time, overdue value, amount,
 * status and paid and unpaid totals, all nullable strings.
 */
package com.raltazo.jewelry.entity.mine

data class BillStage(
    val id: String? = null,
    val orders_id: String? = null,
    val stage_num: String? = null,
    val start_time: String? = null,
    val end_time: String? = null,
    val overdue: String? = null,
    val amount: String? = null,
    val status: String? = null,
    val total_pay_amount: String? = null,
    val paid_amount: String? = null,
    val unpaid_amount: String? = null,
)
