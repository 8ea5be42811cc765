/*
 * Holds send-code request identifiers plus a code that can be set later.
 */
package com.raltazo.jewelry.entity.login

import java.io.Serializable

data class SendCode(
    val requestId: String? = null,
    val callId: String? = null,
    val ticket: String? = null
) : Serializable{
    /**
     * Declared in the class body, so equals, hashCode, toString and copy ignore it.
     */
    var code:String? = null
}
