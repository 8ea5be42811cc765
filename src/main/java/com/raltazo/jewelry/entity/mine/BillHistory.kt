/*
 * Holds one bill history record's ids, order and stage numbers, amount and status, all as nullable
 * strings.
 */
package com.raltazo.jewelry.entity.mine

data class BillHistory(
    val id: String? = null,
    val orders_id: String? = null,
    val order_num: String? = null,
    val stage_num: String? = null,
    val amount: String? = null,
    val status: String? = null
)
