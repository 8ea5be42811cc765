/*
 * Shows a home screen with a banner carousel above a paged goods list, where each row shows the
 * name, the price, the instalment amount and the instalment count. Pull-to-refresh and initData
 * request the banners and the first list page from HomeViewModel, and scrolling to the end asks
 * for the next page. The results come back through bannerLiveData and listLiveData, observed in
 * initViewModel. Those observers replace or append rows depending on the view model's page, then
 * stop the refresh and load-more spinners. Tapping a row opens product detail, and tapping the
 * search text opens SearchActivity.
 */
package com.raltazo.jewelry.ui.home

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.observe
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.evvovo.banner.BannerView
import com.evvovo.banner.holder.BannerHolderCreator
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.image.transform.RoundedCornersTransformation
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.holder.BannerHolder
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.home.Banner
import com.raltazo.jewelry.ui.product.ProductDetailActivity
import com.raltazo.jewelry.viewmodel.HomeViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

class HomeFragment : ViewModelFragment<HomeViewModel>(R.layout.fragment_home) {

    /**
     * Set in initBanner from the inflated view; the observer uses a safe call, so if the view is
     * absent no pages are set.
     */
    private var bannerView: BannerView<Banner>? = null

    /**
     * Row adapter; LoadMoreModule supplies loadMoreModule for paging. convert reads format, which
     * is lazy, so the formatter is built on the first bound row.
     */
    private val mAdapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_home), LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: Goods) {
            // A null price or amount_stage skips currency and passes null as the format argument.
            holder.setText(R.id.tvTitle, item.name)
                .setText(R.id.tvPrice, getString(R.string.price_format, item.price?.currency(format)))
                .setText(R.id.tvStaging, getString(R.string.price_format, item.amount_stage?.currency(format)))
                .setText(R.id.tvPeriod, "x" + item.total_stage + "期")
                .getView<ImageView>(R.id.ivGood).let { imageView ->
                    item.image?.let { imageView.loadRoundImage(it, 10, RoundedCornersTransformation.CornerType.TOP) }
                }
        }
    }

    /**
     * Two fixed decimals with half-up rounding and China-locale grouping: 1234.5 prints as
     * 1,234.50 and 0.125 as 0.13.
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    override fun initUI() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                initData()
            }
        initBanner()
        initRecyclerView()
        requireView().findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            startActivity(Intent(context, SearchActivity::class.java).singleTop())
        }
    }

    private fun initBanner() {
        bannerView = view?.findViewById(R.id.banner)
        bannerView?.setIndicatorRes(
            R.drawable.indicator_banner_selected,
            R.drawable.indicator_banner_unselected
        )
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        mAdapter.apply {
            // Inflated with no parent, so the layout_* params on each root in XML are not applied.
            setHeaderView(layoutInflater.inflate(R.layout.item_home_header, null, false))
            setFooterView(layoutInflater.inflate(R.layout.layout_footer, null, false))
            // Load-more requests the next page; the observer appends it.
            loadMoreModule.setOnLoadMoreListener { loadData(false) }
            setOnItemClickListener { _, _, position ->
                ProductDetailActivity.startActivity(requireContext(), data[position])
            }
        }
    }

    override fun initData() {
        // Banners and the list are separate requests, each updating only its own view through its
        // own observer.
        viewModel.value.getIndexBanner()
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        viewModel.value.getIndex(refresh)
    }

    override fun initViewModel() {
        viewModel.value.bannerLiveData.observe(this) {
            // Each emission replaces every banner page, and each page is drawn by a new
            // BannerHolder.
            bannerView?.setPages(it, BannerHolderCreator { BannerHolder(requireContext()) })
        }
        viewModel.value.listLiveData.observe(this) {
            mAdapter.also { adapter ->
                if (viewModel.value.page == 1) adapter.data.clear()
                adapter.data.addAll(it)
                // Load-more stays on only while a page is exactly Constant.pageSize long; a
                // shorter page, including an empty one, ends paging.
                adapter.loadMoreModule.isEnableLoadMore = it.size == Constant.pageSize
                adapter.loadMoreModule.loadMoreComplete()
                // A whole-list notify, since rows may be cleared and added in one pass.
                // finishRefresh then ends the pull spinner whether the page came from a refresh or
                // a load-more.
                adapter.notifyDataSetChanged()
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }

        }
    }
}
