/*
 * Pairs a stage number with its unpaid amount, held as a nullable Double.
 */
package com.raltazo.jewelry.entity.mine

data class BillStageInfo(
    val unpaid_amount: Double? = null,
    val stage_num: String? = null,
)
