/*
 * Loads a user's orders, bills and overdue records through RxJava API calls and pushes each result
 * into a LiveData field for the screen to observe. Every subscription except the one in
 * savePicture is added to `disposes`, and every failure goes through `handleThrowable`. The three
 * paged loaders share one `page` counter and one `listStatusLiveData`, and each adds rows to its
 * own list. Cancel and confirm post an `OrderStatusChangeEvent` on RxBus.
 * `subscribeOrderStatusChange` and the other subscribe methods relay bus events back into
 * LiveData.
 */
package com.raltazo.jewelry.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.OrderStatusChangeEvent
import com.raltazo.common.bus.ProxyEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.config.Constant
import com.raltazo.common.network.ApiFactory
import com.raltazo.common.network.HttpClient
import com.raltazo.common.network.NetWorkError
import com.raltazo.common.util.ImageUtils
import com.raltazo.common.util.PayResult
import com.raltazo.jewelry.R
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.apis.OrderApi
import com.raltazo.jewelry.entity.BillPay
import com.raltazo.jewelry.entity.ListStatusParams
import com.raltazo.jewelry.entity.mine.BillDetail
import com.raltazo.jewelry.entity.mine.BillHistory
import com.raltazo.jewelry.entity.mine.BillPayInfo
import com.raltazo.jewelry.entity.mine.BillStatistics
import com.raltazo.jewelry.entity.mine.MineAgent
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.entity.mine.OrderDetail
import com.raltazo.jewelry.entity.mine.Orders
import com.raltazo.jewelry.entity.mine.OverdueHistory
import com.raltazo.jewelry.ui.order.OrderListActivity
import io.reactivex.rxjava3.core.Observable
import java.math.BigDecimal
import java.math.RoundingMode
import okhttp3.Request

class OrderViewModel : BaseViewModel() {

    private val api = ApiFactory.create(OrderApi::class.java)
    /**
     * Created on first use, and used only by `getMyInfo`.
     */
    private val mineApi by lazy { ApiFactory.create(MineApi::class.java) }

    /**
     * Rows build up across pages and are cleared only when a restart fetch succeeds, so a failed
     * refresh keeps the rows already shown.
     */
    val orderList by lazy { mutableListOf<Orders>() }
    val historyList by lazy { mutableListOf<BillHistory>() }
    val overdueList by lazy { mutableListOf<OverdueHistory>() }

    /**
     * One counter serves `mineOrderList`, `billHistory` and `overdueHistory`. It is reset to 1 on
     * restart and goes up only after a page succeeds.
     */
    var page = 1

    /**
     * The same `ListStatusParams` object is reused and changed in place, then reassigned so
     * observers are notified. Fields a failure does not touch keep their last success values.
     */
    val listStatusLiveData = MutableLiveData<ListStatusParams>()

    val orderDetailLiveData = MutableLiveData<OrderDetail>()

    /**
     * Exposed only through `subscribeOrderStatusChange`, and also set directly by the two-argument
     * `orderConfirm`.
     */
    private val orderStatusChangeLiveData = MutableLiveData<OrderStatusChangeEvent>()

    /**
     * Exposed only through `subscribeOrderPayStatus`.
     */
    private val orderPayStatusChangeLiveData = MutableLiveData<PayResult>()

    val billDetailLiveData = MutableLiveData<BillDetail>()
    val billStatisticsLiveData = MutableLiveData<BillStatistics>()

    val agentsLiveData = MutableLiveData<List<MineAgent>>()

    val ruleLiveData = MutableLiveData<String>()

    /**
     * Holds 2000 after a successful two-argument `orderConfirm`, or the `NetWorkError` code after
     * a failed one.
     */
    val orderConfirmLiveData = MutableLiveData<Int>()

    val billPayInfoLiveData = MutableLiveData<BillPayInfo>()

    val payInfoLiveData = MutableLiveData<BillPay>()

    /**
     * Typed `Any`; `subscribeProxyChange` fills it with `ProxyEvent` instances from the bus.
     */
    val proxyStateLiveData = MutableLiveData<Any>()

    val mineLiveData = MutableLiveData<MineData>()

    val pdfPageLiveData = MutableLiveData<ByteArray>()

    /**
     * When `restart` is false, this requests the page after the last one that succeeded and
     * appends it to `orderList`. The adapter can then use `startPosition` and `size` to insert
     * just the new rows.
     */
    fun mineOrderList(status: String?, restart: Boolean) {
        if (restart) {
            page = 1
        }
        disposes.add(api.mineOrderList(status, page, Constant.pageSize)
                .compose(applySchedulers())
                .subscribe({
                    val params = listStatusLiveData.value ?: ListStatusParams()
                    params.fetchSuccess = true
                    params.type = if (restart) ListStatusParams.TYPE.RESTART else ListStatusParams.TYPE.LOAD_MORE
                    // A full page means more may follow. With a page size of 10, a reply of 10
                    // rows sets `hasMore` and a reply of 7 clears it.
                    params.hasMore = it.data.size >= Constant.pageSize
                    // On load more this is the orderList size before the new page is added, which
                    // is where the appended rows start.
                    params.startPosition = if (restart) 0 else orderList.size
                    params.size = it.data.size
                    // Clearing happens here, after a successful reply, instead of before the
                    // request.
                    if (restart) orderList.clear()
                    orderList.addAll(it.data)
                    listStatusLiveData.value = params
                    // Incremented only on success, so a failed load more asks for the same page
                    // again.
                    page++
                }, {
                    handleThrowable(it)
                    // On failure only `type` and `fetchSuccess` change. `hasMore`, `startPosition`
                    // and `size` stay as the last success left them.
                    val params = listStatusLiveData.value ?: ListStatusParams()
                    params.type = if (restart) ListStatusParams.TYPE.RESTART else ListStatusParams.TYPE.LOAD_MORE
                    params.fetchSuccess = false
                    listStatusLiveData.value = params
                }))
    }

    fun orderDetail(orderId: String) {
        disposes.add(api.orderDetail(orderId)
                .compose(applySchedulers())
                .subscribe({
                    orderDetailLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * The event goes through RxBus, so every `subscribeOrderStatusChange` subscriber hears of the
     * cancel, not just this instance.
     */
    fun orderCancel(orderId: String) {
        disposes.add(api.orderCancel(orderId)
                .compose(applySchedulers())
                .subscribe({
                    RxBus.post(OrderStatusChangeEvent(orderId, OrderListActivity.Status.USER_CANCEL.type))
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * This one-argument overload reports through the bus. The two-argument overload sets LiveData
     * directly.
     */
    fun orderConfirm(orderId: String) {
        disposes.add(api.orderConfirm(orderId)
                .compose(applySchedulers())
                .subscribe({
                    RxBus.post(OrderStatusChangeEvent(orderId, OrderListActivity.Status.RECEIVE.type))
                }, {
                    handleThrowable(it)
                }))
    }

    fun billDetail(orderId: String) {
        disposes.add(api.billDetail(orderId)
                .compose(applySchedulers())
                .subscribe({
                    billDetailLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * Follows the same paging pattern as `mineOrderList`, but appends to `historyList`.
     */
    fun billHistory(orderId: String?, restart: Boolean) {
        if (restart) {
            page = 1
        }
        disposes.add(api.billHistory(orderId, page, Constant.pageSize)
                .compose(applySchedulers())
                .subscribe({
                    val params = listStatusLiveData.value ?: ListStatusParams()
                    params.fetchSuccess = true
                    params.type = if (restart) ListStatusParams.TYPE.RESTART else ListStatusParams.TYPE.LOAD_MORE
                    params.hasMore = it.data.size >= Constant.pageSize
                    params.startPosition = if (restart) 0 else historyList.size
                    params.size = it.data.size
                    if (restart) historyList.clear()
                    historyList.addAll(it.data)
                    listStatusLiveData.value = params
                    page++
                }, {
                    handleThrowable(it)
                    val params = listStatusLiveData.value ?: ListStatusParams()
                    params.type = if (restart) ListStatusParams.TYPE.RESTART else ListStatusParams.TYPE.LOAD_MORE
                    params.fetchSuccess = false
                    listStatusLiveData.value = params
                }))
    }

    /**
     * Follows the same paging pattern as `mineOrderList`, but appends to `overdueList`.
     */
    fun overdueHistory(orderId: String?, restart: Boolean) {
        if (restart) {
            page = 1
        }
        disposes.add(api.overdueHistory(orderId, page, Constant.pageSize)
                .compose(applySchedulers())
                .subscribe({
                    val params = listStatusLiveData.value ?: ListStatusParams()
                    params.fetchSuccess = true
                    params.type = if (restart) ListStatusParams.TYPE.RESTART else ListStatusParams.TYPE.LOAD_MORE
                    params.hasMore = it.data.size >= Constant.pageSize
                    params.startPosition = if (restart) 0 else overdueList.size
                    params.size = it.data.size
                    if (restart) overdueList.clear()
                    overdueList.addAll(it.data)
                    listStatusLiveData.value = params
                    page++
                }, {
                    handleThrowable(it)
                    val params = listStatusLiveData.value ?: ListStatusParams()
                    params.type = if (restart) ListStatusParams.TYPE.RESTART else ListStatusParams.TYPE.LOAD_MORE
                    params.fetchSuccess = false
                    listStatusLiveData.value = params
                }))
    }

    fun billStatistics(orderId: String?) {
        disposes.add(api.billStatistics(orderId)
                .compose(applySchedulers())
                .subscribe({
                    billStatisticsLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    fun mineAgents() {
        disposes.add(api.mineAgents()
                .compose(applySchedulers())
                .subscribe({
                    agentsLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    fun buyRule() {
        disposes.add(api.buyRule()
                .compose(applySchedulers())
                .subscribe({
                    ruleLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * On success this sets LiveData directly rather than posting on RxBus, so only observers of
     * this instance see the AUDIT status.
     */
    fun orderConfirm(orderId: String, proxyId: String) {
        disposes.add(api.orderConfirm(orderId, proxyId)
                .compose(applySchedulers())
                .subscribe({
                    orderConfirmLiveData.value = 2000
                    orderStatusChangeLiveData.value = OrderStatusChangeEvent(orderId, OrderListActivity.Status.AUDIT.type)
                }, {
                    // Any failure that is not a `NetWorkError` leaves `orderConfirmLiveData` as it
                    // was.
                    if (it is NetWorkError) orderConfirmLiveData.value = it.code
                    handleThrowable(it)
                }))
    }

    /**
     * The discount is worked out before publishing. Example: an unpaid amount of 1000.0 with an
     * advanceRate of 0.3 gives 1000 × 0.7 = 700.00. A missing advanceRate leaves the full unpaid
     * amount, and a missing unpaid amount gives 0.00. If `order` is null, the safe call skips the
     * assignment entirely.
     */
    fun billPayInfo(orderId: String) {
        disposes.add(api.billPayInfo(orderId)
                .compose(applySchedulers())
                .subscribe({
                    // discount = unpaid amount * (1 - advance rate), rounded half-up to 2 decimals
                    it.data.order?.discount_amount = BigDecimal(it.data.order?.unpaid_amount ?: 0.0)
                            .multiply(BigDecimal(1 - (it.data.order?.advanceRate ?: 0.0))).setScale(2, RoundingMode.HALF_UP).toDouble()
                    billPayInfoLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * All four arguments go to the API unchanged as strings, and the reply goes to
     * `payInfoLiveData`.
     */
    fun billPay(orderId: String, payType: String, amount: String, isAdvance: String) {
        disposes.add(api.billPay(orderId, payType, amount, isAdvance)
                .compose(applySchedulers())
                .subscribe({
                    payInfoLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    fun savePicture(context: Context, url: String) {
        ImageUtils.savePicture(context, url)
                .compose(applySchedulers())
                .subscribe({
                    // Success is reported through the inherited `showMessageLiveData` as a
                    // localized string.
                    showMessageLiveData.value = context.getString(R.string.save_picture_success)
                }, {
                    handleThrowable(it)
                })
    }

    /**
     * The blocking `execute()` runs inside `map`, so it happens on whatever scheduler
     * `applySchedulers` sets up. The whole response body is read into memory as bytes.
     */
    fun loadPDF(url: String) {
        disposes.add(Observable.just(url)
                .map {
                    // Uses `url` from the parameter; the mapped value `it` is the same string.
                    HttpClient.imageClient.newCall(Request.Builder().get().url(url).build()).execute().body?.bytes()
                }
                .compose(applySchedulers())
                .subscribe({
                    pdfPageLiveData.value = it
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * The first call here is what creates `mineApi`.
     */
    fun getMyInfo() {
        disposes.add(mineApi.getMyInfo()
                .compose(applySchedulers())
                .subscribe({
                    mineLiveData.value = it.data
                }, {
                    handleThrowable(it)
                }))
    }

    /**
     * Each call adds another bus subscription to `disposes` and returns the same LiveData.
     */
    fun subscribeOrderStatusChange(): MutableLiveData<OrderStatusChangeEvent> {
        disposes.add(RxBus.toObservable(OrderStatusChangeEvent::class.java)
                .compose(applySchedulers())
                .subscribe({
                    orderStatusChangeLiveData.value = it
                }, {
                    handleThrowable(it)
                }))
        return orderStatusChangeLiveData
    }

    /**
     * Each call adds another bus subscription and returns the same LiveData object.
     */
    fun subscribeOrderPayStatus(): MutableLiveData<PayResult> {
        disposes.add(RxBus.toObservable(PayResult::class.java)
                .compose(applySchedulers())
                .subscribe({
                    orderPayStatusChangeLiveData.value = it
                }, {
                    handleThrowable(it)
                }))
        return orderPayStatusChangeLiveData
    }

    /**
     * Returns nothing, so callers observe `proxyStateLiveData` themselves.
     */
    fun subscribeProxyChange() {
        disposes.add(RxBus.toObservable(ProxyEvent::class.java)
                .compose(applySchedulers())
                .subscribe({
                    proxyStateLiveData.value = it
                }, {
                    handleThrowable(it)
                }))
    }

}
