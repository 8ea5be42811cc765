/*
 * Lists the user's bill orders, each with paid and total stages, order number, amount and a
 * coloured status, under header totals from the bill statistics. initData asks the view model for
 * the statistics and for the first page of orders; pull-to-refresh reruns it, and load-more asks
 * for the next page. The adapter holds the view model's orderList itself, so this screen only
 * issues notify calls and refresh or load-more completion when listStatusLiveData reports a
 * finished fetch. Tapping an item opens its bill detail, and two header panels open the refund and
 * overdue histories.
 */
package com.raltazo.jewelry.ui.order

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.currency
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.ListStatusParams
import com.raltazo.jewelry.entity.mine.Orders
import com.raltazo.jewelry.viewmodel.OrderViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class MineBillActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_mine_bill) {

    /**
     * The same status list goes to every mineOrderList call, for the first page and for load-more,
     * so the pages stay consistent.
     */
    private val status = "7,8,9,10,11,12"

    /**
     * Shared by the header totals and each item's amount: always two decimals, rounded half up,
     * with grouping, so 1234.5 shows as "1,234.50".
     */
    internal val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    /**
     * Lazy, so the adapter is first built when initUI attaches it; implementing LoadMoreModule is
     * what makes loadMoreModule available.
     */
    private val billAdapter by lazy {
        object : BaseQuickAdapter<Orders, BaseViewHolder>(R.layout.item_mine_bill_history),
            LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: Orders) {
                holder.setText(R.id.tvBillCount, getString(R.string.bill_count_format, item.paid_stage, item.total_stage))
                    .setText(R.id.tvBillNo, getString(R.string.order_num_format, item.order_num))
                val total = SpannableStringBuilder().apply {
                    // On a fresh builder start is 0, so the span covers only the price prefix
                    // appended next.
                    val start = length
                    append(getString(R.string.price))
                    // The prefix is drawn at 60% size. The exclusive end keeps the amount appended
                    // after it at full size.
                    setSpan(RelativeSizeSpan(0.6f), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    // A null amount leaves only the prefix.
                    append(item.total_amount?.currency(format).orEmpty())
                }
                // An immutable copy of the built text is handed to the view.
                holder.setText(R.id.tvBillAmount, SpannedString(total))
                setStatusText(holder, item.status)
            }

            private fun setStatusText(holder: BaseViewHolder, status: String?) {
                // The amount takes the layout's colour again, as only NORMAL recolours it.
                holder.setTextColorRes(R.id.tvBillAmount, R.color.B11)
                // Statuses are matched as strings against OrderListActivity.Status types; OVERDUE,
                // LEGAL and ANOMALY share the same colour and differ only in their label.
                when (status) {
                    OrderListActivity.Status.AMORTIZATION.type -> {
                        holder.setTextColorRes(R.id.tvBillStatus, R.color.YD6)
                            .setText(R.id.tvBillStatus, OrderListActivity.Status.AMORTIZATION.nameRes)
                    }
                    OrderListActivity.Status.OVERDUE.type -> {
                        holder.setTextColorRes(R.id.tvBillStatus, R.color.RE1)
                            .setText(R.id.tvBillStatus, OrderListActivity.Status.OVERDUE.nameRes)
                    }
                    OrderListActivity.Status.LEGAL.type -> {
                        holder.setTextColorRes(R.id.tvBillStatus, R.color.RE1)
                            .setText(R.id.tvBillStatus, OrderListActivity.Status.LEGAL.nameRes)
                    }
                    OrderListActivity.Status.ANOMALY.type -> {
                        holder.setTextColorRes(R.id.tvBillStatus, R.color.RE1)
                            .setText(R.id.tvBillStatus, OrderListActivity.Status.ANOMALY.nameRes)
                    }
                    OrderListActivity.Status.BEFORE.type -> {
                        holder.setTextColorRes(R.id.tvBillStatus, R.color.B11)
                            .setText(R.id.tvBillStatus, OrderListActivity.Status.BEFORE.nameRes)
                    }
                    // Only NORMAL also recolours the amount; an unmatched or null status leaves
                    // the status view as the recycled holder last set it.
                    OrderListActivity.Status.NORMAL.type -> {
                        holder.setTextColorRes(R.id.tvBillStatus, R.color.BAB)
                            .setTextColorRes(R.id.tvBillAmount, R.color.BAB)
                            .setText(R.id.tvBillStatus, OrderListActivity.Status.NORMAL.nameRes)
                    }
                }
            }
        }
    }

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvHistory).adapter = billAdapter
        with(billAdapter) {
            // The adapter is given the view model's list instance rather than a copy, so rows
            // added to orderList show once the adapter is notified.
            setNewInstance(viewModel.value.orderList)

            loadMoreModule.setOnLoadMoreListener {
                // false requests the next page, which is appended to the list already shown.
                viewModel.value.mineOrderList(status, false)
            }

            setOnItemClickListener { _, _, position ->
                val order = data[position]
                // Items without an id do nothing when tapped.
                order.id?.let {
                    BillDetailActivity.start(this@MineBillActivity, it)
                }
            }
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Refreshing reloads both the header statistics and the list from its first page.
            initData()
        }

        findViewById<FrameLayout>(R.id.viewRefundHistory).setOnClickListener {
            BillHistoryActivity.refund(this, null)
        }
        findViewById<FrameLayout>(R.id.viewOverdueHistory).setOnClickListener {
            BillHistoryActivity.overdue(this)
        }
    }

    override fun initData() {
        viewModel.value.billStatistics(null)
        viewModel.value.mineOrderList(status, true)
    }

    override fun initViewModel() {
        // The base setup runs before this screen's observers are registered.
        super.initViewModel()

        viewModel.value.billStatisticsLiveData.observe(this) {
            // A null field leaves its TextView empty instead of showing a stale value.
            findViewById<TextView>(R.id.tvTotalAmount).text = it.total_pay_amount?.currency(format)
            findViewById<TextView>(R.id.tvTotalPaidAmount).text = it.paid_amount?.currency(format)
            findViewById<TextView>(R.id.tvTotalUnpaidAmount).text = it.unpaid_amount?.currency(format)
        }

        viewModel.value.listStatusLiveData.observe(this) {
            // On failure only the control that started the fetch is released: a restart ends the
            // refresh as failed and a load-more shows its retry state. Other types are ignored.
            if (!it.fetchSuccess) {
                if (it.type == ListStatusParams.TYPE.RESTART) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                } else if (it.type == ListStatusParams.TYPE.LOAD_MORE) {
                    billAdapter.loadMoreModule.loadMoreFail()
                }
            } else {
                when (it.type) {
                    ListStatusParams.TYPE.RESTART -> {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                        // A restart may replace the whole list, so every row is redrawn.
                        billAdapter.notifyDataSetChanged()
                    }
                    ListStatusParams.TYPE.LOAD_MORE -> {
                        // Only the appended page is announced, from startPosition for size rows.
                        billAdapter.notifyItemRangeInserted(it.startPosition, it.size)
                        if (it.hasMore) {
                            billAdapter.loadMoreModule.loadMoreComplete()
                        } else {
                            // When the list holds fewer orders in total than one page, for example
                            // 5, the end footer is hidden instead of shown.
                            billAdapter.loadMoreModule.loadMoreEnd(viewModel.value.orderList.size < Constant.pageSize)
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

}
