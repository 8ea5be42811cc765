/*
 * Product record that mixes server fields with mutable local flags, and is Serializable.
 */
package com.raltazo.jewelry.entity

import java.io.Serializable

/**
 * Data-class equality includes the var flags, so toggling one makes a copy compare unequal.
 */
data class Goods(
    var isEdit: Boolean = false,//本地编辑
    var isSelect: Boolean = false,//本地选择
    val id: String? = null,
    val name: String? = null,
    val price: String? = null,
    val total_stage: String? = null,
    val amount_stage: String? = null,
    val image: String? = null,
    val images: List<String>? = null,
    val specs: String? = null,
    val detail: String? = null,
    var is_like: Boolean = false,
    var shopping_cart: Int = 0,//是否在购物车
    var selected: Boolean = false //是否选中
): Serializable
