/*
 * Shows a fixed layout for the agent-checking state, with no logic.
 */
package com.raltazo.jewelry.ui.mine.agent

import com.raltazo.common.base.BaseFragment
import com.raltazo.jewelry.R

class AgentCheckingFragment : BaseFragment(R.layout.fragment_agent_checking) {

}
