/*
 * Draws sort-category rows, highlighting the row at selectedPosition. That row is selected, uses
 * 18sp text, a white background and a left indicator drawable. Every other row uses 15sp text, a
 * transparent background and no drawable.
 */
package com.raltazo.jewelry.adapter

import android.util.TypedValue
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Sort

class SortAdapter : BaseQuickAdapter<Sort, BaseViewHolder>(R.layout.item_sort_category) {
    /**
     * Starts at the first row. Unlike in TitleAdapter, assigning it does not refresh anything, so
     * the caller must notify the adapter before the highlight moves.
     */
    var selectedPosition = 0

    override fun convert(holder: BaseViewHolder, item: Sort) {
        holder.getView<TextView>(R.id.tvTitle).apply {
            text = item.name
            if (holder.layoutPosition == selectedPosition) {
                isSelected = true
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setBackgroundResource(R.color.white)
                setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.indicator_sort_vertical,
                    0,
                    0,
                    0
                )
            } else {
                isSelected = false
                setBackgroundResource(R.color.transparent)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
            }
        }
    }
}
