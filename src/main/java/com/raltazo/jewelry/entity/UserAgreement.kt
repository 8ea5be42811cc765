/*
 * Wraps a single nullable res string that defaults to null when absent.
 */
package com.raltazo.jewelry.entity

data class UserAgreement(
    val res: String? = null
)
