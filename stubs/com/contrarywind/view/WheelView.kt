// Stand-in for Android-PickerView's com.contrarywind.view.WheelView: a wheel of the adapter's items, here a
// NumberPicker showing them.
package com.contrarywind.view

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.interfaces.IPickerViewData

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    /** Whether the wheel wraps around from the last item to the first. */
    var isCyclic = true
        set(cyclic) {
            field = cyclic
            wrapSelectorWheel = cyclic
        }

    var adapter: WheelAdapter<*>? = null
        set(adapter) {
            field = adapter
            val items = (0 until (adapter?.getItemsCount() ?: 0)).map { i ->
                adapter!!.getItem(i).let { (it as? IPickerViewData)?.getPickerViewText() ?: it.toString() }
            }
            displayedValues = null
            minValue = 0
            maxValue = maxOf(items.size - 1, 0)
            displayedValues = if (items.isEmpty()) arrayOf("") else items.toTypedArray()
            value = 0
            wrapSelectorWheel = isCyclic
        }

    /** Index of the item at the centre of the wheel. */
    var currentItem: Int
        get() = value
        set(index) {
            value = index
        }

    /** In sp, as the library's WheelView takes it (NumberPicker's own setTextSize takes pixels). */
    override fun setTextSize(size: Float) {
        super.setTextSize(size * resources.displayMetrics.scaledDensity)
    }
}
