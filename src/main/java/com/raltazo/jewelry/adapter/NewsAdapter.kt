/*
 * Fills news-list rows with the time, title and content from NewsData, and hides the marker view
 * once the item is read.
 */
package com.raltazo.jewelry.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.NewsData

class NewsAdapter : BaseQuickAdapter<NewsData, BaseViewHolder>(R.layout.item_news_list) {
    override fun convert(holder: BaseViewHolder, item: NewsData) {
        holder.setText(R.id.tvNewsTime, item.create_time)
            .setText(R.id.tvNewsTitle, item.title)
            .setText(R.id.tvNewsContent, item.content)
            .setGone(R.id.view_news_news, item.is_read == 1)
    }
}
