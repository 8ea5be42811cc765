@file:JvmName("AddressViewModelKt")

package com.raltazo.jewelry.viewmodel

/**
 * Codes posted to changeLiveData by add, edit and delete; keep them distinct.
 */
const val ADD: Int = 1
const val MODIFY: Int = 2
const val DELETE: Int = 3
