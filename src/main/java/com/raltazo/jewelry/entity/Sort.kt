/*
 * Pairs a nullable name with a nullable Slave list; unlike Slave, it does not implement
 * Serializable.
 */
package com.raltazo.jewelry.entity

data class Sort(
    val name: String? = null,
    val slave: List<Slave>? = null
) {}
