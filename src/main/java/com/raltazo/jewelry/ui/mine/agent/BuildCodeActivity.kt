/*
 * Shows a code passed in by the caller inside a verification-code view and lets the user copy it.
 * The code travels as the string extra "EXTRA_KEY", which startActivity writes and initUI reads
 * back.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clipData
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.code.VerificationCodeView
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.AgentViewModel

class BuildCodeActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_agent_build_code) {
    private var code: String? = null

    companion object {
        fun startActivity(context: Context,code:String) {
            val intent=Intent(context, BuildCodeActivity::class.java).singleTop()
            intent.putExtra("EXTRA_KEY",code)
            context.startActivity(
               intent
            )
        }
    }
    override val viewModel: Lazy<AgentViewModel> = viewModels()
    override fun initUI() {
        // Null when the activity starts without that extra. In that case the let guard makes the
        // copy click do nothing.
        code= intent?.getStringExtra("EXTRA_KEY")
        findViewById<VerificationCodeView>(R.id.edtCode).setInput(code,false)
        findViewById<TextView>(R.id.tvCopy).setOnClickListener {
            code?.let { text -> clipData(text) }
        }
    }
}
