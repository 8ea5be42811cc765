/*
 * Manages a user's shipping addresses and a province list for the address forms. Fetch, add, edit,
 * delete and set-default requests go through MineApi, and each subscription is added to disposes.
 * Fetched data goes to addressLiveData or listLiveData. Successful add, edit and delete calls post
 * an Int code to changeLiveData. subscribeAddress forwards RxBus AddressChangeEvent objects into
 * that same LiveData. Province data is parsed off the main thread and stored in two fields, so
 * read them only after getProvinceFromAssets has delivered.
 */
package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.AddressChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.extension.toast
import com.raltazo.common.network.ApiFactory
import com.raltazo.common.util.ProvinceEntity
import com.raltazo.common.util.ProvinceListUtil
import com.raltazo.common.util.ProvinceUIData
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.entity.mine.Address
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import razerdp.basepopup.BasePopupSDK

/**
 * changeLiveData receives these codes after a successful add, edit or delete; setDefaultAddress
 * posts no code.
 */
const val ADD: Int = 1
const val MODIFY: Int = 2
const val DELETE: Int = 3

class AddressViewModel : BaseViewModel() {

    /**
     * Null until getProvinceFromAssets delivers; provinceUIData is derived from this list in the
     * same callback.
     */
    var provinceList: List<ProvinceEntity>? = null
    var provinceUIData: ProvinceUIData? = null
    private val api = ApiFactory.create(MineApi::class.java)
    /**
     * Typed Any because it holds both the Int codes above and AddressChangeEvent objects from
     * subscribeAddress.
     */
    val changeLiveData: MutableLiveData<Any> = MutableLiveData() // 改变结果
    val addressLiveData: MutableLiveData<Address> = MutableLiveData()
    val listLiveData: MutableLiveData<List<Address>> = MutableLiveData()


    /**
     * With the default empty id the request map is empty, while a non-empty id is sent under "id".
     * The result replaces addressLiveData.
     */
    fun getUserAddress(id: String = "") {
        val map = HashMap<String, String>()
        if (id.isNotEmpty()) {
            map["id"] = id
        }
        disposes.add(api.getUserAddress(map)
            .compose(applySchedulers())
            .subscribe({
                addressLiveData.value = it.data
            }, { e ->
                handleThrowable(e)
            }))
    }

    fun getAddressList() {
        disposes.add(api.getAddressList()
            .compose(applySchedulers())
            .subscribe({
                listLiveData.value = it.data
            }, { e ->
                handleThrowable(e)
            }))
    }

    /**
     * All fields are sent as given, with no validation here; isDefault goes out as the string
     * under "is_default".
     */
    fun addAddress(name: String, mobile: String, province: String, city: String, district: String, address: String, isDefault: String) {
        val map = mapOf(
            Pair("name", name),
            Pair("mobile", mobile),
            Pair("province", province),
            Pair("city", city),
            Pair("district", district),
            Pair("address", address),
            Pair("is_default", isDefault)
        )

        disposes.add(api.addAddress(map)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = ADD
            }, { e ->
                handleThrowable(e)
            }))
    }

    /**
     * Sends the same keys as addAddress plus "id", and posts MODIFY instead of ADD.
     */
    fun editAddress(id: String, name: String, mobile: String, province: String, city: String, district: String, address: String, isDefault: String) {
        val map = mapOf(
            Pair("id", id),
            Pair("name", name),
            Pair("mobile", mobile),
            Pair("province", province),
            Pair("city", city),
            Pair("district", district),
            Pair("address", address),
            Pair("is_default", isDefault)
        )
        disposes.add(api.editAddress(map)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = MODIFY
            }, { e ->
                handleThrowable(e)
            }))
    }

    /**
     * An empty id shows a toast and sends no request. Success updates no LiveData, so observers
     * are not told the default changed.
     */
    fun setDefaultAddress(id: String) {
        if (id.isEmpty()) {
            toast("地址无效")
            return
        }
        val map = mapOf(
            Pair("id", id)
        )
        disposes.add(api.setDefaultAddress(map)
            .compose(applySchedulers())
            .subscribe({

            }, { e ->
                handleThrowable(e)
            }))
    }

    /**
     * Uses the same empty-id guard as setDefaultAddress; only a successful delete posts DELETE.
     */
    fun delAddress(id: String) {
        if (id.isEmpty()) {
            toast("地址无效")
            return
        }
        val map = mapOf(
            Pair("id", id)
        )
        disposes.add(api.delAddress(map)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = DELETE
            }, { e ->
                handleThrowable(e)
            }))
    }

    fun getProvinceFromAssets() {
        // Emits a single list and never calls onComplete; parsing uses the application context
        // held by BasePopupSDK.
        val disposable = Observable.create<List<ProvinceEntity>> { emitter ->
            emitter.onNext(ProvinceListUtil.getProvinceList(BasePopupSDK.getApplication()))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                provinceList = it
                // Uses the list assigned on the line above, so provinceUIData always matches the
                // current provinceList.
                provinceUIData = ProvinceListUtil.getProvinceUIList(provinceList!!)
            }, {
                // Errors are only printed, so both province fields keep their previous values,
                // which are null if no load has succeeded.
                it.printStackTrace()
            })
        disposes.add(disposable)
    }

    fun subscribeAddress() {
        // Every call adds another subscription, so calling this twice posts each event to
        // changeLiveData twice.
        disposes.add(RxBus.toObservable(AddressChangeEvent::class.java)
            .compose(applySchedulers())
            .subscribe({
                changeLiveData.value = it
            }, { e ->
                handleThrowable(e)
            }))
    }

}
