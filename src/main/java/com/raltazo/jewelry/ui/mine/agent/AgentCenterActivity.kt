/*
 * Shows one of four agent fragments in R.id.container, chosen by the status that AgentViewModel
 * reports. initData requests the status. The observer set up in initViewModel then maps the status
 * string to a fragment and swaps it in. Each fragment is built lazily, so it is only created the
 * first time its status arrives.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.AgentViewModel

class AgentCenterActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_agent_center) {
    private val codeFragment by lazy { AgentCodeFragment() }
    private val checkingFragment by lazy { AgentCheckingFragment() }
    private val failFragment by lazy { AgentFailFragment() }
    private val listFragment by lazy { AgentListFragment() }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AgentCenterActivity::class.java).singleTop())
        }
    }

    override fun initUI() {

    }

    override fun initData() {
        viewModel.value.getAgentStatus()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.statusLiveData.observe(this, Observer {
            // A status outside "1" to "4" leaves the current screen unchanged.
            when (it.status) {
                "1" -> showFragment(listFragment)
                "2" -> showFragment(checkingFragment)
                "3" -> showFragment(failFragment)
                "4" -> showFragment(codeFragment)
            }
        })
    }

    private fun showFragment(fragment: Fragment) {
        // The early return avoids an extra transaction when the same status is delivered again.
        if (fragment.isAdded && fragment.isVisible) return
        val transaction = supportFragmentManager.beginTransaction()
        val fragments = supportFragmentManager.fragments
        // Every fragment in the manager is hidden first, so only the target is visible after the
        // commit.
        for (hideFragment in fragments) {
            transaction.hide(hideFragment)
        }
        if (fragment.isAdded)
            transaction.show(fragment)
        else
            transaction.add(R.id.container, fragment).setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        transaction.commit()
    }

    override val viewModel = viewModels<AgentViewModel>()
}
