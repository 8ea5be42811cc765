/*
 * Holds a set of money and income figures with a date, each a nullable String that defaults to
 * null.
 */
package com.raltazo.jewelry.entity.mine

data class Achievement (
    val personal_money: String? = null,
    val team_money: String? = null,
    val income: String? = null,
    val push_income:String? = null,
    val personal_income :String? = null,
    val level_income: String? = null,
    val team_income :String? = null,
    val date:String?=null
)
