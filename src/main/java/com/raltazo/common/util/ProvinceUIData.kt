/*
 * Three index-aligned levels of province, city and area lists for a linked picker.
 */
package com.raltazo.common.util

data class ProvinceUIData(
    val provinceUIList: List<ProvinceEntity>,
    val cityUIList: List<List<CityEntity>>,
    val areaUIList: List<List<List<AreaEntity>>>,
)
