/*
 * Collects bank card details, checks that none is blank, and hands them to the per-activity
 * AgentViewModel for binding. Success arrives through withdrawStateLiveData, the same LiveData the
 * Alipay binding screen watches, and leads to a toast and finish().
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.AgentViewModel

class BankBindActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_bind_bank) {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, BankBindActivity::class.java).singleTop())
        }
    }
    override val viewModel: Lazy<AgentViewModel> = viewModels<AgentViewModel>()
    override fun initUI() {
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            confirm()
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any value posted here closes the screen. The value is not checked.
        viewModel.value.withdrawStateLiveData.observe(this){
            toast("绑定成功")
            finish()
        }
    }
    /**
     * Checks fields in the order name, bank, bank-open, branch. The first trimmed field that is
     * empty shows its hint as a toast, and nothing is sent.
     */
    fun confirm(){
        val name=findViewById<EditText>(R.id.etName).text.toString().trim()
        if(name.isEmpty()){
            toast(findViewById<EditText>(R.id.etName).hint.toString())
            return
        }
        val bank=findViewById<EditText>(R.id.etBank).text.toString().trim()
        if(bank.isEmpty()){
            toast(findViewById<EditText>(R.id.etBank).hint.toString())
            return
        }
        val bankOpen=findViewById<EditText>(R.id.etBankOpen).text.toString().trim()
        if(bankOpen.isEmpty()){
            toast(findViewById<EditText>(R.id.etBankOpen).hint.toString())
            return
        }
        val branch=findViewById<EditText>(R.id.etBankBranch).text.toString().trim()
        if(branch.isEmpty()){
            toast(findViewById<EditText>(R.id.etBankBranch).hint.toString())
            return
        }
        // The argument order differs from the check order: bank, read second, is passed last,
        // after bankOpen and branch.
        viewModel.value.bindBankCard(name,bankOpen,branch,bank)
    }
}
