/*
 * Wraps a nullable list of URL strings that defaults to null, not to an empty list.
 */
package com.raltazo.jewelry.entity

data class Upload(
        val url: List<String>? = null
)
