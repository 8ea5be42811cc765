/*
 * Holds one user's profile fields along with income and stage figures, every field a nullable
 * String defaulting to null.
 */
package com.raltazo.jewelry.entity.mine

data class AgentInfo (
    val id: String? =null,
    val user_id: String? =null,
    val username: String? =null,
    val avatar: String? =null,
    val mobile: String? =null,
    val push_income :String? =null,
    val stage_start: String? =null,
    val paid_stage :String? =null,
    val total_stage :String? =null,
    val status: String? =null
)
