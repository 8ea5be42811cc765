/*
 * Shows the agent's withdrawal history as a paged list with pull-to-refresh and load-more. Pulling
 * down calls initData, which asks AgentViewModel.withdrawalList for the first page. Reaching the
 * end of the list asks for the following page. Each result arrives through withdrawRecordLiveData.
 * The observer reads the view model's page to decide whether to replace or append rows, then
 * updates the load-more state. The inner adapter formats each row's amount, time and status.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.WithdrawRecord
import com.raltazo.jewelry.viewmodel.AgentViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class WithdrawRecordActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_recycler_view) {
    /**
     * Built once on first use and shared by every row; fixed at two decimals with half-up
     * rounding, so 1234.5 formats as "1,234.50".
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
     * Because the adapter implements LoadMoreModule, loadMoreModule is available for the listener
     * set in initRecyclerView and the observer.
     */
    private val mAdapter = WithdrawAdapter(R.layout.item_withdraw_detail)

    override fun initUI() {
        findViewById<TitleBar>(R.id.titleBar).setTitleTextContent(getString(R.string.withdraw_detail))
        findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    // A pull-down restarts from the first page rather than appending.
                    initData()
                }
            })
        initRecyclerView()
    }

    private fun initRecyclerView() = findViewById<RecyclerView>(R.id.recyclerView).apply {
        adapter = mAdapter.apply {
            loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // Passing false asks for the following page instead of restarting the list.
                    loadData(false)
                }
            })
        }
        // This layout replaces the list whenever the adapter holds no rows, for example after a
        // first page with no records.
        mAdapter.setEmptyView(R.layout.layout_bill_empty)
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.withdrawalList(refresh)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.withdrawRecordLiveData.observe(this, Observer {
            mAdapter.apply {
                // A page value of 1 marks a fresh first page, so earlier rows are dropped before
                // the new ones are appended. Later pages only append. This relies on the view
                // model having set page for the result being delivered.
                if (viewModel.value.page == 1) data.clear()
                data.addAll(it)
                // Only a full page of 10 can be followed by more records
                loadMoreModule.isEnableLoadMore = it.size == Constant.pageSize
                // Resets the load-more footer so that the next scroll to the end can trigger
                // another load.
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
            }
            // Runs for load-more results as well, so the refresh spinner stops after whichever
            // request returned.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }

    private inner class WithdrawAdapter(@LayoutRes layoutResId: Int) :
        BaseQuickAdapter<WithdrawRecord, BaseViewHolder>(layoutResId, null), LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: WithdrawRecord) {
            holder.setText(
                R.id.tvMoney,
                getString(
                    R.string.price_format,
                    item.money?.currency(format).toString()
                )
            ).setText(R.id.tvApplyTime, item.create_time)
                .getView<TextView>(R.id.tvState).run {
                    // Only "0" and "1" have their own labels. Any other status, including null,
                    // shows the failure label in the same colour as "0".
                    when (item.status) {
                        "0" -> {
                            text = "未到账"
                            setTextColor(ContextCompat.getColor(context, R.color.RD5))
                        }
                        "1" -> {
                            text = "已到账"
                            setTextColor(ContextCompat.getColor(context, R.color.YD6))
                        }
                        else -> {
                            text = "审核失败"
                            setTextColor(ContextCompat.getColor(context, R.color.RD5))
                        }
                    }
                }

        }
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, WithdrawRecordActivity::class.java).singleTop())
        }
    }

}
