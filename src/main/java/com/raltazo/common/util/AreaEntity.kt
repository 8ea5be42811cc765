package com.raltazo.common.util

import com.contrarywind.interfaces.IPickerViewData

/**
 * Area option for a picker, which displays areaName, empty by default.
 */
data class AreaEntity(val id: Int, val areaName: String = "") : IPickerViewData {
    override fun getPickerViewText(): String = areaName
}
