/*
 * Lists the user's proxy entries and leads to the screen for adding one. initData fetches the list
 * through getMySuperior and subscribes to proxy changes. proxyListLiveData fills the adapter, and
 * any proxyStateLiveData emission runs the fetch again, so the list reloads after each reported
 * change. The confirm button opens AddProxyCodeActivity.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.ProxyInfo
import com.raltazo.jewelry.viewmodel.AgentViewModel

class AddProxyActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_add_proxy) {

    private val mAdapter =
        object : BaseQuickAdapter<ProxyInfo, BaseViewHolder>(R.layout.item_agent_proxy) {
            override fun convert(holder: BaseViewHolder, item: ProxyInfo) {
                holder.apply {
                    setText(R.id.tvName, item.username)
                    // The invite code shown after the label is the item's rank_str field.
                    setText(R.id.tvInviteCode, "邀请码：${item.rank_str}")
                }
            }
        }

    override fun initUI() {
        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            AddProxyCodeActivity.startActivity(this)
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = mAdapter
        }
    }

    /**
     * Fetches once at start; after that, refreshes come only from the proxyStateLiveData observer.
     */
    override fun initData() {
        viewModel.value.getMySuperior()
        viewModel.value.subscribeProxyChange()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.proxyListLiveData.observe(this@AddProxyActivity) {
            mAdapter.setNewInstance(it.toMutableList())
        }
        // The emitted value is ignored; any change just reruns getMySuperior, whose result reaches
        // the list through proxyListLiveData.
        viewModel.value.proxyStateLiveData.observe(this@AddProxyActivity) {
            viewModel.value.getMySuperior()
        }
    }

    override val viewModel: Lazy<AgentViewModel> = viewModels<AgentViewModel>()

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, AddProxyActivity::class.java).singleTop())
        }
    }
}
