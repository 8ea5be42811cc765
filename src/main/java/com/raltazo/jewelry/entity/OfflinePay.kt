/*
 * Holds a name, id and QR code string, all nullable and Serializable.
 */
package com.raltazo.jewelry.entity

import java.io.Serializable

data class OfflinePay(
        val name: String? = null,
        val id: String? = null,
        val qr_code: String? = null
) : Serializable
