/*
 * Runs the password-setting screen. The done button is enabled only once the field holds at least
 * 8 characters, and tapping it passes the text to LoginViewModel. The observer registered in
 * initViewModel then reads loginSuccessLiveData, picks the next screen and closes this one. Skip
 * opens the invite code screen without sending any password.
 */
package com.raltazo.jewelry.ui.login

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.JUMP_BIND_MOBILE
import com.raltazo.jewelry.viewmodel.JUMP_HOME
import com.raltazo.jewelry.viewmodel.JUMP_SET_INVITE
import com.raltazo.jewelry.viewmodel.JUMP_SET_PASSWORD
import com.raltazo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_set_password.*
import razerdp.util.KeyboardUtils

/**
 * 设置密码
 */
class SetPasswordActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_set_password) {

    /**
     * viewModels() scopes the LoginViewModel to this activity, and it is created on the first read
     * of .value.
     */
    override val viewModel: Lazy<LoginViewModel> = viewModels()

    override fun initUI() {
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Length is checked on every edit, e.g. "abc12345" (8 chars) enables the button, 7
                // chars or an empty or null field disables it, and no upper limit is applied.
                btnDone.isEnabled = !s.isNullOrEmpty() && s.length >= 8
            }

        })

        btnDone.setOnClickListener {
            // Sending the password is the only submit step here; the result arrives through
            // loginSuccessLiveData observed in initViewModel.
            viewModel.value.setPassword(etPassword.text.toString())
        }

        // Skipping never calls the view model, so nothing is saved before leaving.
        tvSkip.setOnClickListener {
            startActivity(Intent(this@SetPasswordActivity, InviteCodeActivity::class.java).singleTop())
            finish()
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // The observer is tied to this activity's lifecycle and runs once for each value
        // delivered, closing the keyboard first if it is shown.
        viewModel.value.loginSuccessLiveData.observe(this, {
            if (KeyboardUtils.isOpen()) {
                KeyboardUtils.close(this)
            }
            // The when has no else branch, so an unknown value starts no screen but still reaches
            // finish() below.
            when (it) {
                JUMP_BIND_MOBILE -> {    // 绑定手机
                    startActivity(Intent(this@SetPasswordActivity, BindMobileActivity::class.java).singleTop())
                }
                JUMP_SET_PASSWORD -> {    // 完善密码
                    // JUMP_SET_PASSWORD reopens this same screen as a new instance, since the
                    // current one finishes below.
                    startActivity(Intent(this@SetPasswordActivity, SetPasswordActivity::class.java).singleTop())
                }
                JUMP_SET_INVITE -> {    // 输入邀请码
                    startActivity(Intent(this@SetPasswordActivity, InviteCodeActivity::class.java).singleTop())
                }
                // Only the home branch uses newTask().clearTask() instead of singleTop().
                JUMP_HOME -> {    // 直接进入app
                    startActivity(
                        Intent(
                            this@SetPasswordActivity,
                            MainActivity::class.java
                        ).newTask().clearTask()
                    )
                }
            }
            // finish() runs after every delivered value, whichever branch was taken.
            finish()
        })
    }
}
