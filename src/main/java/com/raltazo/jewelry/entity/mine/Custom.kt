/*
 * Name and number pair; both are nullable strings that default to null.
 */
package com.raltazo.jewelry.entity.mine

data class Custom(
    val name: String?=null,
    val number: String?=null,
)
