// Stand-in for Android-PickerView's com.bigkoo.pickerview.builder.TimePickerBuilder: only the calls the app makes.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    /** Which of year, month, day, hour, minute, second are shown. */
    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null
    private var titleText: String? = null
    private var titleColor: Int? = null
    private var titleSize: Int? = null

    fun setType(type: BooleanArray) = apply { this.type = type }

    fun setRangDate(startDate: Calendar?, endDate: Calendar?) = apply {
        this.startDate = startDate
        this.endDate = endDate
    }

    fun setTitleText(text: String) = apply { titleText = text }

    fun setTitleColor(color: Int) = apply { titleColor = color }

    /** In sp. */
    fun setTitleSize(size: Int) = apply { titleSize = size }

    fun build() = TimePickerView(context, listener, type, startDate, endDate).also { view ->
        view.titleText = titleText
        titleColor?.let { view.titleColor = it }
        titleSize?.let { view.titleSize = it }
    }
}
