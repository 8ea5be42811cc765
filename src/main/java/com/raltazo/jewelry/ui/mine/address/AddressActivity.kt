/*
 * Shows the user's saved addresses in a list and lets them pick, edit or add one. The view model
 * loads addresses into listLiveData, which the activity copies into the adapter, and any
 * changeLiveData emission triggers a reload. When opened with an address id, tapping a row posts
 * an AddressChangeEvent for that row and finishes. If the screen closes any other way, onDestroy
 * posts the row whose id matches the id passed in, so listeners see its current data.
 */
package com.raltazo.jewelry.ui.mine.address

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.bus.AddressChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Address
import com.raltazo.jewelry.viewmodel.AddressViewModel

class AddressActivity : ViewModelActivity<AddressViewModel>(R.layout.activity_address) {
    companion object {
        fun startActivity(context: Context, addressId: String? = null) {
            context.startActivity(Intent(context, AddressActivity::class.java).singleTop().apply {
                // A null id means plain browsing, in which tapping a row does nothing; only the
                // edit button and add buttons act.
                putExtra("EXTRA_KEY", addressId)
            })
        }
    }

    override val viewModel: Lazy<AddressViewModel> = viewModels()
    private var addressId: String? = null
    private var isReturn = false
    private val mAdapter =
        object : BaseQuickAdapter<Address, BaseViewHolder>(R.layout.item_address_list) {
            override fun convert(holder: BaseViewHolder, item: Address) {
                holder.setText(R.id.tv_address_name, item.name)
                    .setText(R.id.tv_address_phone, item.mobile)
                    .setText(
                        R.id.tv_address_detail,
                        "${item.province_text}${item.city_text}${item.district_text}${item.address}"
                    )
                    .setGone(R.id.tv_address_default, item.is_default == "0")
            }
        }

    override fun initUI() {
        addressId = intent?.getStringExtra("EXTRA_KEY")
        val rvCommon = findViewById<RecyclerView>(R.id.rvCommon)
        mAdapter.addChildClickViewIds(R.id.tv_address_edit)
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if (addressId?.isNotEmpty() == true) {
                RxBus.post(AddressChangeEvent(mAdapter.data[position]))
                // Setting isReturn before finish() stops onDestroy from posting a second event for
                // the address passed in.
                isReturn = true
                finish()
            }
        }
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tv_address_edit -> {
                    AddressAddActivity.startActivity(this@AddressActivity, mAdapter.data[position])
                }
            }
        }
        mAdapter.setEmptyView(createEmptyView())
        rvCommon.adapter = mAdapter
        val btnAdd = findViewById<Button>(R.id.btn_address_add)
        btnAdd.setOnClickListener {
            AddressAddActivity.startActivity(this@AddressActivity)
        }
    }

    override fun initData() {
        viewModel.value.getAddressList()
        viewModel.value.subscribeAddress()
    }

    //region empty
    @SuppressLint("InflateParams")
    private fun createEmptyView(): View {
        // A null parent is passed because the adapter hosts this view as its empty view.
        val emptyView = layoutInflater.inflate(R.layout.item_address_empty, null)
        emptyView.findViewById<View>(R.id.btn_address_add).setOnClickListener {
            AddressAddActivity.startActivity(this@AddressActivity)
        }
        return emptyView
    }
    //endregion

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listLiveData.observe(this@AddressActivity, Observer {
            mAdapter.data.run {
                clear()
                addAll(it)
            }
            mAdapter.notifyDataSetChanged()
            // The add button is only made visible for a non-empty list; an empty list relies on
            // the empty view's own add button.
            if (it.size > 0) {
                val btnAdd = findViewById<Button>(R.id.btn_address_add)
                btnAdd.visibility = View.VISIBLE
            }
        })
        viewModel.value.changeLiveData.observe(this@AddressActivity, Observer {
            // Any emission re-runs initData, fetching the whole list again rather than patching
            // single rows.
            initData()
        })
    }

    override fun onDestroy() {
        if (isReturn.not()) {
            // Report the address that was selected on entry, in case it was edited here
            mAdapter.data.firstOrNull { it.id == addressId }?.let {
                RxBus.post(AddressChangeEvent(it))
            }
        }
        super.onDestroy()
    }
}
