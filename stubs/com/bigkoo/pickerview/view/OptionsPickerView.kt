// Stand-in for Android-PickerView's com.bigkoo.pickerview.view.OptionsPickerView: up to three linked columns, where
// each column lists the items under the ones chosen in the columns before it.
package com.bigkoo.pickerview.view

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

class OptionsPickerView<T> internal constructor(context: Context, private val listener: OnOptionsSelectListener) :
    BasePickerView(context) {
    private var options1: List<T> = emptyList()
    private var options2: List<List<T>>? = null
    private var options3: List<List<List<T>>>? = null
    private val pickers = ArrayList<NumberPicker>()

    fun setPicker(options1Items: List<T>, options2Items: List<List<T>>?, options3Items: List<List<List<T>>>?) {
        options1 = options1Items
        options2 = options2Items
        options3 = options3Items
    }

    override fun addColumns(columns: LinearLayout) {
        pickers.clear()
        val count = if (options3 != null) 3 else if (options2 != null) 2 else 1
        for (i in 0 until count) {
            pickers.add(column(columns).apply { setOnValueChangedListener { _, _, _ -> fill(i + 1) } })
        }
        fill(0)
    }

    /** Refills the columns from [from] on with the items under the choices before them. */
    private fun fill(from: Int) {
        for (i in from until pickers.size) {
            val items = when (i) {
                0 -> options1
                1 -> options2?.getOrNull(pickers[0].value)
                else -> options3?.getOrNull(pickers[0].value)?.getOrNull(pickers[1].value)
            }
            setItems(pickers[i], items ?: emptyList())
        }
    }

    override fun returnData(submit: View) {
        listener.onOptionsSelect(
            pickers[0].value,
            pickers.getOrNull(1)?.value ?: 0,
            pickers.getOrNull(2)?.value ?: 0,
            submit
        )
    }
}
