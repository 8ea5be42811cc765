// Stand-in for Android-PickerView's com.contrarywind.interfaces.IPickerViewData: the text a picker row shows.
package com.contrarywind.interfaces

interface IPickerViewData {
    fun getPickerViewText(): String
}
