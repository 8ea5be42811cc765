package com.raltazo.common.util

import com.contrarywind.interfaces.IPickerViewData
import com.google.gson.annotations.SerializedName

/**
 * City option for a picker showing cityName; Gson fills areaList from the JSON key "areas".
 */
data class CityEntity(
    val cityId: Int,
    val cityName: String = "",
    @SerializedName("areas")
    val areaList: MutableList<AreaEntity> = mutableListOf()
) : IPickerViewData {
    override fun getPickerViewText(): String = cityName
}
