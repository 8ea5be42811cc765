/*
 * Shows one page of the user's orders, optionally filtered by a status string passed in through
 * newInstance and reused on every request. The adapter is handed the view model's orderList
 * itself, so the view model fills that list and this fragment only tells the adapter which rows
 * changed, driven by listStatusLiveData. Pull-to-refresh and initData both request with true,
 * while load-more requests with false. A separate order-status stream either removes an order that
 * no longer fits this tab's filter or reloads the whole list.
 */
package com.raltazo.jewelry.ui.order

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.px
import com.raltazo.common.extension.screenWidth
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.OrderListAdapter
import com.raltazo.jewelry.entity.ListStatusParams
import com.raltazo.jewelry.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.fragment_order_list.*

/**
 * "我的" 订单列表
 *
 */
class OrderListFragment :
    ViewModelFragment<OrderViewModel>(R.layout.fragment_order_list) {

    private val orderAdapter = OrderListAdapter()

    override val viewModel: Lazy<OrderViewModel> = viewModels()

    override fun initUI() {

        // Uses the same status argument and true flag as initData, so a refresh repeats the first
        // request.
        refreshLayout.setOnRefreshListener { viewModel.value.mineOrderList(arguments?.getString(EXTRA_KEY), true) }

        rvOrderList.apply {

            setPadding(0, 10.px, 0, 0)
            adapter = orderAdapter
            // The divider drawable is transparent, so only spacing between cards is meant to show,
            // never a visible line.
            addItemDecoration(
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                    setDrawable(ColorDrawable(Color.TRANSPARENT).apply {
                        setBounds(
                            0, 0,
                            context.screenWidth, 15.px
                        )
                    })
                })

            orderAdapter.apply {

                // The adapter only reports child clicks for registered view ids, so the three
                // buttons handled below must be listed here.
                addChildClickViewIds(R.id.tvDetail, R.id.tvCancelOrder, R.id.tvCheckBill)
                setOnItemClickListener { _, _, position ->
                    val orderId = orderAdapter.data[position].id
                    // Orders with a null id are ignored instead of opening a detail screen.
                    orderId?.let { OrderDetailActivity.start(requireContext(), it) }
                }

                loadMoreModule.setOnLoadMoreListener {
                    viewModel.value.mineOrderList(arguments?.getString(EXTRA_KEY), false)
                }

                setOnItemChildClickListener { _, view, position ->

                    when (view.id) {
                        R.id.tvCancelOrder -> {
                            val orderId = orderAdapter.data[position].id
                            orderId?.let { viewModel.value.orderCancel(it) }
                        }
                        R.id.tvCheckBill -> {
                            val orderId = orderAdapter.data[position].id
                            orderId?.let { BillDetailActivity.start(requireContext(), it) }
                        }
                        R.id.tvDetail -> {
                            val orderId = orderAdapter.data[position].id
                            orderId?.let { OrderDetailActivity.start(requireContext(), it) }
                        }
                        else -> {
                        }
                    }
                }

                // Binds the adapter to the view model's list object, so later notify calls refer
                // to rows the view model has already added.
                setNewInstance(viewModel.value.orderList)
            }
        }
    }

    override fun initData() {
        viewModel.value.mineOrderList(arguments?.getString(EXTRA_KEY), true)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listStatusLiveData.observe(
            viewLifecycleOwner,
            {
                if (it.fetchSuccess) {

                    when (it.type) {
                        ListStatusParams.TYPE.RESTART -> {

                            // Stops the pull-to-refresh spinner on success before the list is
                            // redrawn.
                            refreshLayout.finishRefresh()

                            // The empty view is attached only after the first successful load, so
                            // no empty placeholder shows while that load is running.
                            if (!orderAdapter.hasEmptyView()) {
                                orderAdapter.setEmptyView(R.layout.layout_order_empty)
                            }
                            orderAdapter.notifyDataSetChanged()
                        }

                        ListStatusParams.TYPE.LOAD_MORE -> {

                            // startPosition and size describe the rows the view model has just
                            // appended, so only that range is animated in.
                            orderAdapter.notifyItemRangeInserted(it.startPosition, it.size)
                            if (it.hasMore) orderAdapter.loadMoreModule.loadMoreComplete()
                            else {
                                // When no more pages remain, the footer is hidden only if the
                                // whole list is shorter than one page, for example a first page
                                // that came back short. Otherwise the footer stays and shows its
                                // end state.
                                orderAdapter.loadMoreModule.loadMoreEnd(viewModel.value.orderList.size < Constant.pageSize)
                            }
                        }
                        else -> {
                        }
                    }
                } else if (it.type == ListStatusParams.TYPE.RESTART) refreshLayout.finishRefresh(
                    false
                )
                else if (it.type == ListStatusParams.TYPE.LOAD_MORE) {
                    // A failed page lets the load-more footer offer a retry, and the rows already
                    // shown are kept.
                    orderAdapter.loadMoreModule.loadMoreFail()
                }
            }
        )

        viewModel.value.subscribeOrderStatusChange().observe(
            this
        ) {

            // A null or blank status means this tab is not filtered, so every change is handled by
            // reloading.
            val status = arguments?.getString(EXTRA_KEY)

            //按状态筛选的列表中, 订单变为其他状态时从列表中移除
            if (!status.isNullOrBlank() && status != it.change2Status) {
                var index = -1

                // Linear search for the first row whose id matches the changed order, and -1 means
                // it is not in this tab.
                for (i in 0 until viewModel.value.orderList.size) {
                    if (viewModel.value.orderList[i].id == it.orderId) {
                        index = i
                        break
                    }
                }

                // The adapter was given this same list through setNewInstance, so removing through
                // the adapter drops the row from it and tells the RecyclerView at once.
                if (index >= 0) orderAdapter.removeAt(index)
            } else {

                //重新请求数据
                initData()
            }

        }
    }

    companion object {
        /**
         * Shared key for writing the status in newInstance and reading it back from arguments.
         */
        private const val EXTRA_KEY = "EXTRA_KEY"

        fun newInstance(status: String?): OrderListFragment {
            return OrderListFragment().apply {
                arguments = bundleOf(EXTRA_KEY to status)
            }
        }
    }
}
