/*
 * Shows an order's installment details, lets the user pick one of their agents and agree to the
 * purchase rule, then submits the confirmation and routes on its result code. initData requests
 * the order detail, agent list and rule, and the observers set up in initViewModel fill the views
 * when each LiveData emits. The confirm button needs the agreement view selected and an in-range
 * agent position before it calls orderConfirm. The isFirst flag is shared by three click handlers,
 * so the rule popup is shown with argument true only once.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.text.toSpanned
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.single
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.MineAgent
import com.raltazo.jewelry.popup.RulePopupWindow
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.mine.CreditActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyActivity
import com.raltazo.jewelry.ui.mine.auth.AuthActivity
import com.raltazo.jewelry.ui.mine.auth.AuthDoneActivity
import com.raltazo.jewelry.ui.mine.auth.AuthSecondActivity
import com.raltazo.jewelry.viewmodel.OrderViewModel
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class OrderConfirmActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_order_confirm) {

    /**
     * Cleared only after the rule popup has actually been shown, which needs ruleLiveData to hold
     * a value; until then every tap on agree, agreement or confirm tries the first showing again.
     */
    private var isFirst = true

    companion object {
        fun start(context: Context, orderId: String) {
            val intent = Intent(context, OrderConfirmActivity::class.java)
                .putExtra("EXTRA_KEY", orderId)
                .singleTop()
            // Starting an activity from a non-Activity context needs a new-task flag on Android,
            // so it is added only in that case.
            if (context !is Activity) intent.newTask()
            context.startActivity(intent)
        }

    }

    private val itemAdapter = object : BaseQuickAdapter<MineAgent, BaseViewHolder>(R.layout.item_order_bill) {

        // Items with id "0" can't be selected
        var selectedPosition = 0
            set(value) {
                // Assigning the current value again does nothing, and a rejected position keeps
                // the old selection without a redraw.
                if (field != value) {
                    if (data[value].id != "0") {
                        field = value
                        // A full redraw is used because both the old and the new row change their
                        // selected state.
                        notifyDataSetChanged()
                    }
                }
            }

        override fun convert(holder: BaseViewHolder, item: MineAgent) {

            holder.setText(R.id.tvProxyName, item.username)

            with(holder.itemView) {
                isSelected = selectedPosition == holder.adapterPosition
                // Rows whose id is "0" are drawn disabled.
                isEnabled = data.isEmpty() || item.id != "0"
            }

        }

    }

    /**
     * Uses Chinese-locale grouping with exactly two decimals, so 1234.5 is formatted as
     * "1,234.50".
     */
    private val format: NumberFormat = NumberFormat.getNumberInstance(Locale.CHINA).also {
        it.roundingMode = RoundingMode.HALF_UP
        it.minimumFractionDigits = 2
        it.maximumFractionDigits = 2
    }

    private val rulePopupWindow: RulePopupWindow by lazy {
        // Selecting tvAgree here sets the same flag that the confirm button checks.
        RulePopupWindow(this) {
            findViewById<TextView>(R.id.tvAgree).apply { isSelected = true }
        }
    }

    /**
     * The popup can't be closed by back or an outside tap. Confirm leaves it open and calls
     * getMyInfo, whose result reaches the mineLiveData observer.
     */
    private val realNamePopupWindow: QuickPopup by lazy {
        QuickPopupBuilder.with(this)
            .contentView(R.layout.popup_real_name)
            .config(
                QuickPopupConfig()
                    .backpressEnable(false)
                    .outSideDismiss(false)
                    .withClick(R.id.tvCancel, View.OnClickListener {
                        realNamePopupWindow.dismiss()
                    })
                    .withClick(R.id.tvConfirm, View.OnClickListener {
                        viewModel.value.getMyInfo()
                    })
            )
            .build()
    }

    private val creditPopupWindow: QuickPopup by lazy {
        QuickPopupBuilder.with(this)
            .contentView(R.layout.popup_credit)
            .config(
                QuickPopupConfig()
                    .backpressEnable(false)
                    .outSideDismiss(false)
                    .withClick(R.id.tvCancel, View.OnClickListener {
                        creditPopupWindow.dismiss()
                    })
                    .withClick(R.id.tvConfirm, View.OnClickListener {
                        // CreditActivity is opened before this popup is dismissed.
                        CreditActivity.startActivity(this)
                        creditPopupWindow.dismiss()
                    })
            )
            .build()
    }

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvProxy).adapter = itemAdapter.apply {
            // Clicks go through the adapter's setter, so the "0" id rule applies to them.
            setOnItemClickListener { _, _, position ->
                selectedPosition = position
            }
        }
        findViewById<TextView>(R.id.tvAddProxy).setOnClickListener {
            AddProxyActivity.startActivity(this@OrderConfirmActivity)
        }
        findViewById<TextView>(R.id.tvAgree).setOnClickListener { view ->
            if (isFirst && !view.isSelected) {
                viewModel.value.ruleLiveData.value?.let {
                    rulePopupWindow.showPopupWindow(true)
                    rulePopupWindow.loadUrl(it)
                    isFirst = false
                }
            } else {
                view.isSelected = !view.isSelected
            }
        }
        // The agreement link shows the rule whenever it has loaded, passing true only on the first
        // showing.
        findViewById<TextView>(R.id.tvAgreement).setOnClickListener {
            viewModel.value.ruleLiveData.value?.let {
                if (isFirst) {
                    rulePopupWindow.showPopupWindow(true)
                    isFirst = false
                } else {
                    rulePopupWindow.showPopupWindow(false)
                }
                rulePopupWindow.loadUrl(it)
            }
        }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            if (!findViewById<TextView>(R.id.tvAgree).isSelected) {
                // If the rule popup hasn't been shown yet, it is shown in place of the toast.
                if (isFirst) {
                    viewModel.value.ruleLiveData.value?.let {
                        rulePopupWindow.showPopupWindow(true)
                        rulePopupWindow.loadUrl(it)
                        isFirst = false
                    }
                } else {
                    toast(R.string.please_agree_agreement)
                }
                return@setOnClickListener
            }
            // selectedPosition starts at 0 even with no agents, so an empty list gets the prompt
            // instead of an index past the end.
            if (itemAdapter.selectedPosition !in itemAdapter.data.indices) {
                toast(R.string.please_select_proxy)
                return@setOnClickListener
            }
            val orderId = intent.getStringExtra("EXTRA_KEY")
            val agentId = itemAdapter.data[itemAdapter.selectedPosition].id
            // A missing or blank order or agent id skips the request without any message.
            if (!orderId.isNullOrBlank() && !agentId.isNullOrBlank()) {
                viewModel.value.orderConfirm(orderId, agentId)
            }
        }
    }

    override fun initData() {
        // The order detail is only requested when the extra is present. The agents and rule are
        // always requested.
        intent.getStringExtra("EXTRA_KEY")?.let {
            viewModel.value.orderDetail(it)
        }
        viewModel.value.mineAgents()
        viewModel.value.buyRule()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.orderDetailLiveData.observe(this) {
            val tvOrderPerAmount = findViewById<TextView>(R.id.tvOrderPerAmount)
            // The price label is drawn at 60% size and the span covers only the label, so the
            // amount after it keeps full size.
            tvOrderPerAmount.text = SpannableStringBuilder()
                .append(
                    getString(R.string.price),
                    RelativeSizeSpan(0.6f),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                .append(
                    it.amount_stage?.currency(format).orEmpty()
                ).toSpanned()
            findViewById<TextView>(R.id.tvOrderTotalAmount).text =
                getString(
                    R.string.total_amount_format_2,
                    it.total_amount?.currency(format))
            findViewById<TextView>(R.id.tvOrderCount).text =
                getString(
                    R.string.periods_format,
                    it.total_stage
                )
            findViewById<TextView>(R.id.tvOrderDay).text =
                getString(
                    R.string.day_format,
                    it.date_stage
                )
        }
        viewModel.value.agentsLiveData.observe(this) {

            // Adding agents stays possible below three, so with 2 agents the button shows and with
            // 3 it is hidden.
            if (it.isNullOrEmpty() || it.size < 3) {
                findViewById<TextView>(R.id.tvAddProxy).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tvAddProxy).visibility = View.GONE
            }

            itemAdapter.setNewInstance(it?.toMutableList())
            // Position 0 is never re-validated by the setter because it already equals the
            // default, so the first agent is preselected even if its id is "0". An empty list with
            // selection 0 is caught by the confirm click's check.
            itemAdapter.selectedPosition = 0
        }
        viewModel.value.orderConfirmLiveData.observe(this) {
            // Codes other than these three are ignored.
            when (it) {
                7005 -> {
                    realNamePopupWindow.showPopupWindow()
                }
                7006 -> {
                    creditPopupWindow.showPopupWindow()
                }
                2000 -> {
                    toast(R.string.please_wait_audit)
                    // MainActivity is started first and the audit order list is opened on top of
                    // it.
                    startActivity(Intent(this, MainActivity::class.java).single())
                    OrderListActivity.start(
                        this,
                        OrderListActivity.Status.AUDIT
                    )
                }
            }
        }
        // Each proxy state change fetches the agent list again, and the new list reaches the
        // agentsLiveData observer above.
        viewModel.value.subscribeProxyChange()
        viewModel.value.proxyStateLiveData.observe(this) {
            viewModel.value.mineAgents()
        }
        viewModel.value.mineLiveData.observe(this) {
            // Statuses other than 0, 1 and 2 open no screen.
            when (it.authentication_status) {
                0 -> AuthActivity.startActivity(this)
                1 -> AuthSecondActivity.startActivity(this)
                2 -> AuthDoneActivity.startActivity(this)
            }
        }
    }
}
