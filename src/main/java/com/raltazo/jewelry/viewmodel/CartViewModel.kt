/*
 * Loads the shopping cart one page at a time and reports deletions and bus-announced cart changes
 * through changeLiveData. A counter keeps the next page to load between calls.
 */
package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.CartChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.config.Constant
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.CartApi
import com.raltazo.jewelry.entity.Goods

class CartViewModel : BaseViewModel() {

    val listLiveData = MutableLiveData<List<Goods>>()

    val changeLiveData = MutableLiveData<Any>()

    private val api = ApiFactory.create(CartApi::class.java)

    /**
     * After a refresh load succeeds it is 2, so the next non-refresh call fetches page 2; a failed
     * load leaves it as it was.
     */
    var page = 1

    fun getShoppingCartList(refresh: Boolean) {
        if (refresh) {
            page = 1
        }

        val map = mapOf("page" to page, "rows" to Constant.pageSize)
        val disposable = api.getShoppingCartList(map)
            .compose(applySchedulers())
            .subscribe({
                // Only this page's goods are published, so appending them to earlier pages is left
                // to the observer.
                listLiveData.value = it.data
                page++
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun delShoppingCart(ids: String) {
        val map = mapOf("ids" to ids)
        val disposable = api.delShoppingCart(map)
            .compose(applySchedulers())
            .subscribe({
                // DELETE means items were deleted; MODIFY means a CartChangeEvent was seen on the
                // bus. Observers use these values to react differently.
                changeLiveData.value = DELETE
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun subscribeChange() {
        val disposable = RxBus.toObservable(CartChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                // Each call to subscribeChange adds one more subscription, so it should be made
                // once per instance, or each change is reported more than once.
                changeLiveData.value = MODIFY
            }, ::handleThrowable)

        disposes.add(disposable)
    }
}
