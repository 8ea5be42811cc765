/*
 * Shows one product: an image banner, price, instalment amount, spec weight, name, like state and
 * cart count, plus an HTML description rendered in a WebView. The Goods from the launching intent
 * supplies the id. initData, which is also run on pull-to-refresh, asks the view model for the
 * detail. Each LiveData result refills the banner and fields and replaces the stored goods. One
 * scroll listener keeps the title bar's opacity, the tab row's visibility and selection, and the
 * back-to-top button in step with the scroll position. Tapping a tab scrolls to its section. The
 * WebView loads a local asset page first, each detail is pushed into it through a JavaScript call,
 * and it is torn down in onDestroy.
 */
package com.raltazo.jewelry.ui.product

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.screenWidth
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.init
import com.raltazo.common.extension.loadCropImage
import com.raltazo.common.extension.single
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.TitleAdapter
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.ui.cart.OrderSubmitActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.viewmodel.ProductViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

import org.json.JSONObject

@SuppressLint("SetTextI18n")
class ProductDetailActivity :
    ViewModelActivity<ProductViewModel>(R.layout.activity_product_detail) {

    /**
     * Starts as the intent extra and is replaced by every loaded detail; all button handlers read
     * it and do nothing while it or its id is null.
     */
    private var goods: Goods? = null

    override val viewModel: Lazy<ProductViewModel> = viewModels()

    private val adapterBanner = object :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_product_banner) {
        override fun convert(holder: BaseViewHolder, item: String) {
            // The counter is 1-based, so the third of five images reads "3/5".
            holder.setText(R.id.tvNumber, "${holder.layoutPosition + 1}/$itemCount")
                .getView<ImageView>(R.id.ivGood)
                .loadCropImage(item)
        }
    }

    /**
     * Always two decimals, rounded half-up with grouping, e.g. 1234.565 gives "1,234.57" and 12
     * gives "12.00".
     */
    private val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    private val adapterTitle = TitleAdapter()

    /**
     * Created on first access in initWebView, from the application context rather than the
     * activity.
     */
    private val webView by lazy { WebView(applicationContext) }

    private val tabList = mutableListOf("商品", "详情")

    override fun initUI() {
        // A missing extra leaves goods null, so no detail is ever requested.
        goods = intent?.getSerializableExtra("EXTRA_KEY") as Goods?
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            initData()
        }
        initRecyclerView()
        initScrollView()
        initBanner()
        initWebView()
        findViewById<ImageView>(R.id.ivProductTop).setOnClickListener {
            findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, 0)
        }
        findViewById<TextView>(R.id.tvCollect).setOnClickListener {
            goods?.id?.let { viewModel.value.like(it) }
        }
        findViewById<TextView>(R.id.tvCart).setOnClickListener {
            startActivity(
                Intent(
                    this@ProductDetailActivity,
                    MainActivity::class.java
                ).putExtra(
                    "EXTRA_KEY",
                    2
                ).single()
            )
        }
        findViewById<TextView>(R.id.tvJoin).setOnClickListener {
            goods?.id?.let { viewModel.value.addShoppingCart(it) }
        }
        findViewById<TextView>(R.id.tvBuy).setOnClickListener {
            // Checkout receives a one-item list holding the current goods.
            goods?.let { OrderSubmitActivity.startActivity(this, mutableListOf(it)) }
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerViewTitle).apply {
            adapterTitle.setNewInstance(tabList)
            adapterTitle.setOnItemClickListener { _, _, position ->
                val offset = when (position) {
                    // 商品
                    0 -> {
                        0
                    }
                    // 详情
                    1 -> {
                        // Scrolls so the details header sits just below the title bar; e.g. header
                        // top 900 and bar height 120 scroll to 780. This must match the threshold
                        // in initScrollView, or a tapped tab would not stay selected.
                        this@ProductDetailActivity.findViewById<LinearLayout>(R.id.frameHeader).top -
                            this@ProductDetailActivity.findViewById<TitleBar>(
                                R.id.titleBar
                            ).height
                    }
                    else -> 0
                }
                this@ProductDetailActivity.findViewById<NestedScrollView>(R.id.scrollView)
                    .smoothScrollTo(0, offset)
            }
            adapter = adapterTitle
        }
    }

    private fun initScrollView() {
        findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            findViewById<RecyclerView>(R.id.recyclerViewTitle).isInvisible = scrollY <= 10
            //商品 详情
            if (scrollY < findViewById<LinearLayout>(R.id.frameHeader).top - findViewById<TitleBar>(R.id.titleBar).height) {
                adapterTitle.selectedPosition = 0
            } else {
                adapterTitle.selectedPosition = 1
            }
            if (scrollY <= screenWidth) {
                // Alpha ramps linearly from 0 at the top to 255 when scrollY equals the banner
                // height (screen width); e.g. width 1080 and scrollY 540 give 127.5, which is
                // truncated to 127.
                val alpha = scrollY.toFloat() / screenWidth * 255
                findViewById<TitleBar>(R.id.titleBar).setLeftIcon(R.mipmap.arrow_title_white)
                    .setBackgroundColor(Color.argb(alpha.toInt(), 255, 255, 255))
            } else {
                // Past the banner the bar is opaque white and the arrow switches icons.
                findViewById<TitleBar>(R.id.titleBar).setLeftIcon(R.mipmap.arrow_title_left)
                    .setBackgroundColor(Color.WHITE)
            }
            // The back-to-top button shows only once the scroll passes half the banner height.
            findViewById<ImageView>(R.id.ivProductTop).isGone =
                scrollY <= screenWidth / 2
        }
    }

    private fun initBanner() {
        findViewById<ViewPager2>(R.id.viewPager).apply {
            // Makes the banner square, which the alpha ramp above relies on.
            layoutParams.height = screenWidth
            adapter = adapterBanner
        }
    }

    override fun initData() {
        loadData()
    }

    private fun loadData() {
        goods?.id?.let { viewModel.value.getProductDetail(it) }
    }

    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.productLiveData.observe(this) {
            // Ends the pull-to-refresh spinner on each result, whether it came from the first load
            // or from a refresh.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            adapterBanner.setNewInstance(it.images?.toMutableList())
            fillUI(it)
        }
    }

    private fun fillUI(item: Goods) {
        // Keeps the fresh copy so that like, cart and buy act on the latest data.
        goods = item
        findViewById<TextView>(R.id.tvWeek).text = item.amount_stage?.currency(format)
        findViewById<TextView>(R.id.tvPrice).text =
            getString(R.string.price_format, item.price?.currency(format))
        findViewById<TextView>(R.id.tvNorm).text = "${item.specs}g"
        findViewById<TextView>(R.id.tvName).text = item.name
        findViewById<TextView>(R.id.tvCollect).isSelected = item.is_like
        findViewById<TextView>(R.id.tvCartNumber).text = item.shopping_cart.toString()
        // The cart badge is hidden when the count is zero or negative.
        findViewById<TextView>(R.id.tvCartNumber).isGone = item.shopping_cart <= 0
        // the detail text is passed as an escaped JS string literal
        webView.loadUrl("javascript:callJS(${JSONObject.quote(item.detail.toString())})")
    }

    private fun initWebView() {
        findViewById<TextView>(R.id.tvHeader).text = "商品详情"
        webView.init()
        findViewById<FrameLayout>(R.id.container).addView(
            webView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // fillUI later calls callJS on whatever page this WebView holds.
        webView.loadUrl("file:///android_asset/local/local.html")
    }

    /**
     * Stops loading, detaches and destroys the WebView before the activity is destroyed.
     */
    override fun onDestroy() {
        // Loading stops and the WebView is detached from its container before destroy, all before
        // super.onDestroy.
        webView.stopLoading()
        findViewById<FrameLayout>(R.id.container).removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    companion object {

        /**
         * Passes goods as a Serializable under the same key that initUI reads.
         */
        fun startActivity(context: Context, goods: Goods) {
            context.startActivity(
                Intent(
                    context,
                    ProductDetailActivity::class.java
                ).singleTop().apply { putExtra("EXTRA_KEY", goods) }
            )
        }
    }
}
