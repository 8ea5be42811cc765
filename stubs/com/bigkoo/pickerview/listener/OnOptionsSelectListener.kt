// Stand-in for Android-PickerView's com.bigkoo.pickerview.listener.OnOptionsSelectListener: the chosen index per column.
package com.bigkoo.pickerview.listener

import android.view.View

fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?)
}
