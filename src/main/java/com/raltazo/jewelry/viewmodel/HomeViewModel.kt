/*
 * Loads the home banners and paged goods lists through HomeApi and publishes each result to
 * LiveData. getIndex and search share one page counter. Refresh resets it to 1, and each
 * successful response advances it, so a failed request leaves the same page to be asked for again.
 */
package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.config.Constant
import com.raltazo.common.config.pageSize
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.HomeApi
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.home.Banner

class HomeViewModel : BaseViewModel() {

    val bannerLiveData = MutableLiveData<List<Banner>>()
    val listLiveData = MutableLiveData<List<Goods>>()
    private val api = ApiFactory.create(HomeApi::class.java)
    /**
     * Shared by getIndex and search, so calling one after the other without refresh carries on
     * from the other's page number.
     */
    var page = 1

    /**
     * Result and error both go through BaseViewModel; the subscription is tracked in disposes
     * for disposal.
     */
    fun getIndexBanner() {
        api.getIndexBanner()
            .compose(applySchedulers())
            .subscribe({
                bannerLiveData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }

    }

    fun getIndex(refresh: Boolean) {
        if (refresh) page = 1
        val map = mapOf(
            "page" to page,
            "rows" to Constant.pageSize
        )
        api.getIndex(map)
            .compose(applySchedulers())
            .subscribe({
                // Each response replaces the value, so observers get one page at a time rather
                // than a growing list.
                listLiveData.value = it.data
                // Advanced only on success: after pages 1 and 2 load, page is 3.
                ++page
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun search(refresh: Boolean, content: String) {
        if (refresh) page = 1
        val map = mapOf(
            "search_content" to content,
            "page" to "$page",
            "rows" to pageSize
        )
        api.search(map)
            .compose(applySchedulers())
            .subscribe({
                listLiveData.value = it.data
                ++page
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }

    }

}
