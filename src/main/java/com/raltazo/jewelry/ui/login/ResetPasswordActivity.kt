/*
 * Takes a new password for the mobile number passed in and asks the shared login view model to
 * reset it, sending along the SendCode ticket from the intent. The done button unlocks from 8
 * characters, and a true reset result shows a toast and opens LoginTypeActivity.
 */
package com.raltazo.jewelry.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.single
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.login.SendCode
import com.raltazo.jewelry.viewmodel.LoginViewModel

class ResetPasswordActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_reset_password) {
    companion object {
        /**
         * The click handler reads both values back under these same keys, and the ticket travels
         * as a Serializable.
         */
        fun start(context: Context, mobile: String, ticket: SendCode) {
            val intent = Intent(context, ResetPasswordActivity::class.java).singleTop()
                .putExtra("EXTRA_KEY", mobile)
                .putExtra("EXTRA_KEY_SECOND", ticket)
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    override val viewModel = viewModels<LoginViewModel>()

    override fun initUI() {
        val etPassword = findViewById<EditText>(R.id.etPassword)
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val btnDone = findViewById<Button>(R.id.btnDone)
                // Enabled only from 8 characters up: 7 characters keep it disabled and 8 enable
                // it. Null text counts as empty.
                btnDone.isEnabled = s?.isNotEmpty() == true && s.length >= 8
            }
        })
        val btnDone = findViewById<Button>(R.id.btnDone)
        btnDone.setOnClickListener {
            // A missing mobile extra is sent as an empty string, and the ticket is cast back to
            // SendCode.
            viewModel.value.forgetPassword(
                intent.getStringExtra("EXTRA_KEY") ?: "",
                findViewById<EditText>(R.id.etPassword).text.toString(),
                intent.getSerializableExtra("EXTRA_KEY_SECOND") as SendCode
            )
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.resetLiveData.observe(this) {
            // Only a true result reacts, and false leaves the user on this screen.
            if (it) {
                toast(R.string.reset_success)
                startActivity(Intent(this, LoginTypeActivity::class.java).single())
            }
        }
    }
}
