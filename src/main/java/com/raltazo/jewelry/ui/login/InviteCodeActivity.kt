/*
 * Lets a user enter and submit an invite code after the login flow, using the shared
 * LoginViewModel. The code view listener enables the confirm button, which sends the code through
 * bindInviteCode. Any emission on loginSuccessLiveData then opens MainActivity. The privacy text
 * requested in initData is shown when privacyLiveData emits.
 */
package com.raltazo.jewelry.ui.login

import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clearTask
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.pasteData
import com.raltazo.common.extension.single
import com.raltazo.common.widget.code.VerificationCodeView
import com.raltazo.jewelry.R
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.LoginViewModel
import kotlinx.android.synthetic.main.activity_invite_code.*
import razerdp.util.KeyboardUtils

/**
 * 绑定邀请码
 */
class InviteCodeActivity : ViewModelActivity<LoginViewModel>(R.layout.activity_invite_code) {

    override val viewModel = viewModels<LoginViewModel>()

    override fun initUI() {

        // The back action reopens LoginTypeActivity instead of just finishing this screen.
        titleInviteCode.setLeftClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    this@InviteCodeActivity,
                    LoginTypeActivity::class.java
                ).single()
            )
        })

        etInviteCode.setOnCodeFinishListener(object :
            VerificationCodeView.OnCodeFinishListener {
            override fun onTextChange(view: View, content: String?) {
                //判断是否可以点击提交按钮
                btnConfirm.isEnabled = content != null && content.length >= 6
            }

            override fun onComplete(view: View, content: String?) {
                //判断是否可以点击提交按钮
                btnConfirm.isEnabled = true
            }
        })

        btnConfirm.setOnClickListener {

            val text: String = etInviteCode.getResult()

            // Submits the code view's current result as it stands; the outcome arrives through
            // loginSuccessLiveData.
            viewModel.value.bindInviteCode(text)

        }

        tvCopy.setOnClickListener {
            // Fills the code view with the result of pasteData(), passing true as setInput's
            // second argument.
            etInviteCode.setInput(
                pasteData(),
                true
            )
        }
    }

    override fun initData() {
        viewModel.value.getPrivacy("2")
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any emitted value leads home, whatever its content. Unlike InputVerifyCodeActivity, this
        // observer does not call finish.
        viewModel.value.loginSuccessLiveData.observe(this, Observer {
            if (KeyboardUtils.isOpen()) {
                KeyboardUtils.close(this)
            }
            startActivity(
                Intent(
                    this@InviteCodeActivity,
                    MainActivity::class.java
                ).newTask().clearTask()
            )
        })

        //隐私政策
        viewModel.value.privacyLiveData.observe(this, Observer {
            tvAgentHint.text = it
        })

    }

}
