/*
 * Shared top-level constants: page sizes as Strings (for request parameters), small counts, bundle
 * key names and request codes used across screens.
 */
package com.raltazo.common.config

const val pageSize = "10"
const val pageSizeTo = "20"

const val COMMON_COUNT_THREE = 3
const val COMMON_COUNT_FOUR = 4
const val COMMON_COUNT_FIVE = 5
const val COMMON_COUNT_TWO = 2
const val COMMON_COUNT = 1
const val COMMON_DEFAULT = 0

const val COMMON_INFO = "common_info"
const val COMMON_KEY = "common_key"
const val COMMON_NAME = "common_name"

/**
 * Request codes must differ from each other so results can be matched to the call that started
 * them.
 */
const val COMMON_INTENT = 666
const val COMMON_REQUEST = 1002
