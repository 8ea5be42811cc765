/*
 * Changes the account's mobile number in two steps: a code sent to the current number is typed
 * first, then a code sent to the new number is submitted together with the first code and ticket
 * through bindMobile. mPosition picks the step; setData swaps the layouts and button text, and the
 * countdown uses it to choose which "get code" label to drive. One CountDownTimer is shared: every
 * codeTicketLiveData emission restarts it, and leaving step one or destroying the page cancels it.
 * A true editInfoData result shows a toast and closes the page.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.userInfo
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.login.SendCode
import com.raltazo.jewelry.viewmodel.MineViewModel

class ChangeActivity : ViewModelActivity<MineViewModel>(R.layout.activity_change) {

    private var mPosition = 0     //0第一步，1第二步
    private var oldCode = ""      //第一步的验证码，随新手机号一起提交校验
    /**
     * Ticket taken from codeTicketLiveData when step one is accepted; it stays "" if no code was
     * sent yet.
     */
    private var oldTicket = ""
    private var timer: CountDownTimer? = null

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.codeTicketLiveData.observe(this, object : Observer<SendCode> {
            override fun onChanged(code: SendCode) {
                // The payload is ignored here; the ticket is read from the LiveData's current
                // value when step one ends.
                startCountDown()
            }
        })
        viewModel.value.editInfoData.observe(this, object : Observer<Boolean> {
            override fun onChanged(success: Boolean) {
                // A false result does nothing, so the user stays on step two and can retry.
                if (success) {
                    toast(R.string.change_success)
                    finish()
                }
            }
        })
    }

    override fun initUI() {
        // If userInfo or its mobile is null, toString() shows "null" in the prompt.
        findViewById<TextView>(R.id.tv_change_receive).text =
            getString(R.string.change_first_b, userInfo?.mobile.toString())
        findViewById<Button>(R.id.btn_change_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mPosition == 0) {
                    val code = findViewById<EditText>(R.id.et_change_code).text.toString()
                    // Step one only checks that the code has six characters; "12345" is rejected,
                    // and the code is first sent to the server later, inside bindMobile.
                    if (TextUtils.isEmpty(code) || code.length != 6) ToastUtils.showShort(getString(R.string.change_verify_code))
                    else {
                        mPosition = 1
                        oldCode = code
                        oldTicket = viewModel.value.codeTicketLiveData.value?.ticket ?: ""
                        setData()
                        // Stops the step-one countdown; otherwise its later ticks would read
                        // mPosition 1 and lock the new-number code button.
                        timer?.let {
                            it.cancel()
                            timer = null
                        }
                    }
                } else {
                    // Step two checks only that both fields are non-empty, with no length check on
                    // the new code.
                    if (isChangeValid(findViewById<EditText>(R.id.et_change_new).text.toString(), findViewById<EditText>(R.id.et_change_new_code).text.toString())) {
                        viewModel.value.bindMobile(findViewById<EditText>(R.id.et_change_new).text.toString(), findViewById<EditText>(R.id.et_change_new_code).text.toString(), oldCode, oldTicket)
                    }
                }
            }
        })
        findViewById<TextView>(R.id.tv_change_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both steps send the same scene string; only the target number differs.
                viewModel.value.sendCode("information_change_verification", userInfo?.mobile.toString())
            }
        })
        findViewById<TextView>(R.id.tv_change_new_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<EditText>(R.id.et_change_new).text.toString().isEmpty()) ToastUtils.showShort(getString(R.string.security_phone_hint))
                else {
                    viewModel.value.sendCode("information_change_verification", findViewById<EditText>(R.id.et_change_new).text.toString())
                }
            }
        })
    }

    private fun setData() {
        findViewById<LinearLayout>(R.id.ll_change_first).visibility = if (mPosition == 0) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.ll_change_second).visibility = if (mPosition == 1) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btn_change_save).text = if (mPosition == 0) getString(R.string.next) else getString(R.string.tv_change)
    }

    /**
     * The phone is checked first, so with both fields empty only the phone hint is shown.
     */
    private fun isChangeValid(phone: String, newCode: String): Boolean {
        if (phone.isEmpty()) {
            ToastUtils.showShort(getString(R.string.security_phone_hint))
            return false
        } else if (newCode.isEmpty()) {
            ToastUtils.showShort(getString(R.string.input_verify_code))
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here keeps onTick and onFinish from updating views after the activity is
        // destroyed.
        timer?.let {
            it.cancel()
            timer = null
        }
    }

    private fun startCountDown() {
        // Cancel any running timer first so two timers never write to the same label.
        timer?.let {
            it.cancel()
            timer = null
        }
        // Runs 60 s with 1 s ticks; the label shows whole seconds left, truncated, so 59,500 ms
        // reads "59".
        timer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The step is read on every tick, so the label chosen follows the current step,
                // not the step when the code was sent.
                if (mPosition == 0) {
                    findViewById<TextView>(R.id.tv_change_code).isClickable = false
                    findViewById<TextView>(R.id.tv_change_code).text =
                        getString(R.string.change_send, (millisUntilFinished / 1000).toString())
                } else {
                    findViewById<TextView>(R.id.tv_change_new_code).isClickable = false
                    findViewById<TextView>(R.id.tv_change_new_code).text =
                        getString(R.string.change_send, (millisUntilFinished / 1000).toString())
                }
            }

            // When the countdown ends, the current step's button can be tapped again and shows the
            // "get code" text.
            override fun onFinish() {
                if (mPosition == 0) {
                    findViewById<TextView>(R.id.tv_change_code).isClickable = true
                    findViewById<TextView>(R.id.tv_change_code).text = getString(R.string.get_code)
                } else {
                    findViewById<TextView>(R.id.tv_change_new_code).isClickable = true
                    findViewById<TextView>(R.id.tv_change_new_code).text = getString(R.string.get_code)
                }
            }

        }
        timer?.start()
    }


    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, ChangeActivity::class.java).apply {
                singleTop()
            })
        }
    }
}
