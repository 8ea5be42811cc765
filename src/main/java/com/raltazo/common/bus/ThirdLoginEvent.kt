/*
 * Bus event carrying a third-party login outcome and its code.
 */
package com.raltazo.common.bus

data class ThirdLoginEvent(val success: Boolean, val code: String)
