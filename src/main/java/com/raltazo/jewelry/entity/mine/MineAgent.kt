/*
 * Holds an agent record as an optional id and username, both defaulting to null.
 */
package com.raltazo.jewelry.entity.mine

data class MineAgent(
    val id:String? = null,
    val username: String? = null
)
