/*
 * Shows one order's details and the actions allowed in its current status, keyed by the order id
 * that start puts in the EXTRA_KEY extra. initData asks OrderViewModel for the detail, and
 * orderDetailLiveData then fills every view and calls setOrderUIStatus to choose the status label,
 * icon and buttons. Every button reads the same id back from the intent to cancel, confirm
 * receipt, or open the freight, confirm or bill screens. Status-change events for this order
 * either close the screen or reload the detail. A loading view opened by the receipt popup is
 * closed by any view-model message or by the receive event.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clipData
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.OrderGoodsAdapter
import com.raltazo.jewelry.entity.mine.OrderDetail
import com.raltazo.jewelry.ui.order.OrderListActivity.Status
import com.raltazo.jewelry.viewmodel.OrderViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig
import razerdp.widget.QuickPopup

class OrderDetailActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_order_detail) {
    private val orderAdapter: OrderGoodsAdapter = OrderGoodsAdapter()
    /**
     * Always formats with exactly two decimals, rounding half up and grouping as the CHINA locale
     * does, so 1234.5 becomes "1,234.50" and 3.456 becomes "3.46". This format is handed to the
     * currency extension for both amounts.
     */
    private val format: NumberFormat = NumberFormat.getNumberInstance(Locale.CHINA).apply {
        roundingMode = RoundingMode.HALF_UP
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    /**
     * Built lazily on the first tap of tvOrderConfirmSend. The click lambdas can refer to
     * confirmPopup itself because they only run after the lazy value exists. Back press closes it,
     * a tap outside does not, and it opens and closes without animation.
     */
    private val confirmPopup: QuickPopup by lazy {
        QuickPopupBuilder.with(this)
            .contentView(R.layout.popup_confirm)
            .config(QuickPopupConfig()
                .backpressEnable(true)
                .outSideDismiss(false)
                .withShowAnimation(null)
                .withDismissAnimation(null)
                .withClick(R.id.tvCancel, {
                    confirmPopup.dismiss()
                })
                .withClick(R.id.tvConfirm, {
                    // The popup is dismissed before loading is shown and orderConfirm runs. If the
                    // extra is missing, the popup just closes and nothing else happens.
                    confirmPopup.dismiss()
                    intent.getStringExtra("EXTRA_KEY")?.let {
                        showLoading(R.string.wait_receive)
                        viewModel.value.orderConfirm(it)
                    }
                })
            )
            .build()
    }
    /**
     * Supplied lazily through viewModels(), so every use goes through viewModel.value.
     */
    override val viewModel: Lazy<OrderViewModel> = viewModels()

    /**
     * Each listener reads the order id from the intent at tap time. If there is no EXTRA_KEY
     * extra, the tap does nothing, except on tvCopyNum and tvOrderConfirmSend, which do not use
     * the id.
     */
    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvGoodsList).apply {
            adapter = orderAdapter
        }
        findViewById<TextView>(R.id.tvCopyNum).setOnClickListener {
            // Copies whatever tvOrderNum shows, which is the order_num set by the detail observer.
            clipData(findViewById<TextView>(R.id.tvOrderNum).text)
        }
        findViewById<TextView>(R.id.tvOrderCancel).setOnClickListener {
            intent.getStringExtra("EXTRA_KEY")?.let {
                // No loading is shown here. The result comes back as a status-change event, which
                // closes the screen on USER_CANCEL.
                viewModel.value.orderCancel(it)
            }
        }
        findViewById<TextView>(R.id.tvOrderLogistics).setOnClickListener {
            intent.getStringExtra("EXTRA_KEY")?.let {
                FreightActivity.start(this, it)
            }
        }
        findViewById<TextView>(R.id.tvOrderConfirmSend).setOnClickListener {
            // Only asks for confirmation; the real receipt request is sent from the popup's
            // tvConfirm handler.
            confirmPopup.showPopupWindow()
        }
        findViewById<TextView>(R.id.tvOrderConfirm).setOnClickListener {
            intent.getStringExtra("EXTRA_KEY")?.let {
                OrderConfirmActivity.start(this, it)
            }
        }
        findViewById<TextView>(R.id.tvOrderBill).setOnClickListener {
            intent.getStringExtra("EXTRA_KEY")?.let {
                BillDetailActivity.start(this, it)
            }
        }
    }

    /**
     * Called once at setup and again from the status-change observer, so each call requests a
     * fresh detail and redraws the screen through orderDetailLiveData.
     */
    override fun initData() {
        intent.getStringExtra("EXTRA_KEY")?.let {
            viewModel.value.orderDetail(it)
        }
    }

    override fun initViewModel() {
        // The base observers are registered first, then these three.
        super.initViewModel()
        // Any message from the view model closes the loading view, so a failed orderConfirm does
        // not leave it showing.
        viewModel.value.showMessageLiveData.observe(this) {
            hideLoading()
        }
        viewModel.value.orderDetailLiveData.observe(this) {
            // The scroll root is made visible each time a detail arrives.
            findViewById<NestedScrollView>(R.id.root).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvUserInfo).text = "${it.name}    ${it.mobile}"
            findViewById<TextView>(R.id.tvUserAddress).text =
                "${it.province_text} ${it.city_text} ${it.district_text} ${it.address}"

            // toMutableList gives the adapter its own list. A null goods_list passes null to
            // setNewInstance.
            orderAdapter.setNewInstance(it.goods_list?.toMutableList())
            // Only the currency prefix from R.string.price is drawn at 0.8 size. The span covers
            // [start, length) just before the amount is appended. A null amount appends nothing,
            // leaving only the prefix.
            findViewById<TextView>(R.id.tvOrderTotalAmount).text = SpannedString(SpannableStringBuilder().apply {
                val span = RelativeSizeSpan(0.8f)
                val start = length
                append(getString(R.string.price))
                setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(it.total_amount?.currency(format).orEmpty())
            })
            // Built the same way as the total, using amount_stage in place of total_amount.
            findViewById<TextView>(R.id.tvOrderPerBill).text = SpannedString(SpannableStringBuilder().apply {
                val span = RelativeSizeSpan(0.8f)
                val start = length
                append(getString(R.string.price))
                setSpan(span, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                append(it.amount_stage?.currency(format).orEmpty())
            })
            findViewById<TextView>(R.id.tvOrderRemark).text = it.remark
            findViewById<TextView>(R.id.tvOrderNum).text = it.order_num
            findViewById<TextView>(R.id.tvOrderCreateTime).text = it.create_time
            // The delivery row is hidden when deliver_time is null, empty or blank. The text is
            // still set below, so a later non-blank value shows once the row becomes visible
            // again.
            findViewById<LinearLayout>(R.id.viewDeliveryTime).visibility =
                if (it.deliver_time.isNullOrBlank()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tvOrderDeliveryTime).text = it.deliver_time
            findViewById<LinearLayout>(R.id.viewReceiveTime).visibility =
                if (it.received_time.isNullOrBlank()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tvOrderReceiveTime).text = it.received_time

            // Runs after the fields are filled, so the status section is redrawn for every detail,
            // including reloads.
            setOrderUIStatus(it)
        }
        viewModel.value.subscribeOrderStatusChange().observe(this) {
            // Events for other orders are ignored.
            if (it.orderId != intent.getStringExtra("EXTRA_KEY")) {
                return@observe
            }
            if (it.change2Status == Status.USER_CANCEL.type) {
                toast(R.string.cancel_success)
                finish()
            } else if (it.change2Status == Status.RECEIVE.type) {
                // Closes the loading view that the receipt popup opened before the toast and
                // finish.
                hideLoading()
                toast(R.string.receive_success)
                finish()
            } else {
                // Any other new status reloads the detail, which calls setOrderUIStatus again.
                initData()
            }
        }
    }

    // close_time and delivery_time are in seconds
    private fun setOrderUIStatus(order: OrderDetail) {
        // The buttons start hidden and the description empty on each call, and each branch sets
        // its own, so a reload that changes the status drops those of the earlier one. A status
        // that matches no branch shows no button.
        findViewById<LinearLayout>(R.id.viewButton).visibility = View.GONE
        findViewById<TextView>(R.id.tvOrderCancel).visibility = View.GONE
        findViewById<TextView>(R.id.tvOrderConfirm).visibility = View.GONE
        findViewById<TextView>(R.id.tvOrderConfirmSend).visibility = View.GONE
        findViewById<TextView>(R.id.tvOrderBill).visibility = View.GONE
        findViewById<TextView>(R.id.tvOrderDesc).text = null
        // Branches are matched by comparing status with each Status.type. Only one branch applies
        // to a given status.
        if (order.status == Status.CONFIRM.type) {
            findViewById<LinearLayout>(R.id.viewButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderCancel).visibility = View.VISIBLE
            // Only this branch sets the cancel button's text color and stroke background.
            findViewById<TextView>(R.id.tvOrderCancel).setTextColor(ContextCompat.getColor(this, R.color.YD6))
            findViewById<TextView>(R.id.tvOrderCancel).setBackgroundResource(R.drawable.stroke_r100)
            findViewById<TextView>(R.id.tvOrderConfirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.CONFIRM.nameRes)
            // close_time is in seconds, so it is multiplied by 1000 to get the milliseconds that
            // SimpleDateFormat expects. Example: 1700000000 becomes 1700000000000. When close_time
            // is null, tvOrderDesc stays empty.
            order.close_time?.let {
                findViewById<TextView>(R.id.tvOrderDesc).text = getString(R.string.order_close_format, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it * 1000))
            }
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_confirm, 0, 0, 0)
        } else if (order.status == Status.AUDIT.type) {
            findViewById<LinearLayout>(R.id.viewButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderCancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.AUDIT.nameRes)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_confirm, 0, 0, 0)
        } else if (order.status == Status.USER_CANCEL.type || order.status == Status.PLATFORM_CANCEL.type) {
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.mine_order_cancel)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_cancel, 0, 0, 0)
        } else if (order.status == Status.AUDIT_CANCEL.type) {
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.AUDIT_CANCEL.nameRes)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_fail, 0, 0, 0)
        } else if (order.status == Status.SEND.type) {
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.SEND.nameRes)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_send, 0, 0, 0)
        } else if (order.status == Status.RECEIVE.type) {
            findViewById<LinearLayout>(R.id.viewButton).visibility = View.VISIBLE
            // The only button here opens confirmPopup to confirm receipt.
            findViewById<TextView>(R.id.tvOrderConfirmSend).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(Status.RECEIVE.nameRes)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_receive, 0, 0, 0)
            // delivery_time is also in seconds and is scaled by 1000 the same way. A null value
            // leaves tvOrderDesc empty.
            order.delivery_time?.let {
                findViewById<TextView>(R.id.tvOrderDesc).text = getString(R.string.order_receive_format, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it * 1000))
            }
        } else if (order.status == Status.AMORTIZATION.type || order.status == Status.OVERDUE.type || order.status == Status.LEGAL.type) {
            findViewById<LinearLayout>(R.id.viewButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderBill).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.mine_order_amortization)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_confirm, 0, 0, 0)
        } else if (order.status == Status.ANOMALY.type || order.status == Status.BEFORE.type || order.status == Status.NORMAL.type) {
            findViewById<TextView>(R.id.tvOrderStatus).text = getString(R.string.mine_order_done)
            findViewById<TextView>(R.id.tvOrderStatus).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.order_status_done, 0, 0, 0)
        }
    }

    companion object {
        /**
         * Passes orderId as the EXTRA_KEY extra that every method here reads, and applies
         * singleTop.
         */
        fun start(context: Context, orderId: String) {
            val intent = Intent(context, OrderDetailActivity::class.java)
                .putExtra("EXTRA_KEY", orderId)
                .singleTop()
            // newTask is applied only when context is not an Activity. An Activity context
            // launches the intent as it is.
            if (context is Activity) {
            } else {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }
}
