/*
 * Records one list load's outcome: success, reload or append, more pages, and the changed range.
 */
package com.raltazo.jewelry.entity

data class ListStatusParams(
    var fetchSuccess: Boolean = true,
    var type: TYPE = TYPE.RESTART,
    var hasMore: Boolean = true,
    var startPosition: Int = 0,
    var size: Int = 0
) {
    enum class TYPE {
        RESTART,        /*重启加载*/
        LOAD_MORE       /*加载更多*/
    }
}
