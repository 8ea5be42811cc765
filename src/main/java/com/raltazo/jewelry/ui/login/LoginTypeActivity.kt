/*
 * Runs the login screen as one activity that swaps between a mobile-login fragment and an
 * account-login fragment according to the view model's page value. Setup picks the first page,
 * styles SecVerify one-key login and starts its pre-verification. The observers hide or show the
 * loading indicator, swap pages, and route each login result code to the next activity. Back
 * presses step from the account page to the mobile page before the exit hint applies.
 */
package com.raltazo.jewelry.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.raltazo.jewelry.viewmodel.JUMP_HOME
import com.raltazo.jewelry.viewmodel.JUMP_SET_INVITE
import com.raltazo.jewelry.viewmodel.JUMP_SET_PASSWORD
import com.raltazo.jewelry.viewmodel.LoginViewModel
import com.mob.secverify.ResultCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.datatype.UiSettings
import com.mob.secverify.exception.VerifyException
import razerdp.util.KeyboardUtils

class LoginTypeActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_login_type) {

    companion object {
        private const val EXTRA_LOGIN = "login"

        /**
         * A context that is not an activity has no task to join, so the new-task flag is added
         * before starting.
         */
        fun start(context: Context) {
            val intent = Intent(context, LoginTypeActivity::class.java).singleTop()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        fun login(context: Context) {
            val intent = Intent(
                context,
                LoginTypeActivity::class.java
            ).putExtra(EXTRA_LOGIN, true).singleTop()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    override val viewModel = viewModels<LoginViewModel>()

    override fun initData() {
        // LiveData hands its latest value to an observer once it is active, so the page observer
        // shows the mobile fragment whether it attaches before or after this assignment.
        viewModel.value.pageLiveData.value = Type.MOBILE
        SecVerify.setUiSettings(
            UiSettings.Builder()
                .setNumberBold(true)
                .setNumberSizeId(R.dimen.one_key_number_size)
                .setSwitchAccText(R.string.other_account_login)
                .setSwitchAccColorId(R.color.YD6)
                .setImmersiveTheme(true)
                .setImmersiveStatusTextColorBlack(true)
                .setCheckboxHidden(true)
                .setAgreementColorId(R.color.YD6)
                .setAgreementTextSize(12)
                .setLoginBtnImgId(R.drawable.selector_btn)
                .setLoginBtnTextId(R.string.login_one_key)
                .setLoginBtnTextColorId(R.color.B11)
                .setLoginBtnTextSize(16)
                .setAgreementBaseTextColorId(R.color.B40)
                .build()
        )
        // Pre-verification has empty success and failure handlers, so its outcome changes nothing
        // on this screen.
        SecVerify.preVerify(object : ResultCallback<Void?> {
            override fun initCallback(callback: ResultCallback.Callback<Void?>) {
                callback.onComplete { _: Void? -> }
                callback.onFailure { _: VerifyException? -> }
            }
        })
    }

    override fun initViewModel() {
        super.initViewModel()
        // Every posted message ends the loading state, so the indicator does not outlive a request
        // that reports a message.
        viewModel.value.showMessageLiveData.observe(this) {
            hideLoading()
        }
        viewModel.value.subscribeWeChatLogin()
        // Only MOBILE and ACCOUNT switch fragments; any other value, null included, keeps the
        // current page.
        viewModel.value.pageLiveData.observe(this) {
            when (it) {
                Type.MOBILE -> showFragment(mobileFragment)
                Type.ACCOUNT -> showFragment(accountFragment)
                else -> {
                }
            }
        }
        viewModel.value.loginSuccessLiveData.observe(this) {
            hideLoading()
            if (KeyboardUtils.isOpen()) KeyboardUtils.close(this)
            // The codes 1 to 4 each pick the next screen, and any other value opens nothing.
            // JUMP_HOME opens MainActivity with newTask and clearTask, so back cannot return to the
            // login screens.
            when (it) {
                JUMP_BIND_MOBILE -> {
                    startActivity(Intent(this, BindMobileActivity::class.java).singleTop())
                }
                JUMP_SET_PASSWORD -> {
                    startActivity(Intent(this, SetPasswordActivity::class.java).singleTop())
                }
                JUMP_SET_INVITE -> {
                    startActivity(Intent(this, InviteCodeActivity::class.java).singleTop())
                }
                JUMP_HOME -> {
                    startActivity(Intent(this, MainActivity::class.java).newTask().clearTask())
                }
            }
        }
        // A non-null value is passed to showLoading, and null hides the indicator.
        viewModel.value.loadingLiveData.observe(this) {
            if (it != null)
                showLoading(it)
            else hideLoading()
        }
    }

    /**
     * Each page is built on first use and then reused, so switching hides and shows the same
     * instance.
     */
    private val mobileFragment by lazy { LoginMobileFragment() }
    private val accountFragment by lazy { LoginAccountFragment() }

    /**
     * Starts at 0, so the first back press always falls outside the exit window.
     */
    private var lastBackPressMillis: Long = 0

    /**
     * Hides every fragment in the manager, then shows the target if it was added before or else
     * adds it to the container capped at RESUMED, all in one commit. An already added and visible
     * target returns early, so repeated page values build no transaction.
     */
    private fun showFragment(fragment: Fragment) {
        if (fragment.isAdded && fragment.isVisible) { return }
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        for (item in fragmentManager.fragments) transaction.hide(item)
        if (fragment.isAdded) { transaction.show(fragment) }
        else transaction.add(R.id.container, fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        transaction.commit()
    }

    override fun onBackPressed() {
        // From the account page, back returns to the mobile page and does not count toward the
        // exit window.
        if (viewModel.value.pageLiveData.value == Type.ACCOUNT) {
            viewModel.value.pageLiveData.value = Type.MOBILE
            return
        }
        // A second back press within 2.5 s leaves the screen
        val millis = System.currentTimeMillis()
        // Example: a press at 10000 ms stores 10000 and shows the hint. A press at 12000 ms (gap
        // 2000) leaves. A press at 13000 ms (gap 3000) instead stores 13000 and shows the hint
        // again.
        if (millis - lastBackPressMillis < 2500) {
            super.onBackPressed()
        } else {
            lastBackPressMillis = millis
            toast(R.string.exit_hint)
        }
    }

    enum class Type {
        MOBILE,
        ACCOUNT,
    }
}
