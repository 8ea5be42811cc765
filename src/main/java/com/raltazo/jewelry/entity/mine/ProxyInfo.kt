/*
 * Holds an id, username and rank text, each nullable and null by default.
 */
package com.raltazo.jewelry.entity.mine

data class ProxyInfo(
    val id:String? = null,
    val username:String? = null,
    val rank_str:String? = null
)
