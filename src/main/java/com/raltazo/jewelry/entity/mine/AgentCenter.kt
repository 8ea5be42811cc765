/*
 * Holds performance and income figures for two months, all as nullable strings.
 */
package com.raltazo.jewelry.entity.mine

data class AgentCenter(
    val this_month_performance:String?=null,
    val this_month_income:String?=null,
    val on_month_performance:String?=null,
    val on_month_income:String?=null)
