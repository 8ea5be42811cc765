/*
 * Shows the goods handed over in an intent extra as a list, with a footer holding the summed
 * price, the summed instalment amount and a remark field, and lets the user pick a delivery
 * address before submitting an order. startActivity packs the goods as an array, and initUI reads
 * it back, fills the adapter and builds the footer. Building the footer also writes the
 * comma-joined goods ids into goodsIdBuffer. The address comes from AddressViewModel, either
 * through getUserAddress or an AddressChangeEvent, and each arrival redraws the header through
 * fillUI. submit needs an address id and a non-empty id buffer, then hands the ids to
 * ProductViewModel, and a returned order id opens OrderConfirmActivity.
 */
package com.raltazo.jewelry.ui.cart

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.bus.AddressChangeEvent
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.singleTop
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.mine.Address
import com.raltazo.jewelry.ui.mine.address.AddressActivity
import com.raltazo.jewelry.ui.order.OrderConfirmActivity
import com.raltazo.jewelry.viewmodel.AddressViewModel
import com.raltazo.jewelry.viewmodel.ProductViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class OrderSubmitActivity : ViewModelActivity<ProductViewModel>(R.layout.activity_order_submit) {

    override val viewModel: Lazy<ProductViewModel> = viewModels()

    private val addressViewModel: AddressViewModel by viewModels()

    private var etRemark: EditText? = null

    /**
     * Formatter handed to currency for every price and total: always exactly two decimals,
     * rounding half up, so 3.125 is shown as 3.13.
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    private var goodsList: MutableList<Goods>? = null

    /**
     * Holds one "id," entry per goods item, for example "7,9,"; submit cuts off the final comma
     * before sending.
     */
    private val goodsIdBuffer = StringBuffer()

    //当前选择的收货地址
    private var address: Address? = null

    private val mAdapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_order_submit, null) {
        override fun convert(holder: BaseViewHolder, item: Goods) {
            holder.setText(R.id.tvGoodName, item.name)
                    .setText(R.id.tvPrice, getString(R.string.price_format, item.price?.currency(format)))
                    .setText(R.id.tvGoodsAttr, "规格：${item.specs}g")
                    .getView<ImageView>(R.id.ivGood)
                .also { item.image?.let { path -> it.loadRoundImage(path, 10) } }
        }
    }

    private var goodsArray: Array<Goods>? = null

    override fun initUI() {
        // Reads the array that startActivity stored under the same key.
        goodsArray = intent?.getSerializableExtra("EXTRA_KEY") as? Array<Goods>
        goodsList = goodsArray?.toList() as MutableList<Goods>
        initRecyclerView()
        findViewById<ConstraintLayout>(R.id.frameAddress).setOnClickListener {
            // When no address has been chosen yet, "-1" is passed as the current id.
            AddressActivity.startActivity(this, address?.id ?: "-1")
        }
        findViewById<TextView>(R.id.tvBuy).setOnClickListener {
            submit()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).let {
            mAdapter.setNewInstance(goodsList)
            mAdapter.setFooterView(getFooterView())
            it.adapter = mAdapter
        }
    }

    /**
     * 订单底部：商品总金额与分期金额
     */
    private fun getFooterView(): View {
        val view = layoutInflater.inflate(R.layout.item_order_submit_footer, null, false)
        // Totals are summed as Float, and a null price or stage amount adds 0. For example, prices
        // "100.5" and "20" give a sum of 120.5, which is formatted as 120.50.
        var sum = 0f
        var period = 0f
        goodsList?.run {
            // Empties the buffer first, so building the footer again does not add each id twice.
            goodsIdBuffer.delete(0, goodsIdBuffer.length)
            for (item in this) {
                sum += item.price?.toFloat() ?: 0f
                period += item.amount_stage?.toFloat() ?: 0f
                goodsIdBuffer.append(item.id).append(",")
            }
        }
        view.findViewById<TextView>(R.id.tvOrderTotal).text =
            getString(R.string.price_format, sum.toString().currency(format))
        view.findViewById<TextView>(R.id.tvPeriod).text =
            getString(R.string.price_format, period.toString().currency(format))
        // Kept in a field so that submit can read the remark typed into the footer.
        etRemark = view.findViewById(R.id.etRemark)
        return view
    }

    /**
     * Leaves the header as it is while no address is set.
     */
    private fun fillUI() {
        address?.run {
            findViewById<TextView>(R.id.tvName).apply {
                text = "${this@run.name}  ${this@run.mobile}"
            }
            findViewById<TextView>(R.id.tvAddress).apply {
                text =
                    "${this@run.province_text}${this@run.city_text}${this@run.district_text}${this@run.address}"
            }
        }
    }

    override fun initData() {
        addressViewModel.getUserAddress()
    }


    private fun submit() {
        val addressId = address?.id
        // A missing or empty address id shows a hint and sends no request.
        if (addressId.isNullOrEmpty()) {
            toast(getString(R.string.address_hint))
            return
        }
        val goodsIds = goodsIdBuffer.toString()
        if (goodsIds.isEmpty()) {
            toast("没有商品")
            return
        }
        val remark = etRemark?.text.toString().trim()
        // Drops the trailing comma: "7,9," becomes "7,9". The buffer is non-empty here, so it
        // always ends with a comma.
        viewModel.value.submit(addressId, goodsIds.substring(0, goodsIds.length - 1), remark)
    }

    companion object {

        fun startActivity(context: Context, goodsList: MutableList<Goods>) {
            context.startActivity(
                Intent(context, OrderSubmitActivity::class.java).singleTop().apply {
                    // Goods travel as a typed array under the key that initUI reads.
                    putExtra("EXTRA_KEY", goodsList.toTypedArray())
                })
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        addressViewModel.subscribeAddress()
        addressViewModel.addressLiveData.observe(this) {
            address = it
            fillUI()
        }
        addressViewModel.changeLiveData.observe(this) { change ->
            (change as? AddressChangeEvent)?.address?.let {
                // A change event whose address has no id is ignored, so the current selection
                // stays.
                if (it.id != null) {
                    address = it
                    fillUI()
                }
            }
        }
        viewModel.value.orderLiveData.observe(this) {
            // Moves to confirmation only when the response carries an orders_id.
            it.orders_id?.let { id ->
                OrderConfirmActivity.start(this@OrderSubmitActivity, id)
            }
        }
    }
}
