/*
 * Bill summary: total, paid and unpaid amounts, paid stage and next pay time, as nullable strings.
 */
package com.raltazo.jewelry.entity.mine

data class BillStatistics(
    val total_pay_amount: String? = null,
    val paid_amount: String? = null,
    val unpaid_amount: String? = null,
    val paid_stage: String? = null,
    val next_pay_time: String? = null,
)
