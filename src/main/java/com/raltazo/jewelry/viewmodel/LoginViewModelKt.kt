package com.raltazo.jewelry.viewmodel

/**
 * Routing results posted to loginSuccessLiveData by LoginViewModel.
 */
const val JUMP_BIND_MOBILE = 1

const val JUMP_SET_PASSWORD = 2

const val JUMP_SET_INVITE = 3

const val JUMP_HOME = 4
