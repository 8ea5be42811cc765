/*
 * Holds payment details; every field is nullable and defaults to null.
 */
package com.raltazo.jewelry.entity

data class BillPay(
    val pay_type: String? = null,
    val funds_num: String? = null,
    val orders_id: String? = null,
    val order_num: String? = null,
    val data: Any? = null
    )
