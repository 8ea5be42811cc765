/*
 * Starts a password reset by collecting a mobile number and requesting a verification code for it.
 * Typing in etMobile enables btnNext once at least 11 characters are entered. The click asks
 * LoginViewModel to send a code under the "change_password_verification" scene. The resulting
 * ticket opens the forget variant of InputVerifyCodeActivity.
 */
package com.raltazo.jewelry.ui.login

import android.text.Editable
import android.text.TextWatcher
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_forget_password.*

class ForgetPasswordActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_forget_password) {
    override val viewModel: Lazy<LoginViewModel> = viewModels<LoginViewModel>()
    override fun initUI() {
        etMobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Same length rule as the bind screen: 11 or more characters enable the button,
                // fewer keep it disabled.
                btnNext.isEnabled = !s.isNullOrEmpty() && s.length >= 11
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

        btnNext.setOnClickListener {
            viewModel.value.sendCode("change_password_verification", etMobile.text.toString())
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.codeTicketLiveData.observe(this) {
            // The number is read from the field again when the ticket arrives; the forget entry
            // point marks the verify screen as a reset rather than a bind.
            InputVerifyCodeActivity.forget(this, etMobile.text.toString(), it)
        }
    }
}
