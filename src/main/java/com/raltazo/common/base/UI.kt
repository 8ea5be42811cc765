/*
 * Contract for screens: UI setup, loading indicator, permission requests with callbacks.
 */
package com.raltazo.common.base

interface UI {
    fun initUI()

    fun showLoading()

    fun hideLoading()

    fun getPermission(permissions: Array<String>, allow: () -> Unit, denied: () -> Unit)

}
