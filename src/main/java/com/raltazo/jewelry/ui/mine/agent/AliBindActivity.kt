/*
 * Collects an Alipay name and account, checks both, and asks the per-activity AgentViewModel to
 * bind them. Any later value on withdrawStateLiveData counts as success: a toast is shown and the
 * screen closes.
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

class AliBindActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_bind_ali) {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AliBindActivity::class.java).singleTop())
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
        // Every emission is treated as success. The emitted value itself is never inspected.
        viewModel.value.withdrawStateLiveData.observe(this){
            toast("绑定成功")
            finish()
        }
    }
    /**
     * Checks name first, then account. The first empty field stops the call and toasts its own
     * hint as the prompt. Trimming makes an entry such as "   " count as empty.
     */
    fun confirm(){
        val name=findViewById<EditText>(R.id.etName).text.toString().trim()
        if(name.isEmpty()){
            toast(findViewById<EditText>(R.id.etName).hint.toString())
            return
        }
        val account=findViewById<EditText>(R.id.etAccount).text.toString().trim()
        if(account.isEmpty()){
            toast(findViewById<EditText>(R.id.etAccount).hint.toString())
            return
        }
        viewModel.value.bindAliPayAccount(name,account)
    }
}
