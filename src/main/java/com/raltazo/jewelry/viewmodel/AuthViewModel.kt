/*
 * Sends bank-card and face verification requests through MineApi and publishes the results to
 * LiveData, following the same subscribe, handleThrowable and disposes pattern used in the other
 * view models.
 */
package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.entity.mine.FaceInfo

class AuthViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    /**
     * Shared by bankAuth and describeVerifyResult, so an observer cannot tell from the value alone
     * which request produced it; it is typed Any to hold either response.
     */
    val authLiveData = MutableLiveData<Any>()

    val faceLiveData = MutableLiveData<FaceInfo>()

    /**
     * All six arguments go into the request map unchanged under fixed keys; no input is checked
     * here.
     */
    fun bankAuth(name: String, card: String, bank: String, phone: String, code: String, ticket: String) {
        val map = mapOf(
            "real_name" to name,
            "card" to card,
            "bank" to bank,
            "phone" to phone,
            "code" to code,
            "ticket" to ticket
        )
        val disposable = api.bankAuth(map)
            .compose(applySchedulers())
            .subscribe({
                authLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun describeVerifyToken(metaInfo: String) {
        val map = mapOf("meta_info" to metaInfo)
        val disposable = api.describeVerifyToken(map)
            .compose(applySchedulers())
            .subscribe({
                faceLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }

    fun describeVerifyResult(certifyId: String) {
        val map = mapOf("certify_id" to certifyId)
        val disposable = api.describeVerifyResult(map)
            .compose(applySchedulers())
            .subscribe({
                authLiveData.value = it.data
            }, ::handleThrowable)

        disposes.add(disposable)
    }
}
