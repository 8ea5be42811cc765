/*
 * Shows the installment bill for one order, whose id arrives as the "EXTRA_KEY" intent extra.
 * initData asks OrderViewModel to load the bill, and the observer on billDetailLiveData fills in
 * the totals, the amortization line, the order info and a status label, then hands at most two
 * stages to planAdapter. The "visit more" toggle switches the adapter between all stages and the
 * first two, reading whatever value billDetailLiveData currently holds. An order-status change
 * event for the same id reloads the bill, and each load resets the toggle to collapsed.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clipData
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.BillStage
import com.raltazo.jewelry.viewmodel.OrderViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class BillDetailActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_bill_detail) {

    /**
     * Shared by the header totals and every stage row: exactly two decimals, rounded half up, with
     * Chinese grouping, so 1234.5 is passed to currency as 1,234.50.
     */
    private val format = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    /**
     * Binds one BillStage per row: stage number, due time from end_time, amount due and a colored
     * status label.
     */
    private val planAdapter = object : BaseQuickAdapter<BillStage, BaseViewHolder>(R.layout.item_bill_plan) {
        override fun convert(holder: BaseViewHolder, item: BillStage) {
            holder.setText(R.id.tvPlanNo, getString(R.string.bill_no_format,item.stage_num))
                .setText(R.id.tvPlanTime, item.end_time)
                .setText(R.id.tvPerBillAmount,
                    getString(R.string.bill_should_paid_format,item.total_pay_amount?.currency(format)))
            // Status is set last and on every bind, because rows are recycled between stages.
            setStatusText(holder,item.status)
        }

        // Status codes outside "0" to "3" show no status text, so a recycled row does not keep
        // that of the stage it showed before.
        private fun setStatusText(holder: BaseViewHolder, status: String?) {
            when (status) {
                "0" -> {
                    holder.setTextColorRes(R.id.tvPlanStatus,R.color.YD6)
                        .setText(R.id.tvPlanStatus, getString(R.string.per_bill_status_unpaid))
                }
                "1" -> {
                    holder.setTextColorRes(R.id.tvPlanStatus,R.color.RD5)
                        .setText(R.id.tvPlanStatus, getString(R.string.per_bill_status_overdue))
                }
                "2" -> {
                    holder.setTextColorRes(R.id.tvPlanStatus,R.color.RD5)
                        .setText(R.id.tvPlanStatus, getString(R.string.per_bill_status_overdue_paid))
                }
                "3" -> {
                    holder.setTextColorRes(R.id.tvPlanStatus,R.color.BAB)
                        .setText(R.id.tvPlanStatus, getString(R.string.per_bill_status_normal))
                }
                else -> holder.setText(R.id.tvPlanStatus, "")
            }
        }
    }

    /**
     * viewModels() gives a Lazy, so every use below reads viewModel.value, which creates the model
     * on first access.
     */
    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvBillPlan).adapter = planAdapter
        // The view's selected flag holds the expanded state: selected shows every stage with the
        // label "close", unselected shows two stages with "visit more".
        findViewById<TextView>(R.id.tvListStatus).setOnClickListener { view ->
            view.isSelected = !view.isSelected
            if (view.isSelected){
                findViewById<TextView>(R.id.tvListStatus).setText(R.string.close)
                // Copies the full stage list into a new mutable list for the adapter; if no bill
                // has loaded yet, null is passed.
                planAdapter.setNewInstance(viewModel.value.billDetailLiveData.value?.stage?.toMutableList())
            }else{
                findViewById<TextView>(R.id.tvListStatus).setText(R.string.visit_more)
                // Collapsing repeats the observer's rule; when stage is null the let is skipped
                // and the adapter keeps its current rows.
                viewModel.value.billDetailLiveData.value?.stage?.let {
                    val list = if (it.isNullOrEmpty()) {
                        null
                    } else if (it.size <= 2) {
                        it
                    } else {
                        // With five stages, subList(0, 2) keeps stages one and two, and
                        // toMutableList then copies them so the adapter does not hold a view into
                        // the live list.
                        it.subList(0, 2)
                    }
                    planAdapter.setNewInstance(list?.toMutableList())
                }
            }
        }
        // Opens the payment screen for this order; nothing happens if the extra is missing.
        findViewById<Button>(R.id.btnRefund).setOnClickListener {
            intent.getStringExtra("EXTRA_KEY")?.let {
                BillPayActivity.start(this@BillDetailActivity,it)
            }
        }
        findViewById<TitleBar>(R.id.titleBill).setRightClickListener {
            // The extra is passed even when it is null.
            BillHistoryActivity.refund(this,intent.getStringExtra("EXTRA_KEY"))
        }
        findViewById<TextView>(R.id.tvCopyNum).setOnClickListener {
            // Copies whatever text the order-number view shows at the moment of the click, so
            // before the first load it copies the layout's text.
            clipData(findViewById<TextView>(R.id.tvOrderNum).text)
        }

        findViewById<TextView>(R.id.tvBillAgreement).setOnClickListener {
            // The agreement opens only when the loaded order carries a contract.
            val contract = viewModel.value.billDetailLiveData.value?.order_info?.contract
            if (contract != null) {
                PDFActivity.start(this@BillDetailActivity, contract)
            }
        }
    }

    override fun initData() {
        // Also called again by the status-change observer to reload, so it must stay safe to call
        // more than once.
        intent.getStringExtra("EXTRA_KEY")?.let {
            viewModel.value.billDetail(it)
        }
    }

    override fun initViewModel() {
        super.initViewModel()

        viewModel.value.subscribeOrderStatusChange().observe(this, {
            // Only events for the order on screen trigger a reload; events for other orders are
            // ignored.
            if (it.orderId == intent.getStringExtra("EXTRA_KEY")) {
                initData()
            }
        })

        viewModel.value.billDetailLiveData.observe(this, {
            // A null value leaves the views as they were.
            if (it == null) return@observe

            // The content becomes visible once the first bill arrives.
            findViewById<NestedScrollView>(R.id.root).isVisible = true
            findViewById<TextView>(R.id.tvBillTotalAmount).text = it.statistics?.total_pay_amount?.currency(format)
            findViewById<TextView>(R.id.tvPaidAmount).text = it.statistics?.paid_amount?.currency(format)
            findViewById<TextView>(R.id.tvUnpaidAmount).text = it.statistics?.unpaid_amount?.currency(format)

            // Most order statuses below replace this date with a hint text; only AMORTIZATION
            // keeps it.
            findViewById<TextView>(R.id.tvNextBillTime).text = it.statistics?.next_pay_time

            // Builds "（每期 N 天）" with N colored YD6; start is taken before appending, so the span
            // covers exactly date_stage, e.g. "30" in "（每期 30 天）".
            findViewById<TextView>(R.id.tvAmortizationPlan).text = SpannedString(SpannableStringBuilder().apply {
                append("（每期 ")
                val color = ContextCompat.getColor(this@BillDetailActivity, R.color.YD6)
                val colorSpan = ForegroundColorSpan(color)
                val start = length
                append(it.order_info?.date_stage)
                // INCLUSIVE_EXCLUSIVE keeps the following " 天）" out of the colored span.
                setSpan(colorSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(" 天）")
            })
            // Fills the format with the amount per stage, the count of paid stages and the total
            // number of stages.
            findViewById<TextView>(R.id.tvBillPerAmount).text = getString(R.string.bill_info_format,
                it.order_info?.amount_stage,it.statistics?.paid_stage,it.order_info?.total_stage)
            // Collapsed list shows at most the first two stages
            planAdapter.setNewInstance(
                (if (it.stage.isNullOrEmpty()) {
                    null
                } else if (it.stage.size <= 2) {
                    it.stage
                } else {
                    it.stage.subList(0, 2)
                })?.toMutableList()
            )
            // Resets the toggle so its state matches the collapsed list just set, even if the user
            // had expanded it before a reload.
            findViewById<TextView>(R.id.tvListStatus).isSelected = false
            findViewById<TextView>(R.id.tvListStatus).setText(R.string.visit_more)
            // The toggle is shown only when there are more than two stages, since otherwise the
            // collapsed list already holds them all.
            findViewById<TextView>(R.id.tvListStatus).isVisible = !it.stage.isNullOrEmpty() && it.stage.size > 2

            findViewById<TextView>(R.id.tvOrderNum).text = it.order_info?.order_num
            findViewById<TextView>(R.id.tvOrderCreateTime).text = it.order_info?.create_time

            // Sets the label and the bottom bar from the order status: AMORTIZATION and OVERDUE
            // show viewBottom, the other four hide it. A status matching none of the six leaves
            // the label, the bar and the date from the previous load as they were.
            when (it.order_info?.status) {
                OrderListActivity.Status.AMORTIZATION.type -> {
                    findViewById<TextView>(R.id.tvBillStatus).apply {
                        setTextColor(ContextCompat.getColor(this@BillDetailActivity, R.color.B33))
                        setBackgroundResource(R.drawable.bill_label_bg)
                        setText(OrderListActivity.Status.AMORTIZATION.nameRes)
                    }
                    findViewById<FrameLayout>(R.id.viewBottom).isVisible = true
                }
                OrderListActivity.Status.OVERDUE.type -> {
                    findViewById<TextView>(R.id.tvBillStatus).apply {
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.bill_label_bg_error)
                        setText(OrderListActivity.Status.OVERDUE.nameRes)
                    }
                    findViewById<FrameLayout>(R.id.viewBottom).isVisible = true
                    // OVERDUE and LEGAL both replace the next-pay date with the overdue hint.
                    findViewById<TextView>(R.id.tvNextBillTime).setText(R.string.bill_overdue_hint)
                }
                OrderListActivity.Status.LEGAL.type -> {
                    findViewById<TextView>(R.id.tvBillStatus).apply {
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.bill_label_bg_error)
                        setText(OrderListActivity.Status.LEGAL.nameRes)
                    }
                    findViewById<FrameLayout>(R.id.viewBottom).isVisible = false
                    findViewById<TextView>(R.id.tvNextBillTime).setText(R.string.bill_overdue_hint)
                }
                OrderListActivity.Status.ANOMALY.type -> {
                    findViewById<TextView>(R.id.tvBillStatus).apply {
                        setTextColor(Color.WHITE)
                        setBackgroundResource(R.drawable.bill_label_bg_error)
                        setText(OrderListActivity.Status.ANOMALY.nameRes)
                    }
                    findViewById<FrameLayout>(R.id.viewBottom).isVisible = false
                    findViewById<TextView>(R.id.tvNextBillTime).setText(R.string.bill_anomaly_hint)
                }
                OrderListActivity.Status.BEFORE.type -> {
                    findViewById<TextView>(R.id.tvBillStatus).apply {
                        setTextColor(ContextCompat.getColor(this@BillDetailActivity, R.color.B33))
                        setBackgroundResource(R.drawable.bill_label_bg)
                        setText(OrderListActivity.Status.BEFORE.nameRes)
                    }
                    findViewById<FrameLayout>(R.id.viewBottom).isVisible = false
                    findViewById<TextView>(R.id.tvNextBillTime).setText(R.string.bill_before_hint)
                }
                OrderListActivity.Status.NORMAL.type -> {
                    findViewById<TextView>(R.id.tvBillStatus).apply {
                        setTextColor(ContextCompat.getColor(this@BillDetailActivity, R.color.B33))
                        setBackgroundResource(R.drawable.bill_label_bg)
                        setText(OrderListActivity.Status.NORMAL.nameRes)
                    }
                    findViewById<FrameLayout>(R.id.viewBottom).isVisible = false
                    findViewById<TextView>(R.id.tvNextBillTime).setText(R.string.bill_normal_hint)
                }
            }
        })

    }

    companion object {
        /**
         * Opens the bill for orderId with singleTop, so a copy already on top of the stack is
         * reused rather than stacked again.
         */
        fun start(context: Context, orderId: String) {
            context.startActivity(Intent(context, BillDetailActivity::class.java)
                .putExtra("EXTRA_KEY", orderId)
                .singleTop()
                .let {
                    // Android requires a new task when an activity is started from a context that
                    // is not an Activity, so newTask is added only in that case.
                    when {
                        (context !is Activity) -> it.newTask()
                        else -> it
                    }
                }
            )
        }
    }
}
