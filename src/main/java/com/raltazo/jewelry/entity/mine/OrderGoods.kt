/*
 * Describes one goods item of an order, with every field a nullable string.
 */
package com.raltazo.jewelry.entity.mine

data class OrderGoods(
    val goods_id:String? = null,
    val name:String? = null,
    val specs:String? = null,
    val price:String? = null,
    val image:String? = null,
)
