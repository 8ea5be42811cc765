/*
 * Shows the shopping cart as a paged list, lets the user tick goods, and totals the ticked goods'
 * amount_stage and price in the bottom bar. goodsList is the one list that both this fragment and
 * the adapter read, so each selection handler changes the Goods flags, rebuilds weekTotal and
 * priceTotal from zero, and then calls fillBottomUI. Data comes from CartViewModel: initData
 * subscribes and requests page one, listLiveData refills or extends goodsList, and changeLiveData
 * runs initData again after a delete or other change. The title bar toggles an edit mode in which
 * the bottom bar swaps ordering for deleting.
 */
package com.raltazo.jewelry.ui.cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.toast
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.CartViewModel
import com.raltazo.jewelry.viewmodel.DELETE
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Cart 购物车的界面
 */
class CartFragment : ViewModelFragment<CartViewModel>(R.layout.fragment_cart) {

    /**
     * Flipped by the title bar's right button; true means delete mode, as applied by setViewEdit.
     */
    private var isEdit = false

    /**
     * Sum of amount_stage over the selected goods, rebuilt from zero by each selection handler and
     * cleared when page one loads.
     */
    var weekTotal = 0f
    /**
     * Sum of price over the selected goods, kept in step with weekTotal; a missing price counts as
     * zero.
     */
    var priceTotal = 0f // 总价

    private val mAdapter =
            object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_cart_order),
                    LoadMoreModule {
                // Binds one cart row; the price line shows amount_stage, not price, and the
                // ivState selected state mirrors item.selected, so notifyDataSetChanged redraws
                // the ticks after select-all.
                override fun convert(holder: BaseViewHolder, item: Goods) {
                    holder.setText(R.id.tvTitle, item.name)
                            .setText(R.id.tvSubTitle, "规格：${item.specs}g")
                            .setText(R.id.tvPrice, item.amount_stage?.currency(format))
                            .getView<ImageView>(R.id.ivGood)
                            .run {
                                item.image?.let { loadRoundImage(it, 10) }
                            }
                    holder.getView<ImageView>(R.id.ivState).isSelected = item.selected
                }
            }

    /**
     * Lazy, so the adapter can use it even though it is declared later; it always gives exactly
     * two fraction digits with half-up rounding, so 2.5 shows as 2.50.
     */
    private val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    /**
     * Shared with the adapter through setNewInstance and cleared only when page one arrives.
     */
    val goodsList = arrayListOf<Goods>()

    override val viewModel: Lazy<CartViewModel> = viewModels()

    override fun initUI() {

        // 编辑
        requireView().findViewById<TitleBar>(R.id.titleBar).setRightClickListener {
            isEdit = !isEdit
            setViewEdit(isEdit)
        }

        // 下拉刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }

        initRecyclerView()

        // 全选
        requireView().findViewById<TextView>(R.id.tvAll).setOnClickListener {
            // The new state of tvAll decides every item's flag, so one tap either selects or
            // clears the whole list.
            it.isSelected = !it.isSelected

            weekTotal = 0f
            priceTotal = 0f

            goodsList.forEach { goods ->
                goods.selected = it.isSelected
                if (goods.selected) {
                    weekTotal += goods.amount_stage?.toFloat() ?: 0f
                    priceTotal += goods.price?.toFloat() ?: 0f
                }
            }
            // Needed because the row ticks are drawn from the flags that were just changed.
            mAdapter.notifyDataSetChanged()

            fillBottomUI()
        }

        // 下单
        requireView().findViewById<TextView>(R.id.tvBill).setOnClickListener {
            // Only goods whose flag is set are passed to OrderSubmitActivity.
            val selectedGoods = arrayListOf<Goods>()
            goodsList.forEach {
                if (it.selected) {
                    selectedGoods.add(it)
                }
            }
            if (selectedGoods.size == 0) {
                toast("请选择商品")
                return@setOnClickListener
            }

            OrderSubmitActivity.startActivity(requireContext(), selectedGoods)
        }

        // 删除
        requireView().findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            // Joins the ids of the selected goods, each followed by a comma.
            val builder = StringBuffer()
            goodsList.forEach {
                if (it.selected) {
                    builder.append(it.id).append(",")
                }
            }
            val ids = builder.toString()
            // An empty builder means nothing was selected.
            if (ids.isEmpty()) {
                toast("请选择商品")
                return@setOnClickListener
            }
            // Drops the trailing comma, so ids 3 and 7 turn 3,7, into 3,7. The result comes back
            // through changeLiveData, which reloads the list.
            viewModel.value.delShoppingCart(ids.substring(0, ids.length - 1))
        }
    }

    fun fillBottomUI() {
        // Both texts are rebuilt from the float fields through currency with the shared two-digit
        // format.
        requireView().findViewById<TextView>(R.id.tvWeekTotal).text =
                weekTotal.toString().currency(format)

        requireView().findViewById<TextView>(R.id.tvTotal).text =
                "实付:${getString(R.string.price_format, priceTotal.toString().currency(format))}"
    }

    private fun setViewEdit(edit: Boolean) {
        // Edit mode hides ordering and the totals and shows delete; leaving it restores them.
        // Selections are kept across both modes.
        if (edit) {
            requireView().findViewById<TextView>(R.id.tvBill).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.tvDelete).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.frameWeek).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTotal).visibility = View.GONE
            requireView().findViewById<TitleBar>(R.id.titleBar)
                    .setRightTextContent(getString(R.string.tv_done))
        } else {
            requireView().findViewById<TextView>(R.id.tvBill).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvDelete).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.frameWeek).visibility =
                    View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTotal).visibility = View.VISIBLE
            requireView().findViewById<TitleBar>(R.id.titleBar)
                    .setRightTextContent(getString(R.string.edit))
        }
    }

    private fun initRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        // The list is shared, not copied, so later changes to goodsList reach the adapter once
        // it is notified.
        mAdapter.setNewInstance(goodsList)

        // 选择
        mAdapter.addChildClickViewIds(R.id.ivState)
        // A tap on a row's tick flips that item, then rescans all goods to rebuild both totals and
        // the select-all state.
        mAdapter.setOnItemChildClickListener { _, view, position ->
            view.isSelected = !view.isSelected
            // The adapter holds the same list instance as goodsList, so this flag is what the
            // totals loop reads.
            mAdapter.data[position].selected = view.isSelected
            // Starts from the tapped state and drops to false on any item that differs, so tvAll
            // ends up selected only when every item is selected. With three goods, two already
            // ticked, ticking the third gives true.
            var isSelectAll = view.isSelected
            weekTotal = 0f
            priceTotal = 0f
            goodsList.forEach { goods ->
                if (isSelectAll != goods.selected) {
                    isSelectAll = false
                }
                if (goods.selected) {
                    weekTotal += goods.amount_stage?.toFloat() ?: 0f
                    priceTotal += goods.price?.toFloat() ?: 0f
                }
            }
            requireView().findViewById<TextView>(R.id.tvAll).isSelected = isSelectAll

            fillBottomUI()
        }

        // 加载更多
        mAdapter.loadMoreModule.setOnLoadMoreListener { loadData(false) }

        // The adapter shows this view when goodsList is empty.
        mAdapter.setEmptyView(createEmptyView())

        recyclerView.adapter = mAdapter
    }

    private fun createEmptyView(): View {
        val emptyView = layoutInflater.inflate(R.layout.item_cart_empty, null)
        // Acts only when the host is MainActivity; otherwise the tap does nothing.
        emptyView.findViewById<View>(R.id.btSkip).setOnClickListener {
            (requireActivity() as? MainActivity)?.jumpIndex(0)
        }
        return emptyView
    }

    override fun initData() {
        // Subscribes before requesting page one. The changeLiveData observer also reruns initData.
        viewModel.value.subscribeChange()
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        // true asks for a fresh first page and false for the next page; the reply arrives in
        // listLiveData.
        viewModel.value.getShoppingCartList(isRefresh)
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.listLiveData.observe(this) { result ->
            result.run {
                // Page one replaces the list, so the old goods and their totals are cleared first;
                // later pages append.
                if (viewModel.value.page == 1) {
                    goodsList.clear()
                    weekTotal = 0f
                    priceTotal = 0f
                    fillBottomUI()
                }
                // New goods have arrived, so select-all no longer holds.
                requireView().findViewById<TextView>(R.id.tvAll).isSelected = false
                goodsList.addAll(result)
                with(mAdapter.loadMoreModule) {
                    // a full page means there may be more to load
                    isEnableLoadMore = size == Constant.pageSize
                    this.loadMoreComplete()
                }
                mAdapter.notifyDataSetChanged()

                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                // The bottom bar is hidden when the cart ends up empty, which leaves only the
                // empty view.
                if (goodsList.size > 0) {
                    requireView().findViewById<ConstraintLayout>(R.id.frameBottom).visibility =
                            View.VISIBLE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.frameBottom).visibility =
                            View.GONE
                }
            }
        }
        viewModel.value.changeLiveData.observe(this) {
            // DELETE marks a completed delete; other values only reload.
            if (it as? Int == DELETE) {
                toast("删除成功")
            }
            // Reloads from page one after any change, whether or not it was a delete.
            initData()
        }
    }
}
