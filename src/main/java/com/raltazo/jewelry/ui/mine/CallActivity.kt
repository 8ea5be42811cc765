/*
 * Lists contacts loaded through MineViewModel and lets the user copy one's number. initData asks
 * the view model for contacts, initViewModel observes contactLiveData and hands each emitted list
 * to the adapter, and each row's copy view passes that row's number to clipData.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.clipData
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Custom
import com.raltazo.jewelry.viewmodel.MineViewModel

class CallActivity : ViewModelActivity<MineViewModel>(R.layout.activity_call) {

    override val viewModel: Lazy<MineViewModel> = viewModels()
    private val mAdapter =
        object : BaseQuickAdapter<Custom, BaseViewHolder>(R.layout.item_contact) {
            override fun convert(holder: BaseViewHolder, item: Custom) {
                // Kotlin string templates print "null" for a missing name or number, so a row can
                // read "null：null".
                holder.setText(R.id.tv_item_contact, "${item.name}：${item.number}")
            }
        }

    override fun initUI() {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            mAdapter.apply {
                // Child clicks reach the listener below only for view ids registered here.
                addChildClickViewIds(R.id.tv_item_copy)
                // Copies the tapped contact's number to the clipboard
                setOnItemChildClickListener { _, _, position ->
                    val item = mAdapter.data[position]
                    // A contact with a null number copies nothing.
                    item.number?.let { clipData(it) }
                }
            }
    }

    override fun initData() {
        viewModel.value.getContact()
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.contactLiveData.observe(this, object : Observer<List<Custom>> {
            override fun onChanged(list: List<Custom>) {
                // Each emission replaces all rows with a mutable copy of the list, so an empty
                // list clears the screen.
                mAdapter.setNewInstance(list.toMutableList())
            }
        })
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, CallActivity::class.java))
        }
    }
}
