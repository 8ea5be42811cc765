/*
 * Holds update details as nullable strings; version_code and enforce are strings too, so numeric
 * or boolean use needs parsing.
 */
package com.raltazo.jewelry.entity

data class Update(
    val id:String?=null,
    val version_code:String?=null,
    val new_version:String?=null,
    val content:String?=null,
    val download_url:String?=null,
    val enforce:String?=null
)
