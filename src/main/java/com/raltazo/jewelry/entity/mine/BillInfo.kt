/*
 * Carries one bill's order details: amounts, stage count and rate, contact and address, delivery,
 * status and timestamps.
 */
package com.raltazo.jewelry.entity.mine

/**
 * Every field is a nullable String that defaults to null, so amounts, rates and times stay as text
 * and callers must parse them. Province, city and district each have a matching _text field
 * alongside them.
 */
data class BillInfo(
    val id: String? = null,
    val user_id: String? = null,
    val order_num: String? = null,
    val total_amount: String? = null,
    val total_stage: String? = null,
    val date_stage: String? = null,
    val amount_stage: String? = null,
    val overdue_rate: String? = null,
    val name: String? = null,
    val mobile: String? = null,
    val province: String? = null,
    val province_text: String? = null,
    val city: String? = null,
    val city_text: String? = null,
    val district: String? = null,
    val district_text: String? = null,
    val address: String? = null,
    val express_type: String? = null,
    val express_num: String? = null,
    val remark: String? = null,
    val status: String? = null,
    val create_time: String? = null,
    val deliver_time: String? = null,
    val contract: String? = null,
    val received_time: String? = null
)
