/*
 * Holds an order's amounts, stage figures and status, plus its goods items; amounts are strings,
 * so any arithmetic must parse them first.
 */
package com.raltazo.jewelry.entity.mine

data class Orders(
    val id: String? = null,
    val order_num: String? = null,
    val total_amount: String? = null,
    val total_stage: String? = null,
    val date_stage: String? = null,
    val amount_stage: String? = null,
    val status: String? = null,
    val paid_stage: String? = null,
    val goods_list: List<OrderGoods>? = null,
)
