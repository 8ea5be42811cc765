/*
 * Lists system messages and opens a detail screen for the one that is tapped. initData asks
 * MineViewModel for the messages, and the newsData observer replaces the adapter's whole list with
 * each result. The same initData runs again when a COMMON_INTENT request comes back with
 * RESULT_OK, so the list is reloaded after such a result.
 */
package com.raltazo.jewelry.ui.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.config.COMMON_INTENT
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.adapter.NewsAdapter
import com.raltazo.jewelry.viewmodel.MineViewModel

class NewsActivity : ViewModelActivity<MineViewModel>(R.layout.activity_news) {

    /**
     * An item click reads the message at the clicked position from the adapter's current data and
     * passes its id to NewsInfoActivity.
     */
    private val mAdapter: NewsAdapter = NewsAdapter()
        .apply {
            setOnItemClickListener { _, _, position ->
                val news = data[position]
                NewsInfoActivity.startActivity(this@NewsActivity, news.id)
            }
        }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(
                Intent(context, NewsActivity::class.java).singleTop()
            )
        }
    }


    override fun initViewModel() {
        super.initViewModel()
        viewModel.value.newsData.observe(
            this,
            androidx.lifecycle.Observer {
                // setNewInstance swaps in the emitted list instead of appending to it, so a reload
                // never duplicates rows.
                mAdapter.setNewInstance(it)
            }
        )
    }

    override fun initUI() {

        findViewById<RecyclerView>(R.id.rvCommon).apply {
            layoutManager = LinearLayoutManager(this@NewsActivity)
            adapter = mAdapter
        }


    }

    override fun initData() {
        viewModel.value.getMySysMsg()
    }

    /**
     * Activity-scoped view model, separate from the one MineFragment uses.
     */
    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reload the messages when request COMMON_INTENT comes back with RESULT_OK
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // Only request code COMMON_INTENT with RESULT_OK triggers a reload; other
                    // codes or results leave the list unchanged.
                    COMMON_INTENT -> {
                        initData()
                    }
                }
            }
        }
    }
}
