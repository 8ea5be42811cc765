package com.evvovo.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evvovo.banner.holder.BannerHolderCreator
import com.evvovo.banner.holder.BaseBannerHolder
import com.evvovo.banner.transformer.ScaleAlphaTransformer

/**
 * 基于 ViewPager 的轮播控件：每页由 BannerHolderCreator 创建的 holder 填充，底部为指示器
 */
class BannerView<T> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val viewPager = ViewPager(context)
    private val indicatorLayout = LinearLayout(context)

    @DrawableRes
    private var selectRes = 0

    @DrawableRes
    private var unSelectRes = 0

    init {
        viewPager.setPageTransformer(false, ScaleAlphaTransformer(0.9f, 0.6f))
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateIndicator(position)
            }
        })
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        indicatorLayout.orientation = LinearLayout.HORIZONTAL
        val padding = (8 * resources.displayMetrics.density).toInt()
        indicatorLayout.setPadding(padding, padding, padding, padding)
        addView(
            indicatorLayout,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        )
    }

    /**
     * 设置指示器图片，selectRes 为选中，unSelectRes 为未选中
     */
    fun setIndicatorRes(@DrawableRes selectRes: Int, @DrawableRes unSelectRes: Int) {
        this.selectRes = selectRes
        this.unSelectRes = unSelectRes
        updateIndicator(viewPager.currentItem)
    }

    /**
     * 设置数据，每页调用 creator 创建 holder，填充 holder.holderResId 布局
     */
    fun <BH : BaseBannerHolder<in T>> setPages(datas: List<T>?, creator: BannerHolderCreator<T, BH>) {
        val list = datas ?: emptyList()
        viewPager.adapter = BannerPagerAdapter(list, creator)
        indicatorLayout.removeAllViews()
        // 只有一页时不显示指示器
        if (list.size > 1) {
            val margin = (4 * resources.displayMetrics.density).toInt()
            list.forEach { _ ->
                indicatorLayout.addView(ImageView(context), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(margin, 0, margin, 0) })
            }
        }
        updateIndicator(viewPager.currentItem)
    }

    private fun updateIndicator(position: Int) {
        for (i in 0 until indicatorLayout.childCount) {
            val res = if (i == position) selectRes else unSelectRes
            if (res != 0) (indicatorLayout.getChildAt(i) as ImageView).setImageResource(res)
        }
    }

    private class BannerPagerAdapter<T, BH : BaseBannerHolder<in T>>(
        private val datas: List<T>,
        private val creator: BannerHolderCreator<T, BH>
    ) : PagerAdapter() {

        override fun getCount(): Int = datas.size

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val holder = creator.onCreateBannerHolder()
            val itemView = LayoutInflater.from(container.context).inflate(holder.holderResId, container, false)
            val data = datas[position]
            holder.onBindData(itemView, data)
            itemView.setOnClickListener { holder.onPageClick(itemView, position, data) }
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
