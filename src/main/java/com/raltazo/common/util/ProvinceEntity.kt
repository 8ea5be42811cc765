/*
 * A province record parsed from region JSON, whose "citys" key fills cityList; the picker shows
 * provinceName as the text for each row.
 */
package com.raltazo.common.util

import com.contrarywind.interfaces.IPickerViewData
import com.google.gson.annotations.SerializedName

data class ProvinceEntity(
    val provinceId: Int,
    val provinceName: String = "",
    @SerializedName("citys") val cityList: List<CityEntity> = arrayListOf()
) : IPickerViewData {
    override fun getPickerViewText(): String {
        return provinceName
    }
}
