package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.CartChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.ProductApi
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.mine.OrderDetail

/**
 * Product detail, like, add to cart and order submit. like and addShoppingCart load the detail
 * again, since the heart and the cart badge are read from productLiveData.
 */
class ProductViewModel : BaseViewModel() {

    /**
     * The service is built once per view model, and every call below goes through it.
     */
    private val api = ApiFactory.create(ProductApi::class.java)

    val productLiveData = MutableLiveData<Goods>()

    val orderLiveData = MutableLiveData<OrderDetail>()

    fun getProductDetail(id: String) {
        api.getProductDetail(mapOf("id" to id))
            .compose(applySchedulers())
            .subscribe({
                // This replaces the whole Goods, so the heart and the cart badge are redrawn from
                // the server's state.
                productLiveData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun like(id: String) {
        api.like(mapOf("id" to id))
            .compose(applySchedulers())
            .subscribe({
                // The heart is not flipped locally. The shown state is always whatever the
                // reloaded detail returns.
                getProductDetail(id)
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun addShoppingCart(id: String) {
        api.addShoppingCart(mapOf("id" to id))
            .compose(applySchedulers())
            .subscribe({
                // The cart list reloads on this event.
                RxBus.post(CartChangeEvent())
                getProductDetail(id)
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * goodsIds is a comma-joined list of goods ids. Goods ordered from the cart leave it, so the
     * cart is told to reload.
     */
    fun submit(addressId: String, goodsIds: String, remark: String) {
        // The keys are the request's field names. remark is sent even when it is empty.
        val map = mapOf(
            "address_id" to addressId,
            "goods_ids" to goodsIds,
            "remark" to remark
        )
        api.submit(map)
            .compose(applySchedulers())
            .subscribe({
                // The cart event is posted first, then the order is published to its observers.
                RxBus.post(CartChangeEvent())
                orderLiveData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

}
