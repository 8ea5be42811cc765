/*
 * Holds one order's details: amounts, stages, buyer contact and address, shipping, status, times
 * and its goods list.
 */
package com.raltazo.jewelry.entity.mine

/**
 * Every field is nullable with a null default, so absent values stay null; amounts and most times
 * are strings and must be parsed before arithmetic, while close_time and delivery_time are Long,
 * separate from the string deliver_time.
 */
data class OrderDetail(
    val id:String? = null,
    val orders_id:String? = null,
    val user1_id:String? = null,
    val order_num:String? = null,
    val total_amount:String? = null,
    val total_stage:String? = null,
    val date_stage:String? = null,
    val amount_stage:String? = null,
    val overdue_rate:String? = null,
    val name:String? = null,
    val mobile:String? = null,
    val province:String? = null,
    val city:String? = null,
    val district:String? = null,
    val address:String? = null,
    val express_type:String? = null,
    val express_num:String? = null,
    val remark:String? = null,
    val status:String? = null,
    val create_time:String? = null,
    val deliver_time:String? = null,
    val received_time:String? = null,
    val province_text:String? = null,
    val city_text:String? = null,
    val district_text:String? = null,
    val close_time:Long? = null,
    val delivery_time:Long? = null,
    val goods_list:List<OrderGoods>? = null,
)
