/*
 * Lets the user pay an outstanding bill for one order: the order id passed to start is used to
 * load bill info, whose stage, unpaid amount and pay types fill the screen. As the user types, the
 * amount field is tidied and compared against the stage's unpaid amount and the order's discount
 * amount. That comparison decides whether the stage toggle is selected and which hint shows. The
 * pay button sends the id, the chosen pay type, the amount and the toggle state to the view model.
 * The payment data it publishes is routed by pay type to an Alipay or WeChat call or to the
 * offline pay screen, and on success the screen posts an order status change event and closes.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.bus.OrderStatusChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.px
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.common.util.PayUtils
import com.raltazo.common.util.WXPayEntity
import com.raltazo.common.widget.decoration.GridItemDecoration
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.BillPay
import com.raltazo.jewelry.entity.OfflinePay
import com.raltazo.jewelry.viewmodel.OrderViewModel
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Every view is looked up with findViewById on each use, so the listeners and observers below
 * share state only through the views themselves and the view model's LiveData.
 */
class BillPayActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_refund) {

    companion object {
        /**
         * The order id travels under "EXTRA_KEY"; initData, the pay button and the pay status
         * observer all read it back from the intent.
         */
        fun start(context: Context, orderId: String) {
            var intent = Intent(context, BillPayActivity::class.java)
                .putExtra("EXTRA_KEY", orderId)
            intent = intent.singleTop()
            // A context that is not an Activity cannot start an activity in an existing task, so
            // only that case takes the new task branch.
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    /**
     * Items are pay type codes from the bill info: "1", "2" and "3" get a label and icon, and any
     * other code is bound with nothing set.
     */
    private val payTypeAdapter =
        object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_pay_type) {

            // The setter skips equal values, so tapping the already chosen item causes no redraw;
            // otherwise every row is rebound so convert can recompute which one is selected.
            var selectedPosition = 0
                set(value) {
                    if (field == value) return
                    field = value
                    notifyDataSetChanged()
                }

            override fun convert(holder: BaseViewHolder, item: String) {
                // adapterPosition is compared, not the item, so two equal codes in the list still
                // highlight only the tapped row.
                holder.itemView.isSelected = selectedPosition == holder.adapterPosition
                when (item) {
                    "1" -> {
                        holder.setText(R.id.tvPayType, getString(R.string.pay_ali))
                            .getView<TextView>(R.id.tvPayType)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.pay_type_ali, 0, 0, 0)
                    }
                    "2" -> {
                        holder.setText(R.id.tvPayType, getString(R.string.pay_wx))
                            .getView<TextView>(R.id.tvPayType)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.pay_type_wx, 0, 0, 0)
                    }
                    "3" -> {
                        holder.setText(R.id.tvPayType, getString(R.string.pay_cash))
                            .getView<TextView>(R.id.tvPayType)
                            .setCompoundDrawablesWithIntrinsicBounds(R.mipmap.pay_type_cash, 0, 0, 0)
                    }
                    else -> {
                    }
                }
            }
        }

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {
        // Tapping the stage toggle flips it and rewrites the amount; nothing beyond the flip
        // happens until bill info has loaded.
        findViewById<FrameLayout>(R.id.viewStage).setOnClickListener {
            it.isSelected = !it.isSelected
            viewModel.value.billPayInfoLiveData.value?.run {
                if (it.isSelected) {
                    // When selected, the stage number and amount come from the order rather than
                    // the stage.
                    findViewById<TextView>(R.id.tvStage).text =
                        getString(R.string.bill_no_format, order?.stage_num)
                    // The amount and the discount label change only when the order has a
                    // discount_amount.
                    order?.discount_amount?.run {
                        val amount = this.toString()
                        findViewById<EditText>(R.id.etRefundAmount).setText(amount)
                        findViewById<EditText>(R.id.etRefundAmount).setSelection(amount.length)
                        // The label shows (1 - advanceRate) * 10 rounded half up to two places,
                        // for example an advanceRate of 0.05 gives 9.50; a missing rate gives
                        // 10.00.
                        findViewById<TextView>(R.id.tvDiscount).text =
                            getString(R.string.pay_discount_format,
                                (BigDecimal((1 - (order?.advanceRate ?: 0.0)) * 10).setScale(
                                    2,
                                    RoundingMode.HALF_UP
                                ).toPlainString()))
                    }
                } else {
                    findViewById<TextView>(R.id.tvStage).text =
                        getString(R.string.bill_no_format, stage?.stage_num)
                    // setText fires the amount watcher below, which can select the toggle again if
                    // the restored amount reaches the discount amount.
                    findViewById<EditText>(R.id.etRefundAmount).setText(stage?.unpaid_amount?.toString())
                    stage?.unpaid_amount?.run {
                        val amount = this.toString()
                        findViewById<EditText>(R.id.etRefundAmount).setSelection(amount.length)
                    }
                    findViewById<TextView>(R.id.tvDiscount).text = null
                }

            }
        }

        findViewById<ImageView>(R.id.ivAmountEdit).setOnClickListener {
            KeyboardUtils.showSoftInput(findViewById<EditText>(R.id.etRefundAmount))
        }

        // The grid decoration puts 10 px-converted units between pay type items.
        findViewById<RecyclerView>(R.id.rvPayType).run {
            adapter = payTypeAdapter
            addItemDecoration(GridItemDecoration(0, 10.px))
        }
        payTypeAdapter.setOnItemClickListener { _, _, position ->
            payTypeAdapter.selectedPosition = position
        }
        // Any change made to editable inside afterTextChanged fires this watcher again, so each
        // fix-up below runs on the edited text in the next pass.
        findViewById<EditText>(R.id.etRefundAmount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                if (editable.isNullOrBlank()) {
                    findViewById<TextView>(R.id.tvDiscount).text = null
                    return
                }
                if (editable.isNullOrEmpty()) return
                // One leading zero is dropped per pass, for example "005" becomes "05" and then
                // stops.
                if (editable.startsWith("00")) {
                    editable.delete(0, 1)
                }
                val dot = editable.indexOf('.')
                // A leading dot gets a zero in front, so ".5" becomes "0.5".
                if (dot == 0) {
                    editable.insert(0, "0")
                } else if (dot > 0) {
                    if (dot + 2 < editable.lastIndex) { //小数点后最多保留两位
                        // One trailing character is removed per pass, for example "1.234" has dot
                        // 1 and last index 4, so it becomes "1.23".
                        editable.delete(editable.lastIndex, editable.length)
                    }
                }
                //计算是否打折
                val amount = editable.toString().toDouble()
                // The cases are checked in order; with an unpaid amount of 100 and a discount
                // amount of 500, typing 50 clears the label, 100 shows the normal status, 300
                // shows the hint and 500 or more selects the toggle.
                viewModel.value.billPayInfoLiveData.value?.run {
                    val unpaidAmount = (stage?.unpaid_amount ?: 0.0)
                    val discountAmount = (order?.discount_amount ?: 0.0)
                    when {
                        amount < unpaidAmount -> {
                            findViewById<FrameLayout>(R.id.viewStage).isSelected = false
                            findViewById<TextView>(R.id.tvDiscount).text = null
                        }
                        amount == unpaidAmount -> {
                            findViewById<FrameLayout>(R.id.viewStage).isSelected = false
                            findViewById<TextView>(R.id.tvDiscount).text =
                                getString(R.string.per_bill_status_normal)
                        }
                        amount < discountAmount -> {
                            //未满足打折条件
                            findViewById<FrameLayout>(R.id.viewStage).isSelected = false
                            findViewById<TextView>(R.id.tvDiscount).text =
                                getString(R.string.bill_refund_hint)
                        }
                        else -> {
                            // Setting isSelected here does not run the toggle's click listener, so
                            // the amount the user typed is kept.
                            findViewById<FrameLayout>(R.id.viewStage).isSelected = true
                            findViewById<TextView>(R.id.tvDiscount).text =
                                getString(R.string.pay_discount_format,
                                    BigDecimal((1 - (order?.advanceRate ?: 0.0)) * 10).setScale(
                                        2,
                                        RoundingMode.HALF_UP
                                    ).toPlainString())
                        }
                    }
                }
            }
        })

        // The amount is sent as typed text, and the toggle's state is sent as "1" when selected
        // and "0" otherwise.
        findViewById<Button>(R.id.btnPay).setOnClickListener {
            if (findViewById<EditText>(R.id.etRefundAmount).text.isNullOrBlank()) {
                toast(R.string.please_input_amount)
                return@setOnClickListener
            }
            // With no order id in the intent, the tap does nothing after the blank amount check.
            intent.getStringExtra("EXTRA_KEY")?.run {
                viewModel.value.billPay(
                    this,
                    // Before the pay types load there is none to pick; the server then asks for one.
                    payTypeAdapter.data.getOrNull(payTypeAdapter.selectedPosition) ?: "",
                    findViewById<EditText>(R.id.etRefundAmount).text.toString(),
                    if (findViewById<FrameLayout>(R.id.viewStage).isSelected) "1" else "0"
                )
            }
        }
    }

    override fun initData() {
        // The loaded result arrives through billPayInfoLiveData, observed in initViewModel.
        intent.getStringExtra("EXTRA_KEY")?.run {
            viewModel.value.billPayInfo(this)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // LiveData stores the value before notifying, so when setText here fires the amount
        // watcher, it reads this same info.
        viewModel.value.billPayInfoLiveData.observe(this) { info ->
            findViewById<TextView>(R.id.tvStage).text =
                getString(R.string.bill_no_format, info.stage?.stage_num)
            // Replacing the list keeps selectedPosition, so a fresh load still points at the first
            // item unless the user had picked another.
            payTypeAdapter.setNewInstance(info.pay_type?.toMutableList())
            findViewById<TextView>(R.id.tvStage).text =
                getString(R.string.bill_no_format, info.stage?.stage_num)

            findViewById<EditText>(R.id.etRefundAmount).setText(info.stage?.unpaid_amount?.toString())
            info.stage?.unpaid_amount?.run {
                findViewById<EditText>(R.id.etRefundAmount).setSelection(this.toString().length)
            }
        }
        // The pay status is shown as a toast either way; only a success posts the event and closes
        // the screen, and only when the order id extra is present.
        viewModel.value.subscribeOrderPayStatus().observe(this) {
            if (it == null) return@observe
            toast(it.payDesc)
            if (it.paySuccess) {
                intent.getStringExtra("EXTRA_KEY")?.apply {
                    RxBus.post(OrderStatusChangeEvent(this))
                    finish()
                }
            }
        }
        viewModel.value.payInfoLiveData.observe(this, object : Observer<BillPay> {
            override fun onChanged(pay: BillPay) {
                // Pay type codes match those shown in the adapter; any other code is ignored.
                when (pay.pay_type) {
                    "1" -> {
                        pay.data?.run {
                            // Alipay expects data to be a string; its success callback posts the
                            // event for the payment's own orders_id and closes the screen, and a
                            // failure only shows the message.
                            PayUtils.aliPay(
                                this@BillPayActivity,
                                this as String,
                                {
                                    toast(R.string.pay_success)
                                    pay.orders_id?.run { RxBus.post(OrderStatusChangeEvent(this)) }
                                    finish()
                                },
                                { toast(it) }
                            )
                        }
                    }
                    "2" -> {
                        pay.data?.let {
                            // For WeChat, data holds JSON text that is parsed into the request;
                            // the result is not handled here.
                            val data = Gson().fromJson(it as String, WXPayEntity::class.java)
                            PayUtils.wxPay(this@BillPayActivity, data)
                        }
                    }
                    "3" -> {
                        // Offline pay data can be any parsed structure, so it is written back to
                        // JSON and read again as OfflinePay.
                        val data = Gson().run {
                            fromJson(toJson(pay.data), OfflinePay::class.java)
                        }
                        OfflinePayActivity.start(this@BillPayActivity, data)
                    }
                }
            }
        })
    }
}
