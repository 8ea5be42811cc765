/*
 * Lets the user type or paste a six-character code and submits it through
 * AgentViewModel.addMyAgent. When proxyStateLiveData emits, it posts a ProxyEvent on RxBus so
 * other listeners can react, shows a success toast and closes the screen. The clip button fills
 * the input from pasteData before confirm checks it.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.bus.ProxyEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.extension.pasteData
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.AgentViewModel
import kotlinx.android.synthetic.main.activity_proxy_code.*

class AddProxyCodeActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_proxy_code) {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AddProxyCodeActivity::class.java).singleTop())
        }
    }

    override fun initUI() {
        tvClip.setOnClickListener {
            setCode(pasteData())
        }
        tvConfirm.setOnClickListener {
            confirm()
        }
    }

    private fun setCode(text: String) {
        edtCode.setInput(text, true)
    }

    fun confirm() {
        val code = edtCode.getResult()
        // Only a non-empty code of exactly six characters is sent. A five-character entry, for
        // example, shows the prompt toast instead.
        if (!code.isNullOrEmpty() && code.length == 6) {
            viewModel.value.addMyAgent(code)
        } else {
            toast("请输入邀请码")
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Any emission is treated as success, because the emitted value itself is never inspected.
        viewModel.value.proxyStateLiveData.observe(this, Observer {
            RxBus.post(ProxyEvent())
            toast("添加成功")
            finish()
        })
    }

    override val viewModel = viewModels<AgentViewModel>()
}
