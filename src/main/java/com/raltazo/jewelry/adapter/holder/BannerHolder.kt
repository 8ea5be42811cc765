package com.raltazo.jewelry.adapter.holder

import android.content.Context
import android.view.View
import com.evvovo.banner.holder.BaseBannerHolder
import com.raltazo.common.extension.loadCropImage
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Slave
import com.raltazo.jewelry.entity.home.Banner
import com.raltazo.jewelry.ui.login.TYPE_URL
import com.raltazo.jewelry.ui.login.WebViewActivity
import com.raltazo.jewelry.ui.product.ProductDetailActivity
import com.raltazo.jewelry.ui.sort.SortListActivity
import kotlinx.android.synthetic.main.item_banner_holder.view.ivBanner

/**
 * Binds a Banner to the banner layout and routes a page click by jump_type; the context is kept so
 * a click can start an activity.
 */
class BannerHolder(context: Context) : BaseBannerHolder<Banner> {

    private var mContext: Context? = null

    init {
        mContext = context
    }

    /**
     * A null image leaves the previous image in a recycled view untouched.
     */
    override fun onBindData(itemView: View, data: Banner) {
        data.image?.let { itemView.ivBanner.loadCropImage(it) }
    }

    override fun onPageClick(itemView: View, position: Int, data: Banner) {
        // Only a banner with is_jump "1" reacts to a click; any other jump_type value is ignored.
        if (data.is_jump == "1") {
            when (data.jump_type) {
                "1" -> mContext?.let { ProductDetailActivity.startActivity(it, Goods(false, false, data.jump_params)) }
                "2" -> mContext?.let { SortListActivity.startActivity(it, Slave(data.jump_params, data.category_name)) }
                "3" -> mContext?.let { data.jump_url?.let { url -> WebViewActivity.startActivity(it, TYPE_URL, url) } }
            }
        }
    }

    override val holderResId: Int
        get() = R.layout.item_banner_holder
}
