/*
 * Drives the SMS verification step shared by login, forgotten password and mobile binding. One of
 * three companion starters puts the mobile, a Type value and a SendCode ticket into the intent.
 * initViewModel copies the mobile and ticket into LoginViewModel and observes its countdown and
 * result LiveData. The entered code is routed by the Type extra. Login and bind pass it to the
 * view model, whose result code picks the next screen before this activity finishes. Forget hands
 * the ticket to ResetPasswordActivity.
 */
package com.raltazo.jewelry.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.code.VerificationCodeView
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.login.SendCode
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.raltazo.jewelry.viewmodel.JUMP_HOME
import com.raltazo.jewelry.viewmodel.JUMP_SET_INVITE
import com.raltazo.jewelry.viewmodel.JUMP_SET_PASSWORD
import com.raltazo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_input_verify_code.*
import razerdp.util.KeyboardUtils

/**
 * 输入验证码
 */
class InputVerifyCodeActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_input_verify_code) {

    /**
     * The int, not the enum, travels in the intent. Every reader compares against these ints and
     * falls back to LOGIN when the extra is absent.
     */
    enum class Type(val type: Int) {
        LOGIN(0),
        FORGET(1),
        BIND(2)
    }

    companion object {
        private const val EXTRA_MOBILE = "mobile"
        private const val EXTRA_TYPE = "type"

        /**
         * The three starters differ only in the Type int they put. Each attaches the ticket under
         * "EXTRA_KEY", which initViewModel requires, and applies newTask only when the context is
         * not an Activity.
         */
        fun login(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, InputVerifyCodeActivity::class.java)
                .singleTop()
                .putExtra(EXTRA_MOBILE, mobile)
                .putExtra(EXTRA_TYPE, Type.LOGIN.type)
                .putExtra("EXTRA_KEY", ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        fun forget(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, InputVerifyCodeActivity::class.java)
                .singleTop()
                .putExtra(EXTRA_MOBILE, mobile)
                .putExtra(EXTRA_TYPE, Type.FORGET.type)
                .putExtra("EXTRA_KEY", ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        fun bind(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, InputVerifyCodeActivity::class.java)
                .singleTop()
                .putExtra(EXTRA_MOBILE, mobile)
                .putExtra(EXTRA_TYPE, Type.BIND.type)
                .putExtra("EXTRA_KEY", ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    /**
     * viewModels returns a Lazy, so the instance is reached through value everywhere below.
     */
    override val viewModel = viewModels<LoginViewModel>()

    override fun initUI() {
        edtCode.setOnCodeFinishListener(listener)
        // Resend does nothing while mobile is null. Otherwise the purpose string is picked from
        // the Type extra: for example, a FORGET start (1) sends "change_password_verification" for
        // this mobile.
        tvCountDown.setOnClickListener {
            viewModel.value.mobile?.run {
                viewModel.value.sendCode(
                    when (intent.getIntExtra(EXTRA_TYPE, Type.LOGIN.type)) {
                        Type.LOGIN.type -> "login_confirmation"
                        Type.FORGET.type -> "change_password_verification"
                        Type.BIND.type -> "information_change_verification"
                        else -> ""
                    }, this
                )
            }
        }
    }

    override fun initData() {
        viewModel.value.mobile?.let {
            tvSendMobile.text = buildSpannedString {
                append(getString(R.string.send_format))
                color(ContextCompat.getColor(this@InputVerifyCodeActivity, R.color.YC1)) {
                    append(it)
                }
            }
        }
        // A fresh count of 60 feeds the countdown observer in initViewModel, which keeps resend
        // disabled until the count reaches zero.
        viewModel.value.countdownStart(60)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.mobile = intent.getStringExtra(EXTRA_MOBILE)
        // The unchecked cast throws if the ticket extra is missing, so every start path must
        // supply a SendCode.
        viewModel.value.codeTicketLiveData.value = intent.getSerializableExtra("EXTRA_KEY") as SendCode
        viewModel.value.countdownLiveData.observe(this, Observer {
            // A positive count such as 42 shows resend_format with 42 and disables the button.
            // Null or zero restores the coloured resend text and re-enables it.
            if (it != null && it > 0) {
                tvCountDown.text = getString(R.string.resend_format, it)
                tvCountDown.isEnabled = false
            } else {
                tvCountDown.text = buildSpannedString {
                    color(ContextCompat.getColor(this@InputVerifyCodeActivity, R.color.BA8)) {
                        append(getString(R.string.resend_hint_1))
                    }
                    append(getString(R.string.resend))
                }
                tvCountDown.isEnabled = true
            }
        })
        // Each known result code opens its matching screen. finish runs after the when for every
        // emitted value, including values that match no branch.
        viewModel.value.loginSuccessLiveData.observe(this, Observer {
            if (KeyboardUtils.isOpen()) {
                KeyboardUtils.close(this)
            }
            when (it) {
                JUMP_BIND_MOBILE -> {
                    //绑定手机号界面
                    startActivity(
                        Intent(
                            this@InputVerifyCodeActivity,
                            BindMobileActivity::class.java
                        ).singleTop()
                    )
                }
                JUMP_SET_PASSWORD -> {
                    //设置密码界面
                    startActivity(
                        Intent(
                            this@InputVerifyCodeActivity,
                            SetPasswordActivity::class.java
                        ).singleTop()
                    )
                }
                JUMP_SET_INVITE -> {
                    //绑定邀请码界面
                    startActivity(
                        Intent(
                            this@InputVerifyCodeActivity,
                            InviteCodeActivity::class.java
                        ).singleTop()
                    )
                }
                // Only the home jump adds newTask and clearTask; the other jumps use singleTop.
                JUMP_HOME -> {
                    //跳转首页
                    startActivity(
                        Intent(
                            this@InputVerifyCodeActivity,
                            MainActivity::class.java
                        ).newTask().clearTask()
                    )
                }
            }
            finish()
        })
    }

    private val listener = object : VerificationCodeView.OnCodeFinishListener {
        override fun onTextChange(view: View, content: String?) {}

        // Called once the code view is filled. Login and bind ignore null content. Forget does not
        // call the view model: it writes the code into the held ticket object and passes that on,
        // or an empty SendCode if no ticket is held.
        override fun onComplete(view: View, content: String?) {
            when (intent.getIntExtra(EXTRA_TYPE, Type.LOGIN.type)) {
                Type.LOGIN.type -> content?.run { viewModel.value.codeLogin(this) }
                Type.FORGET.type -> {
                    ResetPasswordActivity.start(this@InputVerifyCodeActivity,
                        intent.getStringExtra(EXTRA_MOBILE) ?: "",
                        viewModel.value.codeTicketLiveData.value?.apply { code = content } ?: SendCode())
                }
                Type.BIND.type -> {
                    content?.run { viewModel.value.bindMobile(this) }
                }
            }
        }
    }

}
