/*
 * Holds one banner's title, image and jump settings.
 */
package com.raltazo.jewelry.entity.home

/**
 * All fields default to null, so any of them may be absent.
 */
data class Banner(
    val id: String? = null,
    val title: String? = null,
    val image: String? = null,
    val jump_url: String? = null,
    val is_jump: String? = null,
    val jump_type: String? = null,
    val jump_params: String? = null,
    val category_name: String? = null,
)
