/*
 * Holds one user's account profile as a single Serializable value. Nullable strings default to
 * empty, image lists default to null and numeric statuses default to zero. Only avatar, nickname,
 * important_contacts and uploadAvatar can be reassigned after construction.
 */
package com.raltazo.jewelry.entity.mine

import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 * important_contacts starts as an empty list while the image lists start as null, so readers must
 * handle both.
 */
data class MineData(
    val address: String? = "",
    val authentication_status: Int = 0,
    var avatar: String? = "",
    val bank_statement_images: List<String>? = null,
    val carte_vital_images: List<String>? = null,
    val create_time: Int = 0,
    val credit_information: Int = 0,
    val driving_license_images: List<String>? = null,
    val first_login_invite: String? = "",
    val gender: Int = 0,
    val house_certificate_images: List<String>? = null,
    val house_fund_images: List<String>? = null,
    val id: Int = 0,
    val idcard_images: List<String>? = null,
    val idcard_num: String? = "",
    val identity_status: Int = 0,
    var important_contacts: List<Contact>? = ArrayList<Contact>(),
    val invite_str: String? = "",
    val is_withdrawal: Int = 0,
    val level: Int = 0,
    val level_text: String? = "",
    val live_license_images: List<String>? = null,
    val meiya_id: String? = "",
    val mobile: String? = "",
    val money: String? = "",
    var nickname: String? = "",
    val openid: String? = "",
    val others_images: List<String>? = null,
    val rank_str: String? = "",
    val remark: String? = "",
    val status: Int = 0,
    val token: String? = "",
    val username: String? = "",
    val uupid: String? = "",
    val withdrawal_bank_name: String? = "",
    val withdrawal_bank_num: String? = "",
    val withdrawal_bank_sub: String? = "",
    val withdrawal_name: String? = "",
    val workplace: String? = "",
    val countUnread: String? = "",
) : Serializable {
    // Declared in the body, so equals, hashCode, toString and copy ignore it, and a copy() result
    // has null here.
    var uploadAvatar: String? = null
}
