// Stand-in for Android-PickerView's com.bigkoo.pickerview.view.TimePickerView: one column per field the type shows
// (year, month, day, hour, minute, second), each limited to the range; starts at the current time.
package com.bigkoo.pickerview.view

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(
    context: Context,
    private val listener: OnTimeSelectListener,
    private val type: BooleanArray,
    start: Calendar?,
    end: Calendar?
) : BasePickerView(context) {
    companion object {
        private val FIELDS = intArrayOf(
            Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
        )
        private val LABELS = arrayOf("年", "月", "日", "时", "分", "秒")
    }

    private val start = start ?: Calendar.getInstance().apply { set(1900, 0, 1, 0, 0, 0) }
    private val end = end ?: Calendar.getInstance().apply { set(2100, 11, 31, 23, 59, 59) }
    private val date = Calendar.getInstance()
    private val pickers = arrayOfNulls<NumberPicker>(FIELDS.size)

    override fun addColumns(columns: LinearLayout) {
        pickers.fill(null)
        FIELDS.forEachIndexed { i, field ->
            if (type.getOrElse(i) { false })
                pickers[i] = column(columns).apply { setOnValueChangedListener { _, _, v -> select(field, v) } }
        }
        refresh()
    }

    private fun select(field: Int, value: Int) {
        val day = date.get(Calendar.DAY_OF_MONTH)
        date.set(Calendar.DAY_OF_MONTH, 1)
        date.set(field, value)
        if (field != Calendar.DAY_OF_MONTH)
            date.set(Calendar.DAY_OF_MONTH, minOf(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)))
        refresh()
    }

    /** Keeps the date within the range and gives each column the values the range allows under the ones before it. */
    private fun refresh() {
        if (date.before(start)) date.timeInMillis = start.timeInMillis
        if (date.after(end)) date.timeInMillis = end.timeInMillis
        var atStart = true
        var atEnd = true
        FIELDS.forEachIndexed { i, field ->
            val min = if (atStart) start.get(field) else date.getActualMinimum(field)
            val max = if (atEnd) end.get(field) else date.getActualMaximum(field)
            pickers[i]?.run {
                displayedValues = null
                minValue = 0
                maxValue = max
                minValue = min
                // labelled values ("2020年", months from 1), as NumberPicker's input filter lets a formatter show digits only
                displayedValues = Array(max - min + 1) { "${if (field == Calendar.MONTH) min + it + 1 else min + it}${LABELS[i]}" }
                value = date.get(field)
                wrapSelectorWheel = false
            }
            atStart = atStart && date.get(field) == start.get(field)
            atEnd = atEnd && date.get(field) == end.get(field)
        }
    }

    override fun returnData(submit: View) {
        listener.onTimeSelect(date.time, submit)
    }
}
