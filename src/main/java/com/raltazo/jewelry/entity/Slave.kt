/*
 * Holds id, name and image strings, each defaulting to null, and Serializable.
 */
package com.raltazo.jewelry.entity

import java.io.Serializable

data class Slave(
    val id: String? = null,
    val name: String? = null,
    val image: String? = null
) : Serializable
