/*
 * Carries a payment outcome, which by default is unsuccessful, with an empty description and
 * position zero.
 */
package com.raltazo.common.util

data class PayResult(
    val paySuccess: Boolean = false,
    val payDesc: String = "",
    val uiPosition: Int = 0,
)
