/*
 * Loads and updates an agent's status, sales figures, sub-agents, withdrawal settings and superior
 * links through MineApi, and publishes each result into its own LiveData for the screen to
 * observe. Every request method follows one pattern: it builds a parameter map, composes the
 * request with applySchedulers, and on success writes either the response data or a fixed code
 * into a LiveData. Errors go to handleThrowable, and each subscription is added to disposes. Two
 * methods instead listen on RxBus, so changes posted elsewhere reach the same LiveData. The page
 * counter is shared by both paged lists.
 */
package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.ProxyEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.bus.WithdrawEvent
import com.raltazo.common.config.Constant
import com.raltazo.common.config.pageSize
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.entity.mine.Achievement
import com.raltazo.jewelry.entity.mine.Agent
import com.raltazo.jewelry.entity.mine.AgentCenter
import com.raltazo.jewelry.entity.mine.AgentInfo
import com.raltazo.jewelry.entity.mine.ProxyInfo
import com.raltazo.jewelry.entity.mine.SubAgent
import com.raltazo.jewelry.entity.mine.Withdraw
import com.raltazo.jewelry.entity.mine.WithdrawRecord

/**
 * These codes are written into withdrawStateLiveData and carried by WithdrawEvent, so one observer
 * can tell which withdrawal action finished; the four values are distinct, running from 1 to 4.
 */
const val ALI_BIND = 1

const val WX_BIND = 2

const val BANK_BIND = 3

const val SUCCESS = 4

class AgentViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    val statusLiveData = MutableLiveData<Agent>()

    val centerLiveData = MutableLiveData<AgentCenter>()

    val centerListLiveData = MutableLiveData<List<AgentInfo>>()

    val subListLiveData = MutableLiveData<List<SubAgent>>()

    val achievementLiveData = MutableLiveData<List<Achievement>>()

    val withdrawRecordLiveData = MutableLiveData<List<WithdrawRecord>>()

    val withdrawLiveData = MutableLiveData<Withdraw>()

    /**
     * Typed Any because it receives codes from withdrawal, from the bind methods and from
     * WithdrawEvent on the bus.
     */
    val withdrawStateLiveData = MutableLiveData<Any>()

    val proxyListLiveData = MutableLiveData<List<ProxyInfo>>()

    /**
     * Holds either the data returned by addMyAgent or a whole ProxyEvent from the bus, so
     * observers must check which one they got.
     */
    val proxyStateLiveData = MutableLiveData<Any>()

    /**
     * One counter serves both getSubUserOrders and withdrawalList. A refresh resets it to 1 and
     * each successful page adds one, so after a refresh load and one further load it reads 3.
     */
    var page = 1

    fun getAgentStatus() {
        val disposable = api.getAgentStatus()
            .compose(applySchedulers())
            .subscribe({
                statusLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun toBeAgent(inviteCode: String) {
        val map = mapOf("invite_code" to inviteCode)
        val disposable = api.toBeAgent(map)
            .compose(applySchedulers())
            .subscribe({
                // Success publishes a locally built Agent rather than response data, so observers
                // of statusLiveData see the change without another getAgentStatus call.
                statusLiveData.value = Agent("2")
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun getAgentCenter() {
        val disposable = api.getAgentCenter()
            .compose(applySchedulers())
            .subscribe({
                centerLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun getSubUserOrders(refresh: Boolean, years: String, month: String) {
        if (refresh) {
            // Only a refresh goes back to the first page; otherwise the request asks for the page
            // after the last successful one.
            page = 1
        }

        // Here the page is sent as a string and rows uses the top-level pageSize, unlike
        // withdrawalList, which sends an Int page and Constant.pageSize.
        val map = mapOf("years" to years, "month" to month, "page" to "$page", "rows" to pageSize)
        val disposable = api.getSubUserOrders(map)
            .compose(applySchedulers())
            .subscribe({
                centerListLiveData.value = it.data
                // The counter advances only on success, so a failed load leaves it unchanged and a
                // retry asks for the same page. The LiveData receives only this page's items, not
                // a merged list.
                page++
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun mySubAgent() {
        val disposable = api.mySubAgent()
            .compose(applySchedulers())
            .subscribe({
                subListLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun totalSalesStatistics(searchYear: String) {
        val map = mapOf("search_year" to searchYear)
        val disposable = api.totalSalesStatistics(map)
            .compose(applySchedulers())
            .subscribe({
                achievementLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun withdrawalList(refresh: Boolean) {
        if (refresh) {
            page = 1
        }

        val map = mapOf("page" to page, "rows" to Constant.pageSize)
        val disposable = api.withdrawalList(map)
            .compose(applySchedulers())
            .subscribe({
                withdrawRecordLiveData.value = it.data
                page++
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun withdrawalPreview() {
        val disposable = api.withdrawalPreview()
            .compose(applySchedulers())
            .subscribe({
                withdrawLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun withdrawal(money: String, type: String) {
        val map = mapOf("money" to money, "withdrawal_type" to type)
        val disposable = api.withdrawal(map)
            .compose(applySchedulers())
            .subscribe({
                // Only the SUCCESS code is published; the response body is ignored.
                withdrawStateLiveData.value = SUCCESS
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun bindBankCard(name: String, bankName: String, bankSub: String, bankNumber: String) {
        val map = mapOf(
            "withdrawal_name" to name,
            "withdrawal_bank_name" to bankName,
            "withdrawal_bank_sub" to bankSub,
            "withdrawal_bank_num" to bankNumber
        )
        val disposable = api.bindBankCard(map)
            .compose(applySchedulers())
            .subscribe({
                withdrawStateLiveData.value = BANK_BIND
                // Besides updating this instance directly, the code is posted on the bus so that
                // any subscription set up by subscribeChange can receive it.
                RxBus.post(WithdrawEvent(BANK_BIND))
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun bindAliPayAccount(name: String, account: String) {
        val map = mapOf("alipay_name" to name, "alipay_account" to account)
        val disposable = api.bindAliPayAccount(map)
            .compose(applySchedulers())
            .subscribe({
                withdrawStateLiveData.value = ALI_BIND
                RxBus.post(WithdrawEvent(ALI_BIND))
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun subscribeChange() {
        val disposable = RxBus.toObservable(WithdrawEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                // Each call adds another subscription, so calling this twice delivers every event
                // twice. A bind in this same instance sets the value once directly and again
                // through this path.
                withdrawStateLiveData.value = it.type
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun getMySuperior() {
        val disposable = api.getMySuperior()
            .compose(applySchedulers())
            .subscribe({
                proxyListLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun addMyAgent(inviteCode: String) {
        val map = mapOf("invite_code" to inviteCode)
        val disposable = api.addMyAgent(map)
            .compose(applySchedulers())
            .subscribe({
                proxyStateLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun subscribeProxyChange() {
        val disposable = RxBus.toObservable(ProxyEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                // The event object itself is stored rather than a field of it, which is why
                // proxyStateLiveData is typed Any.
                proxyStateLiveData.value = it
            }, ::handleThrowable)

        disposes.add(disposable)
    }

}
