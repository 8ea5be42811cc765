/*
 * Holds one contact address, pairing the province, city and district values with their text forms.
 */
package com.raltazo.jewelry.entity.mine

import java.io.Serializable

/**
 * Serializable is satisfied here because every property is a String, including the default flag.
 */
data class Address (
    val id: String? = null,
    val name: String? = null,
    val mobile: String? = null,
    val province: String? = null,
    val province_text: String? = null,
    val city: String? = null,
    val city_text: String? = null,
    val district: String? = null,
    val district_text: String? = null,
    val address: String? = null,
    val is_default: String? = null) : Serializable
