/*
 * Shows the remark from the activity-shared agent status and lets the user replace that status.
 * activityViewModels makes statusLiveData one object shared with the host activity and any sibling
 * fragment using it.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Agent
import com.raltazo.jewelry.viewmodel.AgentViewModel

class AgentFailFragment : ViewModelFragment<AgentViewModel>(R.layout.fragment_agent_fail) {
    override val viewModel: Lazy<AgentViewModel> = activityViewModels<AgentViewModel>()

    override fun initUI() {
        val tvConfirm = view!!.findViewById<TextView>(R.id.tvConfirm)
        tvConfirm.setOnClickListener {
            // Posts a new Agent to the shared LiveData, so every observer gets it, this fragment's
            // own tvTips observer included.
            viewModel.value.statusLiveData.value=Agent("4")

        }
    }
    override fun initViewModel() {
        viewModel.value.statusLiveData.observe(this, Observer {
            val tvTips = view!!.findViewById<TextView>(R.id.tvTips)
            tvTips.text=it.remark
        })
    }
}
