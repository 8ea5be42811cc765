package com.raltazo.jewelry.viewmodel

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.Application
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.RxBus
import com.raltazo.common.bus.ThirdLoginEvent
import com.raltazo.common.extension.userInfo
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Update
import com.raltazo.jewelry.entity.Upload
import com.raltazo.jewelry.entity.login.SendCode
import com.raltazo.jewelry.entity.mine.Custom
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.entity.mine.NewsData
import io.reactivex.rxjava3.core.Observable

/**
 * Profile, settings, collection, messages and WeChat bind. Results arrive on LiveData; failures go
 * through handleThrowable.
 */
class MineViewModel : BaseViewModel() {

    private val api = ApiFactory.create(MineApi::class.java)

    val myInfoData = MutableLiveData<MineData>()

    val updateLiveData = MutableLiveData<Update>()

    /**
     * Set when the server version is not newer than this app, so the screen can say it is the
     * latest.
     */
    val updateSuccessLiveData = MutableLiveData<Any>()

    val codeTicketLiveData = MutableLiveData<SendCode>()

    /**
     * true after a profile, mobile, password or collection change was accepted.
     */
    val editInfoData = MutableLiveData<Boolean>()

    val myLikeListData = MutableLiveData<MutableList<Goods>>()

    val newsData = MutableLiveData<MutableList<NewsData>>()

    val newsInfoData = MutableLiveData<NewsData>()

    val contactLiveData = MutableLiveData<MutableList<Custom>>()

    val bindLiveData = MutableLiveData<Any>()

    /**
     * The uploaded avatar; its url list holds the server paths.
     */
    val avatarLiveData = MutableLiveData<Upload>()

    fun getMyInfo() {
        api.getMyInfo()
            .compose(applySchedulers())
            .subscribe({
                myInfoData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * type "1" asks for the Android release. A newer version_code than this app's versionCode
     * posts updateLiveData; otherwise updateSuccessLiveData.
     */
    fun version() {
        api.version("1")
            .compose(applySchedulers())
            .subscribe({
                val app = Application.instance
                val current = PackageInfoCompat.getLongVersionCode(
                    app.packageManager.getPackageInfo(app.packageName, 0)
                )
                if ((it.data.version_code?.toLongOrNull() ?: 0L) > current) {
                    updateLiveData.value = it.data
                } else {
                    updateSuccessLiveData.value = it.data
                }
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun sendCode(scene: String, mobile: String) {
        api.sendCode(scene, mobile)
            .compose(applySchedulers())
            .subscribe({
                // The ticket is read back by bindMobile.
                codeTicketLiveData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun forgetPasswd(mobile: String, code: String, password: String, ticket: String) {
        val map = mapOf(
            "mobile" to mobile,
            "password" to password,
            "code" to code,
            "ticket" to ticket
        )
        api.forgetPasswd(map)
            .compose(applySchedulers())
            .subscribe({
                editInfoData.value = true
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * Uses the ticket of the last sendCode, which is the one sent to the new mobile; oldCode and
     * oldTicket are those sent to the current mobile, which the server checks as well.
     */
    fun bindMobile(mobile: String, code: String, oldCode: String, oldTicket: String) {
        val map = mapOf(
            "mobile" to mobile,
            "code" to code,
            "ticket" to (codeTicketLiveData.value?.ticket ?: ""),
            "old_code" to oldCode,
            "old_ticket" to oldTicket
        )
        api.bindMobile(map)
            .compose(applySchedulers())
            .subscribe({
                // The cached user takes the new mobile, so screens reading it show the change.
                Application.instance.userInfo?.let { userInfo ->
                    userInfo.mobile = mobile
                    Application.instance.userInfo = userInfo
                }
                editInfoData.value = true
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun getMyLikeList() {
        api.getMyLikeList()
            .compose(applySchedulers())
            .subscribe({
                myLikeListData.value = it.data.toMutableList()
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * ids is a comma-joined list of goods ids.
     */
    fun multiUnlike(ids: String) {
        api.multiUnlike(mapOf("ids" to ids))
            .compose(applySchedulers())
            .subscribe({
                editInfoData.value = true
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun getMySysMsg() {
        api.getMySysMsg()
            .compose(applySchedulers())
            .subscribe({
                newsData.value = it.data.toMutableList()
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * Reading a message also marks it read on the server.
     */
    fun readSysMsg(id: Int) {
        api.readSysMsg(mapOf("sysmsg_id" to id))
            .compose(applySchedulers())
            .subscribe({
                newsInfoData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun getContact() {
        api.getContact()
            .compose(applySchedulers())
            .subscribe({
                contactLiveData.value = it.data.toMutableList()
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * Binds WeChat with the auth code that WXEntryActivity posts. Call once, since each call adds
     * another subscription; a failed or cancelled auth posts nothing.
     */
    fun subscribeWeChatBind() {
        RxBus.toObservable(ThirdLoginEvent::class.java)
            .filter { it.success }
            // A failed bind is reported and ends only itself, so a later WeChat answer binds.
            .flatMap {
                api.bindWeChat(it.code).compose(applySchedulers())
                    .onErrorResumeNext { e -> handleThrowable(e); Observable.empty() }
            }
            .compose(applySchedulers())
            .subscribe({
                bindLiveData.value = it
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun uploadAvatar(paths: List<String?>) {
        uploadImages(paths.filterNotNull())
            .compose(applySchedulers())
            .subscribe({
                avatarLiveData.value = it.data
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * Sends the nickname and the avatar: a newly uploaded one if there is one, else the current
     * one. Nothing is sent before the profile has loaded.
     */
    fun editMyInfo(data: MineData?) {
        data ?: return
        val map = mapOf(
            "nickname" to (data.nickname ?: ""),
            "avatar" to (data.uploadAvatar ?: data.avatar ?: "")
        )
        api.editMyInfo(map)
            .compose(applySchedulers())
            .subscribe({
                editInfoData.value = true
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

}
