// Stand-in for Matisse's com.zhihu.matisse.filter.Filter: the app's rule for which items Matisse's grid may select.
package com.zhihu.matisse.filter

import android.content.Context
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.IncapableCause
import com.zhihu.matisse.internal.entity.Item

/**
 * Lacks the needFiltering helper and the MIN, MAX and K size constants of Matisse's Filter.
 */
abstract class Filter {
    protected abstract fun constraintTypes(): Set<MimeType>

    abstract fun filter(context: Context, item: Item?): IncapableCause?
}
