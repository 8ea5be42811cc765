// Stand-in for Android-PickerView's com.bigkoo.pickerview.builder.OptionsPickerBuilder: only the calls the app makes.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    private var titleText: String? = null
    private var titleColor: Int? = null
    private var titleBgColor: Int? = null

    fun setTitleText(text: String) = apply { titleText = text }

    fun setTitleColor(color: Int) = apply { titleColor = color }

    fun setTitleBgColor(color: Int) = apply { titleBgColor = color }

    fun <T> build() = OptionsPickerView<T>(context, listener).also { view ->
        view.titleText = titleText
        titleColor?.let { view.titleColor = it }
        titleBgColor?.let { view.titleBgColor = it }
    }
}
