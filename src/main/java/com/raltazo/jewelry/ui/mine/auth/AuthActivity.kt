/*
 * Collects name, an 18-digit ID card number, bank card, phone and SMS code, then submits them for
 * bank-card verification through AuthViewModel, while LoginViewModel sends the SMS code. A
 * successful send stores the returned ticket, and submit refuses to continue without it, so the
 * code must be requested before submitting. The countdown observer sets the send button's label
 * and enabled state. On success the screen opens AuthSecondActivity and finishes, while the title
 * bar's left button asks for confirmation in a popup before quitting.
 */
package com.raltazo.jewelry.ui.mine.auth

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import com.blankj.utilcode.util.RegexUtils
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.AuthViewModel
import com.raltazo.jewelry.viewmodel.LoginViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class AuthActivity : ViewModelActivity<AuthViewModel>(R.layout.activity_auth) {
    /**
     * Null until codeTicketLiveData emits, and replaced on every later send, so submit always uses
     * the latest one.
     */
    private var ticket: String? = null

    override val viewModel: Lazy<AuthViewModel> = viewModels()

    /**
     * Used only to send the SMS code and to drive the resend countdown.
     */
    private val loginViewModel by viewModels<LoginViewModel>()

    override fun initUI() {
        findViewById<TitleBar>(R.id.titleBar).setLeftClickListener {
            popupQuit.showPopupWindow()
        }

        findViewById<TextView>(R.id.tvSend).setOnClickListener {
            sendCode()
        }
        findViewById<Button>(R.id.btn_auth_put).setOnClickListener {
            submit()
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, using that field's hint as
     * the toast. Only the ID card gets a format check; every other field just has to be non-blank
     * after trimming.
     */
    private fun submit() {
        val name =  findViewById<EditText>(R.id.et_auth_name).text.toString().trim()
        if (name.isEmpty()) {
            toast( findViewById<EditText>(R.id.et_auth_name).hint.toString())
            return
        }
        val idCard = findViewById<EditText>(R.id.et_auth_idcard).text.toString().trim()
        if (idCard.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_idcard).hint.toString())
            return
        } else {
            if (!RegexUtils.isIDCard18(idCard)) {
                toast("请输入正确的身份证号")
                return
            }
        }
        val bank = findViewById<EditText>(R.id.et_auth_card).text.toString().trim()
        if (bank.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_card).hint.toString())
            return
        }
        val phone = findViewById<EditText>(R.id.et_auth_phone).text.toString().trim()
        if (phone.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_phone).hint.toString())
            return
        }
        val code = findViewById<EditText>(R.id.et_auth_code).text.toString().trim()
        if (code.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_code).hint.toString())
            return
        }
        // Without a ticket no send has succeeded on this screen, so a typed code alone cannot be
        // submitted.
        if (ticket.isNullOrEmpty()) {
            toast("请获取验证码")
            return
        }
        // The !! cannot fail because the check above returns on a null or empty ticket.
        viewModel.value.bankAuth(name, idCard, bank, phone, code, ticket!!)
    }

    /**
     * Only checks that the phone is non-blank; its format is not checked here.
     */
    private fun sendCode() {
        val phone = findViewById<EditText>(R.id.et_auth_phone).text.toString().trim()
        if (phone.isEmpty()) {
            toast(findViewById<EditText>(R.id.et_auth_phone).hint.toString())
            return
        }
        loginViewModel.sendCode("bank_auth ", phone)
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any emission counts as success; its value is never read.
        viewModel.value.authLiveData.observe(this@AuthActivity) {
            toast("认证成功")
            AuthSecondActivity.startActivity(this)
            finish()
        }

        loginViewModel.countdownLiveData.observe(this@AuthActivity) {
            // For example, 45 shows resend_format filled with 45 and disables the button, while 0
            // or null restores the resend text and enables it again.
            if (it != null && it > 0) {
                findViewById<TextView>(R.id.tvSend).text = getString(R.string.resend_format, it)
                findViewById<TextView>(R.id.tvSend).isEnabled = false
            } else {
                findViewById<TextView>(R.id.tvSend).text = getString(R.string.resend)
                findViewById<TextView>(R.id.tvSend).isEnabled = true
            }
        }
        loginViewModel.codeTicketLiveData.observe(this) {
            ticket = it.ticket
            toast("发送成功")
        }
    }

    /**
     * Back press and outside taps are turned off, so only Cancel or OK closes it. It is lazy, so
     * the click lambdas refer to popupQuit only after it has been built.
     */
    private val popupQuit: QuickPopup by lazy {
        QuickPopupBuilder.with(this)
            .contentView(R.layout.popup_real_name_quit)
            .config(QuickPopupConfig()
                .backpressEnable(false)
                .outSideDismiss(false)

                .withClick(R.id.tvCancel, {
                    popupQuit.dismiss()
                })
                .withClick(R.id.tvOK, {
                    finish()
                    popupQuit.dismiss()
                }))
            .build()
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AuthActivity::class.java).singleTop())
        }
    }
}
