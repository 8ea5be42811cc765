/*
 * Changes the user's password using an SMS code. Tapping the code label asks the view model to
 * send a code to the stored mobile number. The returned ticket is saved and starts a 60-second
 * countdown on that label. Save is enabled only while all three inputs are non-empty, and it
 * submits only if a ticket exists and both passwords match. A true editInfoData result clears the
 * stored set-password flag, shows a toast and closes the screen.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.viewModels
import com.blankj.utilcode.util.ToastUtils
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.userInfo
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.activity_change_pw.*

class ChangePWActivity : ViewModelActivity<MineViewModel>(R.layout.activity_change_pw) {

    // The running countdown is kept here so a new code request or onDestroy can cancel it.
    private var timer: CountDownTimer? = null
    // This stays empty until codeTicketLiveData emits, and a null ticket in the response also
    // leaves it empty; save refuses to submit while it is empty.
    private var ticket = ""

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, ChangePWActivity::class.java).singleTop()
            context.startActivity(intent)
        }
    }

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initViewModel() {
        super.initViewModel()
        // Each emitted ticket replaces the previous one and restarts the countdown.
        viewModel.value.codeTicketLiveData.observe(this) {
            ticket = it.ticket ?: ""
            startCountDown()
        }
        viewModel.value.editInfoData.observe(this) {
            if (it) {
                // The stored user is read, its is_need_set_pass is set to "0", and it is written
                // back; if no user is stored, null is written back.
                val userInfo = this.userInfo
                userInfo?.is_need_set_pass = "0"

                this.userInfo = userInfo

                toast(R.string.password_set_success)
                finish()
            }
        }
    }

    override fun initUI() {
        // All three watchers recompute the button state after each edit, so it reflects the
        // current contents of every field.
        et_change_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                btn_change_save.isEnabled = canSave()
            }
        })
        et_security_new_pw.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                btn_change_save.isEnabled = canSave()
            }
        })

        et_security_pw_again.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                btn_change_save.isEnabled = canSave()
            }
        })

        tv_change_phone.text = userInfo?.mobile.toString()

        //获取验证码
        tv_change_code.setOnClickListener {
            // The code goes to the number displayed in tv_change_phone, not to a number the user
            // types.
            viewModel.value.sendCode("change_password_verification", tv_change_phone.text.toString())
        }
        //确认
        btn_change_save.setOnClickListener {
            if (ticket.isEmpty()) {
                toast("请先获取验证码")
                return@setOnClickListener
            }
            // Matching is checked only here, on click; canSave checks only emptiness.
            if (isPasswdValid(et_security_new_pw.text.toString(), et_security_pw_again.text.toString())) {
                viewModel.value.forgetPasswd(
                    tv_change_phone.text.toString(),
                    et_change_code.text.toString(),
                    et_security_new_pw.text.toString(),
                    ticket
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick from writing to the views after the activity is destroyed.
        timer?.cancel()
        timer = null
    }

    private fun startCountDown() {
        // Any earlier timer is cancelled first so that two countdowns never overwrite the label in
        // turn.
        timer?.cancel()
        timer = null
        // The countdown runs 60000 ms with a tick every 1000 ms; for example, 45300 ms left shows
        // as 45 through integer division.
        timer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                // The label becomes tappable again only when the countdown ends.
                tv_change_code.isClickable = true
                tv_change_code.text = getString(R.string.get_code)
            }

            override fun onTick(millisUntilFinished: Long) {
                tv_change_code.isClickable = false
                tv_change_code.text = getString(R.string.change_send, "" + millisUntilFinished / 1000)
            }
        }
        timer?.start()
    }

    private fun isPasswdValid(userPassword: String, pwAgain: String): Boolean {
        // On a mismatch this shows the change_pw_hint toast and blocks the request.
        if (userPassword != pwAgain) {
            ToastUtils.showShort(getString(R.string.change_pw_hint))
            return false
        }
        return true
    }

    private fun canSave(): Boolean {
        if (et_change_code.text.isNullOrEmpty()) {
            return false
        }
        if (et_security_new_pw.text.isNullOrEmpty()) {
            return false
        }
        if (et_security_pw_again.text.isNullOrEmpty()) {
            return false
        }
        return true
    }
}
