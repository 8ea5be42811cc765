/*
 * Holds an order's ids, payment types, order details and stage; each may be null.
 */
package com.raltazo.jewelry.entity.mine

data class BillPayInfo(
    val orders_id: String? = null,
    val order_num: String? = null,
    val pay_type: List<String>? = null,
    val order: BillOrderInfo? = null,
    val stage: BillStageInfo? = null,
)
