/*
 * Shows a paged list of either bill history or overdue history, chosen by a boolean extra that one
 * of two launch helpers sets. initUI, initData and the observer each read that flag again from the
 * intent, so all three pick the same adapter and the same loader. initData asks for the first
 * page, pull-to-refresh reloads, and the load-more footer asks for the next page. The view model's
 * list-status LiveData then tells the activity to redraw the list, insert one page, or mark a
 * refresh or page load as failed.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.ListStatusParams
import com.raltazo.jewelry.entity.mine.BillHistory
import com.raltazo.jewelry.entity.mine.OverdueHistory
import com.raltazo.jewelry.viewmodel.OrderViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class BillHistoryActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_bill_history) {

    companion object {

        /**
         * Opens bill-history mode for one order; the boolean extra is not set, so reads of it fall
         * back to false.
         */
        fun refund(context: Context, orderId: String?) {
            val intent = Intent(context, BillHistoryActivity::class.java)
                .putExtra("EXTRA_KEY", orderId)
                .singleTop()

            // Starting an activity from a context that is not an Activity needs the new-task flag,
            // or startActivity throws.
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }

        /**
         * Passes no order id, so every later read of "EXTRA_KEY" gives null and the overdue loader
         * receives null.
         */
        fun overdue(context: Context) {
            val intent = Intent(context, BillHistoryActivity::class.java)
                .putExtra("EXTRA_KEY_SECOND", true)
                .singleTop()

            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    /**
     * Every amount is shown with exactly two decimals, rounding half up: 12.345 becomes 12.35 and
     * 3 becomes 3.00.
     */
    internal val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    override fun initUI() {
        val isOverdue = intent.getBooleanExtra("EXTRA_KEY_SECOND", false)
        findViewById<TitleBar>(R.id.titleRefund).setTitleTextContent(
            getString(if (isOverdue) R.string.overdue_history else R.string.bill_history)
        )

        // The true passed here and in initData marks a first-page reload, while the load-more
        // listeners pass false to ask for the next page.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            if (isOverdue) {
                viewModel.value.overdueHistory(intent.getStringExtra("EXTRA_KEY"), true)
            } else {
                viewModel.value.billHistory(intent.getStringExtra("EXTRA_KEY"), true)
            }
        }

        // Both adapters are lazy, so only the one for this mode is ever built.
        findViewById<RecyclerView>(R.id.rvHistory).adapter =
            if (isOverdue) overdueAdapter else historyAdapter

        if (isOverdue) {
            overdueAdapter.run {
                // setNewInstance keeps the view model's list as the adapter's data, so rows added
                // to that list show up once the observer sends its notify calls.
                setNewInstance(viewModel.value.overdueList)
                loadMoreModule.setOnLoadMoreListener {
                    viewModel.value.overdueHistory(intent.getStringExtra("EXTRA_KEY"), false)
                }
            }
        } else {
            historyAdapter.run {
                setNewInstance(viewModel.value.historyList)
                loadMoreModule.setOnLoadMoreListener {
                    viewModel.value.billHistory(intent.getStringExtra("EXTRA_KEY"), false)
                }
            }
        }
    }

    private val historyAdapter by lazy {
        object : BaseQuickAdapter<BillHistory, BaseViewHolder>(R.layout.item_bill_history), LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: BillHistory) {
                holder
                    .setText(R.id.tvBillNum, getString(R.string.order_num_format, item.order_num))
                    .setText(R.id.tvBillNo, getString(R.string.bill_no_format, item.stage_num))
                    .setText(R.id.tvBillAmount, item.amount?.currency(format))
            }
        }
    }

    private val overdueAdapter by lazy {
        object : BaseQuickAdapter<OverdueHistory, BaseViewHolder>(R.layout.item_overdue_history), LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: OverdueHistory) {
                holder
                    .setText(R.id.tvBillNo, getString(R.string.bill_no_format, item.stage_num))
                    .setText(R.id.tvBillNum, getString(R.string.order_num_format, item.order_num))
                    .setText(R.id.tvOverdueAmount, getString(R.string.price_format, item.unpaid_amount?.currency(format)))
                    .setText(R.id.tvBillAmount, getString(R.string.current_amount_format, item.paid_amount?.currency(format)))
                    .setText(R.id.tvTotalAmount, getString(R.string.total_amount_format, item.total_pay_amount?.currency(format)))
                // Only status "1" and "2" set the label; any other value leaves the status text
                // and color the view held before.
                when(item.status) {
                    "1"  -> holder
                        .setText(R.id.tvOverdueStatus, getString(R.string.order_status_overdue))
                        .setTextColorRes(R.id.tvOverdueStatus, R.color.RE1)
                    "2" -> holder
                        .setText(R.id.tvOverdueStatus, getString(R.string.paid))
                        .setTextColorRes(R.id.tvOverdueStatus, R.color.BAB)
                }
            }
        }
    }

    /**
     * Runs the first load in the same mode that initUI chose, passing true for a fresh start.
     */
    override fun initData() {
        if (intent.getBooleanExtra("EXTRA_KEY_SECOND", false)) {
            viewModel.value.overdueHistory(intent.getStringExtra("EXTRA_KEY"), true)
        } else {
            viewModel.value.billHistory(intent.getStringExtra("EXTRA_KEY"), true)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Each status event is matched to the adapter for this screen's mode, picked the same way
        // as in initUI.
        viewModel.value.listStatusLiveData.observe(this, Observer {
            val isOverdue = intent.getBooleanExtra("EXTRA_KEY_SECOND", false)
            val adapter = if (isOverdue) { overdueAdapter } else { historyAdapter }
            if (it.fetchSuccess) {
                when (it.type) {
                    ListStatusParams.TYPE.RESTART -> {
                        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                        // The empty layout is attached only after the first successful reload, so
                        // it cannot flash before data arrives, and the check keeps it from being
                        // set again on each refresh.
                        if (!adapter.hasEmptyView()) {
                            adapter.setEmptyView(R.layout.layout_bill_empty)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    ListStatusParams.TYPE.LOAD_MORE  -> {
                        // Only the new page is announced; with a startPosition of 20 and a size of
                        // 10, rows 20 to 29 are inserted.
                        adapter.notifyItemRangeInserted(it.startPosition, it.size)
                        if (it.hasMore) {
                            adapter.loadMoreModule.loadMoreComplete()
                        } else {
                            // Passing true for a list under 10 rows tells the load-more footer it
                            // may hide, so a short list shows no "no more data" row; the count
                            // comes from the list this adapter shows.
                            adapter.loadMoreModule.loadMoreEnd(adapter.data.size < Constant.pageSize)
                        }
                    }
                    else -> {
                    }
                }
            } else {
                // A failed reload ends the refresh animation as failed, and a failed page puts the
                // load-more footer into its failed state; other types are ignored.
                if (it.type == ListStatusParams.TYPE.RESTART) {
                    findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                } else if (it.type == ListStatusParams.TYPE.LOAD_MORE) {
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        })
    }
}
