/*
 * Collects a six-character code and asks the shared AgentViewModel to make the user an agent with
 * it.
 */
package com.raltazo.jewelry.ui.mine.agent

import androidx.fragment.app.activityViewModels
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.AgentViewModel
import kotlinx.android.synthetic.main.fragment_agent_code.view.*

class AgentCodeFragment : ViewModelFragment<AgentViewModel>(R.layout.fragment_agent_code) {
    // activityViewModels reuses the hosting activity's AgentViewModel instance instead of creating
    // a separate one.
    override val viewModel = activityViewModels<AgentViewModel>()
    override fun initUI() {
        view!!.apply {
            tvConfirm.setOnClickListener { confirm() }
        }
    }

    fun confirm() {
        val code = view!!.edtCode.getResult()
        // A code that is empty or not exactly six characters long only triggers a toast.
        if (!code.isNullOrEmpty() && code.length == 6) {
            viewModel.value.toBeAgent(code)
        } else {
            toast("请输入代理码")
        }
    }
}
