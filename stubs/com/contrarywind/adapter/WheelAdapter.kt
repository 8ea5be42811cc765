// Stand-in for Android-PickerView's com.contrarywind.adapter.WheelAdapter: the items of a WheelView.
package com.contrarywind.adapter

interface WheelAdapter<T> {
    fun getItemsCount(): Int

    fun getItem(index: Int): T

    fun indexOf(o: T?): Int
}
