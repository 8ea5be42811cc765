/*
 * Holds a bill order's unpaid amount, advance rate and stage number.
 */
package com.raltazo.jewelry.entity.mine

data class BillOrderInfo(
    val unpaid_amount: Double? = null,
    val advanceRate: Double? = null,
    val stage_num: String? = null
){
    /**
     * Declared in the class body rather than the constructor, so equals, hashCode, copy and
     * toString leave it out.
     */
    var discount_amount: Double? = null
}
