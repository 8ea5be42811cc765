/*
 * Renders title tabs, marking the tab at selectedPosition as selected, drawing it in fake bold and
 * tinting its underline YD6. Other tabs keep a transparent underline.
 */
package com.raltazo.jewelry.adapter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.jewelry.R

class TitleAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_title_tab) {
    /**
     * The setter redraws all items through notifyDataSetChanged, so callers only assign the new
     * index.
     */
    var selectedPosition = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tvTitle, item)
        holder.getView<TextView>(R.id.tvTitle)
            .apply {
                isSelected = holder.layoutPosition == selectedPosition

                paint.isFakeBoldText = holder.layoutPosition == selectedPosition
            }

        holder.getView<View>(R.id.viewLine)
            .apply {
                // Tinting viewLine's background keeps one layout for every tab; a transparent tint
                // simply hides the line on unselected tabs.
                backgroundTintList = ContextCompat.getColorStateList(
                    context,
                    if (holder.layoutPosition == selectedPosition) R.color.YD6 else R.color.transparent
                )
            }
    }
}
