/*
 * Shows the current user's sub-agents in a recycler view. `initUI` sets the title and attaches the
 * adapter, and `initData` asks `AgentViewModel` to fetch sub-agents. `initViewModel` observes
 * `subListLiveData` and swaps the adapter's whole list on each emission, and the adapter binds one
 * `SubAgent` per row.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadCircleImage
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.SubAgent
import com.raltazo.jewelry.viewmodel.AgentViewModel
import kotlinx.android.synthetic.main.activity_recycler_view.*
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class SubAgentActivity : ViewModelActivity<AgentViewModel>(R.layout.activity_recycler_view) {

    override val viewModel: Lazy<AgentViewModel> = viewModels()

    /**
     * Built on first use and shared by every row: Chinese locale grouping, exactly two decimals,
     * rounded half-up, so 1234.5 shows as "1,234.50" and 0.125 as "0.13".
     */
    private val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    private val mAdapter = object : BaseQuickAdapter<SubAgent, BaseViewHolder>(R.layout.item_agent_sub) {

        override fun convert(holder: BaseViewHolder, item: SubAgent) {
            with(holder) {
                setText(R.id.tvName, item.nickname)
                    .setText(R.id.tvMobile, item.mobile)
                    .setText(R.id.tvType, item.level_text)
                    .setText(R.id.tvProfit, "当月业绩" + getString(R.string.price_format, item.this_month_performance?.currency(format)))
                // Without an avatar the portrait shows the default image, not the previous agent's.
                getView<ImageView>(R.id.ivPortrait).loadCircleImage(item.avatar ?: R.mipmap.ic_launcher)
            }
        }
    }

    override fun initUI() {
        titleBar.setTitleTextContent(getString(R.string.sub_salesman))
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView.adapter = mAdapter
    }

    override fun initData() {
        loadData()
    }

    private fun loadData() {
        // Results arrive only through `subListLiveData`, so nothing shows until the observer
        // registered in `initViewModel` receives them.
        viewModel.value.mySubAgent()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.subListLiveData.observe(this, Observer {
            // `toMutableList` makes a fresh copy, so the adapter never edits the list held by the
            // LiveData; `setNewInstance` replaces all rows at once.
            mAdapter.setNewInstance(it.toMutableList())
        })
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, SubAgentActivity::class.java).singleTop())
        }
    }
}
