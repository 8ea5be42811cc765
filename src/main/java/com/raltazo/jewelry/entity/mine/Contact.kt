/*
 * A contact's id, relationship, sort value, name and mobile; Serializable, so Java object
 * serialization can write it.
 */
package com.raltazo.jewelry.entity.mine

import java.io.Serializable

data class Contact(
    val id: String? = null,
    val relationship: String? = null,
    val sort: String? = null,
    val name: String? = null,
    val mobile: String? = null,
) : Serializable
