/*
 * Runs the withdrawal screen: a preview request fills the balance and the payout methods on offer,
 * the amount field is tidied as it is typed and shows a predicted payout after the rate, and the
 * confirm button checks method, amount limits and binding before asking the view model to
 * withdraw. AgentViewModel's withdrawLiveData holds the shared Withdraw object, and binding
 * results from both view models set its isBind flags in place, so a later confirm sees them
 * without a new emission.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.util.ThirdLoginUtils
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Withdraw
import com.raltazo.jewelry.viewmodel.ALI_BIND
import com.raltazo.jewelry.viewmodel.AgentViewModel
import com.raltazo.jewelry.viewmodel.BANK_BIND
import com.raltazo.jewelry.viewmodel.MineViewModel
import com.raltazo.jewelry.viewmodel.SUCCESS
import kotlinx.android.synthetic.main.activity_withdraw.*
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class WithdrawActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_withdraw) {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, WithdrawActivity::class.java).singleTop())
        }
    }

    /**
     * Two fixed fraction digits rounded half up, with China-locale grouping, so 1234.5 formats as
     * 1,234.50; it is built lazily on first use in fillUI.
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }
    override val viewModel: Lazy<AgentViewModel> = viewModels()
    /**
     * A second view model from the same activity scope, used only for the WeChat binding result.
     */
    private val mineViewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        titleBar.setRightClickListener {
            WithdrawRecordActivity.startActivity(this)
        }

        tvConfirm.setOnClickListener { confirm() }

        initUIWithdraw()
        etMoney.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Edits made to s here run this watcher again, so each fix-up is checked once more
            // against its own result.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    tvPredict.text = "预计到账0元"
                    return
                }
                // no leading "00"
                if (s.startsWith("00")) {
                    // Removes one zero per pass, so 005 becomes 05.
                    s.delete(0, 1)
                }
                // a leading "." becomes "0.", and at most two decimal places are kept
                val dot = s.indexOf('.')
                if (dot == 0) {
                    s.insert(0, "0")
                } else if (dot > 0 && dot + 2 < s.lastIndex) {
                    // Trims the last character once the text runs past two decimals: 1.234 has dot
                    // 1 and lastIndex 4, so it becomes 1.23, while 1.23 is kept.
                    s.delete(s.lastIndex, s.length)
                }
                // No prediction is shown until the preview has supplied a rate; the rate is a
                // percentage, so 100 with rate 5 gives 100 * 95 / 100 = 95.0.
                viewModel.value.withdrawLiveData.value?.withdrawalRate?.let { rate ->
                    val money = s.toString().toDouble()
                    tvPredict.text = "预计到账" + (money * (100 - rate) / 100) + "元"
                }
            }
        })
    }

    private fun initUIWithdraw() {
        tvAli.setOnClickListener {
            // Tapping a method that is already selected clears it, so it is possible for no method
            // to be chosen.
            tvAli.isSelected = !tvAli.isSelected
            if (tvAli.isSelected) {
                // can    only      select     one
                tvWx.isSelected = false
                tvBank.isSelected = false
            }
        }
        tvWx.setOnClickListener {
            tvWx.isSelected = !tvWx.isSelected
            if (tvWx.isSelected) {   // can    only      select     one
                tvAli.isSelected = false
                tvBank.isSelected = false
            }
        }
        tvBank.setOnClickListener {
            tvBank.isSelected = !tvBank.isSelected
            if (tvBank.isSelected) {   // can    only      select     one
                tvAli.isSelected = false
                tvWx.isSelected = false
            }
        }
    }

    private fun fillUI(item: Withdraw) {
        tvWithdrawTotal.text =
            getString(R.string.price_format, item.money?.currency(format))
        // Each code in withdrawal_type makes its method visible; unknown codes are ignored, and a
        // null list makes none visible here.
        item.withdrawal_type?.forEach { type ->
            when (type) {
                "1" -> tvAli.visibility = View.VISIBLE
                "2" -> tvWx.visibility = View.VISIBLE
                "3" -> tvBank.visibility = View.VISIBLE
            }
        }
    }

    override fun initData() {
        viewModel.value.withdrawalPreview()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.subscribeChange()
        mineViewModel.value.subscribeWeChatBind()
        // Marks the current Withdraw as WeChat-bound in place; the value is not posted again, so
        // fillUI does not rerun.
        mineViewModel.value.bindLiveData.observe(this, Observer {
            viewModel.value.withdrawLiveData.value?.isBindWechat = true
        })
        viewModel.value.withdrawLiveData.observe(this, Observer { item ->
            fillUI(item)
        })
        // Only Int states are handled; ALI_BIND and BANK_BIND record a binding, SUCCESS is a
        // successful request.
        viewModel.value.withdrawStateLiveData.observe(this, Observer { state ->
            (state as? Int)?.let {
                when (it) {
                    ALI_BIND -> {
                        // alipay bind
                        viewModel.value.withdrawLiveData.value?.isBindAliPay = true
                    }
                    BANK_BIND -> {
                        // bank bind
                        viewModel.value.withdrawLiveData.value?.isBindBank = true
                    }
                    // finish() only schedules the close, so the flag update after it still runs.
                    SUCCESS -> {
                        toast("提现申请成功")
                        finish()
                        viewModel.value.withdrawLiveData.value?.isBindBank = true
                    }
                }
            }
        })
    }

    fun confirm() {
        // The first selected method wins; the click handlers keep at most one method selected, and
        // 0 marks none.
        val type = when {
            tvAli.isSelected -> "1"    //1支付宝2微信3银行卡
            tvWx.isSelected -> "2"
            tvBank.isSelected -> "3"
            else -> "0"
        }
        if (type == "0") {
            toast("请选择提现方式")
            return
        }
        val money = etMoney.text.toString().trim()
        if (money.isEmpty()) {
            toast(getString(R.string.withdraw_hint))
            return
        }

        val money2Double = money.toDouble()
        // If the preview has not arrived yet, confirm does nothing.
        viewModel.value.withdrawLiveData.value?.let { withdraw ->
            if (money2Double < (withdraw.withdrawalMin ?: 0.0)) {
                toast("提现单笔下限金额为" + withdraw.withdrawalMin)
                return
            }
            // A missing limit counts as 0.0, so a null maximum rejects any positive amount; with
            // min 10 and max 5000, both 5 and 6000 are refused.
            if (money2Double > (withdraw.withdrawalMax ?: 0.0)) {
                toast("提现单笔上限金额为" + withdraw.withdrawalMax)
                return
            }
            // Binding checks compare with false, so a null flag skips the binding step and goes on
            // to the request.
            if (type == "3" && withdraw.isBindBank == false) {
                BankBindActivity.startActivity(this)
                return
            }
            if (type == "1" && withdraw.isBindAliPay == false) {
                AliBindActivity.startActivity(this)
                return
            }
            if (type == "2" && withdraw.isBindWechat == false) {
                ThirdLoginUtils.wxLogin(this)
                return
            }
            // The amount is sent in Double form, so an entry of 100 goes as 100.0.
            viewModel.value.withdrawal(money2Double.toString(), type)
        }
    }

}
