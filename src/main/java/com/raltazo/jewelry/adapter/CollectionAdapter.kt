/*
 * Binds Goods entries into collection-list rows. Each row shows a check mark only in edit mode,
 * plus the name, price, per-stage amount, stage count and a rounded cover image. Every price value
 * passes through one shared two-decimal formatter.
 */
package com.raltazo.jewelry.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Goods
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class CollectionAdapter : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_collection_list) {
    /**
     * Built on first use and then reused for every row. HALF_UP with exactly two fraction digits
     * turns 12.345 into "12.35" and 8 into "8.00".
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    override fun convert(holder: BaseViewHolder, item: Goods) {
        // The check view stays hidden unless the item is in edit mode, and its selected state
        // mirrors isSelect so the mark shows whether the item is picked.
        holder.setGone(R.id.tvCollectionCheck, item.isEdit.not())
            .getView<TextView>(R.id.tvCollectionCheck)
            .isSelected = item.isSelect
        holder.setText(R.id.tvTitle, item.name)
            .setText(
                R.id.tvGoodsPrice,
                context.getString(R.string.price_format, item.price?.currency(format))
            )
            .setText(R.id.tvStaging, item.amount_stage?.currency(format))
            .setText(R.id.tvPeriod, "x${item.total_stage}期")
            .getView<ImageView>(R.id.ivGood)
            .apply { item.image?.let { loadRoundImage(it, 10) } }
    }
}
