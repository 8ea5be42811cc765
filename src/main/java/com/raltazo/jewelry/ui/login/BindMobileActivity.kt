/*
 * Lets the user enter a mobile number, request a verification code for it, and then route onward
 * after login succeeds. Typing in etMobile enables btnGetCode once the text is long enough. The
 * click asks LoginViewModel to send a code under the "information_change_verification" scene. Its
 * ticket opens the bind variant of InputVerifyCodeActivity. A separate observer of
 * loginSuccessLiveData maps each jump value to the next screen and closes this one.
 */
package com.raltazo.jewelry.ui.login

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.clearUserInfo
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.userInfo
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.raltazo.jewelry.viewmodel.JUMP_HOME
import com.raltazo.jewelry.viewmodel.JUMP_SET_INVITE
import com.raltazo.jewelry.viewmodel.JUMP_SET_PASSWORD
import com.raltazo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_bind_mobile.*
import razerdp.util.KeyboardUtils

class BindMobileActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_bind_mobile) {
    override val viewModel: Lazy<LoginViewModel> = viewModels<LoginViewModel>()
    override fun initUI() {
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The null/empty check runs first, so length is only read on real text; 10
                // characters keeps the button disabled and 11 or more enables it, with no upper
                // limit or digit check.
                btnGetCode.isEnabled = !s.isNullOrEmpty() && s.length >= 11
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })

        btnGetCode.setOnClickListener {
            // The scene key passed here is what separates this request from the password-reset
            // flow, which sends the same call with a different key.
            viewModel.value.sendCode("information_change_verification", etMobile.text.toString())
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // The number handed on with the ticket is read from the field again when the ticket
        // arrives, not taken from the click.
        viewModel.value.codeTicketLiveData.observe(this) {
            InputVerifyCodeActivity.bind(this, etMobile.text.toString(), it)
        }
        viewModel.value.loginSuccessLiveData.observe(this, Observer {
            // The keyboard is closed before navigating so it does not stay open over the next
            // screen.
            if (KeyboardUtils.isOpen()) {
                KeyboardUtils.close(this)
            }
            // 1: bind mobile, 2: set password, 3: invite code, 4: go to main screen
            when (it) {
                JUMP_BIND_MOBILE -> {
                    // JUMP_BIND_MOBILE reopens this same screen; singleTop avoids stacking a
                    // duplicate if it is already on top.
                    startActivity(Intent(this, BindMobileActivity::class.java).singleTop())
                }
                JUMP_SET_PASSWORD -> {
                    startActivity(Intent(this, SetPasswordActivity::class.java).singleTop())
                }
                JUMP_SET_INVITE -> {
                    startActivity(Intent(this, InviteCodeActivity::class.java).singleTop())
                }
                JUMP_HOME -> {
                    // newTask plus clearTask empties the existing back stack, so pressing back
                    // from the main screen does not return into the login flow.
                    startActivity(Intent(this, MainActivity::class.java).newTask().clearTask())
                }
            }
            // Reached for every emitted value, including one that matches no branch, so this
            // screen always closes after a login result.
            finish()
        })
    }

    override fun onBackPressed() {
        // Leaving without a bound mobile on the stored user wipes the saved user info before the
        // normal back handling runs.
        if (userInfo?.mobile.isNullOrBlank()) {
            clearUserInfo()
        }
        super.onBackPressed()
    }
}
