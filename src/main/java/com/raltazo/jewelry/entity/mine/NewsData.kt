/*
 * Holds one news message record; every field has a default, and implementing Serializable lets
 * instances be written with Java serialization.
 */
package com.raltazo.jewelry.entity.mine

import java.io.Serializable

data class NewsData(
    val content:String? = null,
    val create_time:String? = null,
    val id:Int = 0,
    val is_jump: Int = 0,
    val is_read: Int = 0,
    val jump_params:String? = null,
    val jump_url: String? = null,
    val title:String? = null
):Serializable
