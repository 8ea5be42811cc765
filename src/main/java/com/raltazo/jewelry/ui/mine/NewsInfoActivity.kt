/*
 * Shows one system message in full. The message id arrives as an int extra, initUI stores it and
 * sets RESULT_OK, and initData passes it to readSysMsg on the view model. The observer set in
 * initViewModel copies each NewsData the view model emits into the title, time and content views.
 * initData reads sysMsgId, so initUI has to run before it or the id read is 0.
 */
package com.raltazo.jewelry.ui.mine

import android.app.Activity
import android.content.Intent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.COMMON_INTENT
import com.raltazo.common.config.COMMON_KEY
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.NewsData
import com.raltazo.jewelry.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.activity_news_info.*

/**
 * @description 消息详情Activity
 */
class NewsInfoActivity : ViewModelActivity<MineViewModel>(R.layout.activity_news_info) {

    private var newsData: NewsData? = null
    // Stays 0 when the intent carries no COMMON_KEY extra, and that 0 is passed to readSysMsg
    // unchanged.
    private var sysMsgId: Int = 0
    override val viewModel = viewModels<MineViewModel>()

    companion object {
        fun startActivity(context: Activity, sysmsg_id: Int) {
            val intent =
                Intent(context, NewsInfoActivity::class.java).putExtra(COMMON_KEY, sysmsg_id)
            // Request code COMMON_INTENT is what the caller's onActivityResult must match;
            // RESULT_OK is set up front, so the caller sees it on any return.
            context.startActivityForResult(intent.singleTop(), COMMON_INTENT)
        }
    }


    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.newsInfoData.observe(this, Observer {
            // Kept in a field so setNewsInfo can read it; each new emission replaces the whole
            // message shown.
            newsData = it
            setNewsInfo()
        })
    }


    private fun setNewsInfo() {
        // A null newsData or null field sets null text rather than throwing, because of the safe
        // calls.
        tv_news_title.text = newsData?.title
        tv_news_time.text = newsData?.create_time
        tv_news_content.text = newsData?.content
    }

    override fun initUI() {
        setResult(Activity.RESULT_OK)
        sysMsgId = intent.getIntExtra(COMMON_KEY, 0)
    }

    override fun initData() {
        viewModel.value.readSysMsg(sysMsgId)
    }
}
