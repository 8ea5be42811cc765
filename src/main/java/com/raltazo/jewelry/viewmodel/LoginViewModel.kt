/*
 * Runs the code, password, one-key and WeChat logins, along with sending codes, setting and
 * resetting passwords, binding a mobile or invite code, and fetching agreement texts through
 * LoginApi. On success, every login path and every binding step calls loginSuccess. That method
 * stores the token and user on Application and posts a JUMP_* value naming the next step.
 * codeLogin and bindMobile read the mobile property and the ticket left in codeTicketLiveData by
 * sendCode, and send empty strings when either is missing.
 */
package com.raltazo.jewelry.viewmodel

import androidx.lifecycle.MutableLiveData
import com.raltazo.common.base.Application
import com.raltazo.common.base.BaseViewModel
import com.raltazo.common.bus.RxBus
import com.raltazo.common.bus.ThirdLoginEvent
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.common.network.ApiFactory
import com.raltazo.common.network.base.Response
import com.raltazo.jewelry.R
import com.raltazo.jewelry.apis.LoginApi
import com.raltazo.jewelry.entity.login.SendCode
import com.raltazo.jewelry.entity.login.UserInfo
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import io.reactivex.rxjava3.core.Observable

/**
 * Values posted to loginSuccessLiveData. loginSuccess picks the first whose condition holds, in
 * this order: bind mobile, set password, invite code, home.
 */
const val JUMP_BIND_MOBILE = 1

const val JUMP_SET_PASSWORD = 2

const val JUMP_SET_INVITE = 3

const val JUMP_HOME = 4

class LoginViewModel : BaseViewModel() {

    /**
     * Read by codeLogin and bindMobile. bindMobile also copies it into the stored user, so a null
     * here leaves that user's mobile blank.
     */
    var mobile: String? = null
    private val api = ApiFactory.create(LoginApi::class.java)
    val pageLiveData = MutableLiveData<LoginTypeActivity.Type>()
    val codeTicketLiveData = MutableLiveData<SendCode>()
    val loginSuccessLiveData = MutableLiveData<Int>()
    val agreementLiveData = MutableLiveData<String>()
    val privacyLiveData = MutableLiveData<String>()
    val resetLiveData = MutableLiveData<Boolean>()

    fun codeLogin(code: String) {
        // login_type 2 marks the code login (accountLogin sends 1, oneKeyLogin sends 4).
        val map = mapOf<String, String>(
            "login_type" to "2",
            "mobile" to (mobile ?: ""),
            "code" to code,
            "ticket" to (codeTicketLiveData.value?.ticket ?: "")
        )
        api.login(map)
            .compose(applySchedulers())
            .subscribe({
                loginSuccess(it.data)
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun accountLogin(mobile: String, password: String) {
        val map = mapOf(
            "login_type" to "1",
            "mobile" to mobile,
            "password" to password
        )
        api.login(map)
            .compose(applySchedulers())
            .subscribe({
                loginSuccess(it.data)
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun oneKeyLogin(token: String, opToken: String, operator: String) {
        val map = mapOf(
            "login_type" to "4",
            "token" to token,
            "opToken" to opToken,
            "operator" to operator,
            "md5" to ""
        )
        api.login(map)
            .compose(applySchedulers())
            .subscribe({
                loginSuccess(it.data)
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun sendCode(scene: String, mobile: String) {
        api.sendCode(scene, mobile)
            .compose(applySchedulers())
            .subscribe({
                // This ticket is what codeLogin and bindMobile send later. A failed send keeps the
                // previous ticket.
                codeTicketLiveData.value = it.data
                //发送验证码成功后触发倒计时
                countdownStart(60)
            }, {
                handleThrowable(it)
            }).run {
                disposes.add(this)
            }
    }

    fun setPassword(password: String) {
        api.setPassword(password)
            .compose(applySchedulers())
            .subscribe({
                // Only the locally stored user is changed. Clearing the flag lets loginSuccess
                // pass the set-password check. If no user is stored, nothing is posted.
                Application.instance.userInfo?.let { userInfo ->
                    userInfo.is_first_login_set_pass = "0"
                    userInfo.is_need_set_pass = "0"
                    loginSuccess(userInfo)
                }
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun bindMobile(code: String) {
        api.bindMobile(mobile ?: "", code, codeTicketLiveData.value?.ticket ?: "")
            .compose(applySchedulers())
            .subscribe({
                // With a non-blank mobile, loginSuccess moves past the bind-mobile step. A null
                // mobile posts JUMP_BIND_MOBILE again.
                Application.instance.userInfo?.let { userInfo ->
                    userInfo.mobile = mobile
                    loginSuccess(userInfo)
                }
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun bindInviteCode(inviteCode: String) {
        api.bindInvite(inviteCode)
            .compose(applySchedulers())
            .subscribe({
                Application.instance.userInfo?.let {
                    // Storing the code lets loginSuccess skip JUMP_SET_INVITE, unless inviteCode
                    // is blank.
                    it.first_login_invite = inviteCode
                    loginSuccess(it)
                }
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun userAgreement() {
        api.userAgreement()
            .compose(applySchedulers())
            .subscribe({
                // The agreement text arrives in the res field of the response data.
                agreementLiveData.value = it.data.res
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    fun subscribeWeChatLogin() {
        // Each call adds another RxBus listener to disposes, so a single event would then trigger
        // one login per listener.
        RxBus.toObservable(ThirdLoginEvent::class.java)
            .flatMap {
                if (it.success) {
                    loadingLiveData.value =
                        Application.instance.getString(R.string.login_wx)
                    // A failed request is reported here and ends only itself, so later WeChat
                    // answers still log in.
                    api.weChatLogin(it.code).compose(applySchedulers())
                        .onErrorResumeNext { e -> handleThrowable(e); Observable.empty() }
                } else {
                    // A failed event clears the loading text. It then emits a response with null
                    // data and code 404, which the subscriber below ignores.
                    loadingLiveData.value = null
                    Observable.just(Response(null).apply { code = 404 })
                }
            }
            .compose(applySchedulers())
            .subscribe({
                // A null check here filters out the placeholder from the failure branch, so only
                // real user data logs in.
                it.data?.let {
                    loginSuccess(it)
                }
            }, {
                handleThrowable(it)
            }).run {
                disposes.add(this)
            }
    }

    fun forgetPassword(mobile: String, password: String, ticket: SendCode) {
        // A missing code or ticket on the SendCode is sent as an empty string.
        api.forgetPassword(mobile, password, ticket.code ?: "", ticket.ticket ?: "")
            .compose(applySchedulers())
            .subscribe({
                //记录重置密码成功
                resetLiveData.value = true
            }, {
                handleThrowable(it)
            }).run {
                disposes.add(this)
            }
    }

    fun getPrivacy(type: String) {
        api.getConfig(type)
            .compose(applySchedulers())
            .subscribe({
                // Every type posts to the same LiveData, so when several are requested, the last
                // answer to arrive wins.
                privacyLiveData.value = it.data.value
            }, {
                handleThrowable(it)
            }).run { disposes.add(this) }
    }

    /**
     * The token and user are stored before the step is chosen, so setPassword, bindMobile and
     * bindInviteCode find this user on Application. Example: a user with a mobile,
     * is_first_login_set_pass "1" and no invite gets JUMP_SET_PASSWORD. Once setPassword clears
     * the flag, the same user gets JUMP_SET_INVITE.
     */
    private fun loginSuccess(userInfo: UserInfo) {
        Application.instance.token = userInfo.token
        Application.instance.userInfo = userInfo
        when {
            userInfo.mobile.isNullOrBlank() -> {
                //需要绑定手机号
                loginSuccessLiveData.value = JUMP_BIND_MOBILE
            }

            // Only the exact string "1" counts. Null or any other value passes on to the invite
            // check.
            userInfo.is_first_login_set_pass == "1" -> {
                //需要设置密码
                loginSuccessLiveData.value = JUMP_SET_PASSWORD
            }

            userInfo.first_login_invite.isNullOrBlank() -> {
                //需要设置邀请码
                loginSuccessLiveData.value = JUMP_SET_INVITE
            }

            else -> {
                loginSuccessLiveData.value = JUMP_HOME
            }
        }
    }

}
