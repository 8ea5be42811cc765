package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.config.pageSize
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.SortApi
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Sort

class SortViewModel : BaseViewModel() {

    private val api = ApiFactory.create(SortApi::class.java)

    val listLiveData = MutableLiveData<MutableList<Sort>>()

    /**
     * Each load replaces the value with that one page, never the combined list.
     */
    val goodsLiveData = MutableLiveData<List<Goods>>()

    /**
     * The next page to request, counting from 1. A refresh sets it back to 1; after two successful
     * loads it is 3.
     */
    var page = 1

    fun getCategoryList() {
        api.getCategoryList()
            .compose(applySchedulers())
            .subscribe({
                // Copied into a MutableList, since that is the type listLiveData holds.
                listLiveData.value = it.data.toMutableList()
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * Page and rows are sent as strings, as in search.
     */
    fun listsByCategory(refresh: Boolean, categoryId: String) {
        // Without a refresh, the page after the last one loaded is requested.
        if (refresh) page = 1
        val map = mapOf(
            "category_id" to categoryId,
            "page" to "$page",
            "rows" to pageSize
        )
        // page only advances on success, so a failed load asks for the same page again.
        api.listsByCategory(map)
            .compose(applySchedulers())
            .subscribe({
                goodsLiveData.value = it.data
                // Advanced after posting, so observers still see page 1 for the first page.
                ++page
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

}
