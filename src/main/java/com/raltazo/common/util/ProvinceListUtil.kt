/*
 * Loads province, city and area data from the bundled region.json asset and reshapes it into the
 * parallel nested lists that a three-level linked picker uses.
 */
package com.raltazo.common.util

import android.content.Context
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object ProvinceListUtil {

    @Throws(IOException::class)
    fun getProvinceList(context: Context): List<ProvinceEntity> {
        val builder = StringBuilder()
        val reader = BufferedReader(InputStreamReader(context.assets.open("region.json")))
        while (true) {
            // readLine drops line breaks, which the JSON does not need, so the joined text parses
            // the same way.
            val line = reader.readLine() ?: break
            builder.append(line)
        }
        reader.close()
        val gson = Gson()
        val provinceArray = gson.fromJson(builder.toString(), Array<ProvinceEntity>::class.java)
        return provinceArray.asList()
    }

    /**
     * Index i of cityUIList holds the cities of province i, and areaUIList[i][j] holds the areas
     * of city j in province i; for example, two provinces with 3 and 1 cities give city lists of
     * sizes 3 and 1, and areas shaped [[a,b,c],[d]].
     */
    fun getProvinceUIList(provinceList: List<ProvinceEntity>): ProvinceUIData {
        val cityUIList = ArrayList<List<CityEntity>>()
        val areaUIList = ArrayList<List<List<AreaEntity>>>()
        provinceList.forEach {
            val cityAreaList = ArrayList<List<AreaEntity>>()
            cityUIList.add(it.cityList)
            it.cityList.forEach { city ->
                cityAreaList.add(city.areaList)
            }
            areaUIList.add(cityAreaList)
        }
        return ProvinceUIData(provinceList, cityUIList, areaUIList)
    }
}
