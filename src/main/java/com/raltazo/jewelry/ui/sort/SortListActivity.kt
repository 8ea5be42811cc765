/*
 * Shows a paged list of goods for one category, which the caller passes in as an intent extra
 * through startActivity. Pull-to-refresh and the adapter's load-more both call loadData, which
 * asks SortViewModel for the next page. The goodsLiveData observer then either replaces or extends
 * the adapter's data, depending on the view model's current page. Tapping a row opens that
 * product's detail screen.
 */
package com.raltazo.jewelry.ui.sort

import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Slave
import com.raltazo.jewelry.ui.product.ProductDetailActivity
import com.raltazo.jewelry.viewmodel.SortViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import android.widget.ImageView
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class SortListActivity : ViewModelActivity<SortViewModel>(R.layout.activity_sort_list) {
    /**
     * Stays null if the extra is missing, and then loadData sends no request.
     */
    private var slave: Slave? = null

    private var mAdapter =
        object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_sort_list), LoadMoreModule {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                holder.setText(R.id.tvName, item.name)
                    .setText(R.id.tvPrice, getString(R.string.price_format, item.price?.currency(format)))
                    .setText(R.id.tvStaging, item.amount_stage?.currency(format))
                    .setText(R.id.tvPeriod, "x${item.total_stage}期")
                    .getView<ImageView>(R.id.ivGood)
                    .apply {
                        item.image?.let { loadRoundImage(it, 10) }
                    }
            }
        }

    /**
     * Prices always show exactly two decimals, with half-up rounding, so 3 becomes "3.00". The
     * formatter is lazy, so it is built on first bind rather than while the adapter is being
     * constructed above.
     */
    private val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    override fun initUI() {
        // The key must match the one startActivity uses to put the category into the intent.
        slave = intent?.getSerializableExtra("EXTRA_KEY") as Slave?
        findViewById<TitleBar>(R.id.titleBar).setTitleTextContent(slave?.name)
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(true)
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = mAdapter.apply {
                // The position indexes the adapter's current data list, which the observer keeps
                // in page order.
                setOnItemClickListener { _, _, position ->
                    ProductDetailActivity.startActivity(this@SortListActivity, data[position])
                }
                loadMoreModule.setOnLoadMoreListener {
                    loadData(false)
                }
            }
        }
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        // Without a category id nothing is requested, so neither refresh nor load-more gets a
        // response.
        slave?.id?.let {
            viewModel.value.listsByCategory(refresh, it)
        }
    }

    override val viewModel: Lazy<SortViewModel> = viewModels()
    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.goodsLiveData.observe(this) {
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            mAdapter.apply {
                // Page 1 means a fresh load, so earlier rows are dropped; any later page is
                // appended after them.
                if (viewModel.value.page == 1) data.clear()
                data.addAll(it)
                // Only a full page can have more after it. If pageSize were 10 and 7 items came
                // back, load-more would turn off.
                loadMoreModule.isEnableLoadMore = it.size == Constant.pageSize
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
            }
        }
    }

    companion object {
        fun startActivity(context: Context, slave: Slave) {
            context.startActivity(Intent(context, SortListActivity::class.java).singleTop().apply {
                putExtra("EXTRA_KEY", slave)
            })
        }
    }
}
