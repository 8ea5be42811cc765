/*
 * Renders the goods lines of an order: name, spec text, a price prefixed by a smaller label, and a
 * rounded cover image. The public status field switches rows into a cancelled look when it equals
 * the USER_CANCEL type from OrderListActivity.Status. In that look the cancel icon is visible and
 * the name and price use BAB instead of B11.
 */
package com.raltazo.jewelry.adapter

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.OrderGoods
import com.raltazo.jewelry.ui.order.OrderListActivity
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class OrderGoodsAdapter : BaseQuickAdapter<OrderGoods, BaseViewHolder>(R.layout.item_order_goods) {
    /**
     * Compared by string equality with the USER_CANCEL type, so null or any other value gives the
     * normal look. Assigning it does not rebind rows by itself.
     */
    var status: String? = null

    /**
     * Created eagerly with HALF_UP and two fixed fraction digits, so 99.5 renders as "99.50" and
     * 3.456 as "3.46".
     */
    private val format: NumberFormat =
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }

    override fun convert(holder: BaseViewHolder, item: OrderGoods) {
        holder.setText(R.id.tvGoodsName, item.name)
            .setText(R.id.tvGoodsSpec, context.getString(R.string.spec_format, item.specs))
            .setText(R.id.tvGoodsPrice, SpannedString(SpannableStringBuilder().run {
                // Only the label gets RelativeSizeSpan(0.8f), which draws it at 80% of the text
                // size. The price appended after it has no span.
                append(context.getString(R.string.price), RelativeSizeSpan(0.8f), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(item.price?.currency(format))
            }))
            .setVisible(
                R.id.ivOrderCancel,
                status == OrderListActivity.Status.USER_CANCEL.type
            )
            .setTextColorRes(
                R.id.tvGoodsName,
                if (status == OrderListActivity.Status.USER_CANCEL.type) R.color.BAB else R.color.B11
            )
            .setTextColorRes(
                R.id.tvGoodsPrice,
                if (status == OrderListActivity.Status.USER_CANCEL.type) R.color.BAB else R.color.B11
            )


        holder.getView<ImageView>(R.id.ivGoodsCover)
            .loadRoundImage(item.image ?: "", 10)
    }
}
