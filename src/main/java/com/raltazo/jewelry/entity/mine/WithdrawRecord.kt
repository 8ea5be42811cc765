/*
 * Holds one withdrawal record; every field is a nullable string defaulting to null.
 */
package com.raltazo.jewelry.entity.mine

data class WithdrawRecord(
        val money: String? = null,
        val received_money: String? = null,
        val type: String? = null,
        val create_time: String? = null,
        val status: String? = null
)
