package com.raltazo.jewelry.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.raltazo.common.extension.currency
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.holder.OrderListViewHolder
import com.raltazo.jewelry.entity.mine.Orders
import com.raltazo.jewelry.ui.order.OrderListActivity
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * "我的"订单列表：订单号、状态、商品、金额，以及按状态显示的 取消订单/查看账单 按钮
 */
class OrderListAdapter : BaseQuickAdapter<Orders, OrderListViewHolder>(R.layout.item_order_list), LoadMoreModule {

    private val format: NumberFormat =
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

    override fun onItemViewHolderCreated(viewHolder: OrderListViewHolder, viewType: Int) {
        // 点击商品与点击整行相同
        viewHolder.getView<RecyclerView>(R.id.rvOrderGoods).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewHolder.goodsAdapter
            setOnClickListener { viewHolder.itemView.performClick() }
            viewHolder.goodsAdapter.setOnItemClickListener(OrderListAdapterItemClickListener(this))
        }
    }

    override fun convert(holder: OrderListViewHolder, item: Orders) {
        val status = OrderListActivity.Status.values().firstOrNull { it.type != null && it.type == item.status }
        holder.setText(R.id.tvOrderNum, context.getString(R.string.order_num_format, item.order_num))
            .setText(R.id.tvOrderStatus, status?.let { context.getString(it.nameRes) } ?: "")
            .setText(R.id.tvOrderTotalAmount, context.getString(R.string.price_format, item.total_amount?.currency(format)))
            .setText(R.id.tvOrderPerBill, context.getString(R.string.price_format, item.amount_stage?.currency(format)) + " x" + item.total_stage + "期")
            // 待确认、审核中可取消；分期中、逾期、法务处理可查看账单
            .setGone(R.id.tvCancelOrder, status != OrderListActivity.Status.CONFIRM && status != OrderListActivity.Status.AUDIT)
            .setGone(
                R.id.tvCheckBill,
                status != OrderListActivity.Status.AMORTIZATION && status != OrderListActivity.Status.OVERDUE && status != OrderListActivity.Status.LEGAL
            )

        holder.goodsAdapter.status = item.status
        holder.goodsAdapter.setNewInstance(item.goods_list?.toMutableList())
    }
}
