/*
 * Forwards each item click to the wrapped RecyclerView through performClick, so the list's own
 * click listener handles a tap on any row. The position and view are ignored.
 */
package com.raltazo.jewelry.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

internal class OrderListAdapterItemClickListener(private val recyclerView: RecyclerView) :
    OnItemClickListener {
    override fun onItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        recyclerView.performClick()
    }
}
