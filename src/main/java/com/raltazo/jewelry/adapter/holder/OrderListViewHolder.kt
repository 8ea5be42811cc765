package com.raltazo.jewelry.adapter.holder

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.jewelry.adapter.OrderGoodsAdapter

/**
 * Each holder owns its own OrderGoodsAdapter, so nested goods lists are never shared between rows.
 */
class OrderListViewHolder(view: View) : BaseViewHolder(view) {
    val goodsAdapter = OrderGoodsAdapter()
}
