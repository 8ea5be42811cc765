// Stand-in for Matisse's com.zhihu.matisse.internal.entity.IncapableCause: why a Filter refuses an item.
package com.zhihu.matisse.internal.entity

class IncapableCause(val form: Int, val message: String) {
    companion object {
        /**
         * Only TOAST here; Matisse's IncapableCause also defines DIALOG and NONE.
         */
        const val TOAST = 0x00
    }
}
