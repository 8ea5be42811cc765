/*
 * Wraps one optional string value, null when none is given.
 */
package com.raltazo.jewelry.entity

data class ConfigData(val value: String? = null)
