/*
 * Shows the user's liked goods with a manage mode for removing several at once. Each emission of
 * myLikeListData replaces the shared mList, hands it to the adapter and returns the screen to
 * non-edit mode, while any emission of editInfoData reloads the list through initData. The title
 * bar's right button toggles edit mode, flags every item with isEdit and shows the select-all bar.
 * Item checks and select-all set isSelect on items, and the cancel button gathers the selected ids
 * into one request.
 */
package com.raltazo.jewelry.ui.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.CollectionAdapter
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.viewmodel.MineViewModel

class CollectionActivity : ViewModelActivity<MineViewModel>(R.layout.activity_collection) {
    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, CollectionActivity::class.java).singleTop())
        }
    }

    private var isEdit: Boolean = false
    private var mList: MutableList<Goods> = ArrayList()
    /**
     * The tapped check view flips and its state is copied onto the adapter's item; the select-all
     * label lights only when every item in mList is selected, e.g. 3 of 3.
     */
    private val mAdapter: CollectionAdapter = CollectionAdapter().apply {
        addChildClickViewIds(R.id.tvCollectionCheck)
        setOnItemChildClickListener { _, view, position ->
            view.isSelected = !view.isSelected
            this.data[position].isSelect = view.isSelected
            val selectList = mList.filter {
                it.isSelect
            }
            findViewById<TextView>(R.id.tv_collection_all).isSelected = selectList.size == mList.size
        }
    }

    override val viewModel: Lazy<MineViewModel> = viewModels<MineViewModel>()

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.myLikeListData.observe(this, Observer {
            // The adapter is given mList itself, so later edits to mList items show after
            // notifyDataSetChanged.
            mList = it
            mAdapter.setNewInstance(mList)
            // A fresh list always leaves edit mode, so the bar below is always hidden here.
            isEdit = false
            findViewById<TitleBar>(R.id.titleBar).setRightTextContent(getString(R.string.collection_manage))
            findViewById<RelativeLayout>(R.id.rl_collection_all).visibility = if (mList.size > 0 && isEdit) View.VISIBLE else View.GONE
        })
        viewModel.value.editInfoData.observe(this, Observer {
            initData()
        })
    }

    override fun initUI() {
        findViewById<RecyclerView>(R.id.rvCommon).apply {
            layoutManager = LinearLayoutManager(this@CollectionActivity)
            adapter = mAdapter
        }
        val titleBar = findViewById<TitleBar>(R.id.titleBar)
        titleBar.setRightClickListener {
            if (isEdit)
                titleBar.setRightTextContent(getString(R.string.collection_manage))
            else
                titleBar.setRightTextContent(getString(R.string.collection_done))
            // The label is set from the old mode before the flag flips: "manage" while editing,
            // "done" otherwise.
            isEdit = !isEdit
            if (mList.size > 0) {
                mList.forEach {
                    it.isEdit = isEdit
                }
                mAdapter.notifyDataSetChanged()
            }
            findViewById<RelativeLayout>(R.id.rl_collection_all).visibility = if (mList.size > 0 && isEdit) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_collection_all).setOnClickListener {
            // Select-all only ever selects; it never clears existing selections.
            it.isSelected = true
            if (mList.size > 0) {
                mList.forEach {
                    it.isSelect = true
                }
                mAdapter.notifyDataSetChanged()
            }
        }
        findViewById<TextView>(R.id.tv_collection_cancel).setOnClickListener {
            // Ids of selected items are joined, e.g. ids "a" and "b" give "a,b," before trimming.
            var ids = ""
            mList.forEach {
                if (it.isSelect) {
                    ids += it.id + ","
                }
            }
            // Nothing selected means no request is sent.
            if (ids.isNotEmpty()) {
                // drop the trailing comma
                ids = ids.substring(0, ids.length - 1)
                viewModel.value.multiUnlike(ids)
            }
        }
    }

    override fun initData() {
        viewModel.value.getMyLikeList()
    }
}
