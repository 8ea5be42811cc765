/*
 * Holds a status and a remark, both optional text defaulting to null.
 */
package com.raltazo.jewelry.entity.mine

data class Agent(
    val status:String?=null,
    val remark:String?=null
)
