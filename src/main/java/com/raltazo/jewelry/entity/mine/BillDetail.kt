/*
 * Bundles one bill's order info, stage list and statistics, each nullable and defaulting to null.
 */
package com.raltazo.jewelry.entity.mine

data class BillDetail(
    val order_info: BillInfo? = null,
    val stage: List<BillStage>? = null,
    val statistics: BillStatistics? = null
)
