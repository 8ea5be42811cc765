/*
 * Bundles one user's account, profile, document-image and status data into a single value object
 * whose fields are all optional, with a few left reassignable after construction.
 */
package com.raltazo.jewelry.entity.login

/**
 * Every parameter defaults to null, so UserInfo() or any named subset is valid and readers must
 * null-check each field. Flags are Strings, not Booleans. mobile, first_login_invite,
 * is_need_set_pass, is_first_login_set_pass and openid are var and feed the generated equals and
 * hashCode. Reassigning one changes equality, so avoid mutating an instance held in a hash-based
 * set or map key; use copy() for the val fields.
 */
data class UserInfo(val id: String? = null, val username: String? = null,
                    val nickname: String? = null, var mobile: String? = null,
                    val avatar: String? = null, val idcard_num: String? = null,
                    val idcard_images: List<String>? = null,
                    val house_certificate_images: List<String>? = null,
                    val driving_license_images: List<String>? = null,
                    val house_fund_images: List<String>? = null,
                    val bank_statement_images: List<String>? = null,
                    val carte_vital_images: List<String>? = null,
                    val live_license_images: List<String>? = null,
                    val others_images: List<String>? = null,
                    val address: String? = null, val workplace: String? = null,
                    val gender: String? = null, val pid: String? = null,
                    val level: String? = null,
                    var first_login_invite: String? = null, //是否第一次登录 输入邀请码
                    val invite_str: String? = null,
                    val rank_str: String? = null,
                    val token: String? = null,
                    val status: String? = null,
                    val credit_information: String? = null,
                    val authentication_status: String? = null,
                    val identity_status: String? = null,

                    val is_withdrawal: String? = null,
                    var is_need_set_pass: String? = null,
                    var is_first_login_set_pass: String? = null,
                    var openid: String? = null)
