/*
 * Runs goods searches through HomeViewModel and keeps recent words in the record property. search
 * trims the word, rejects an empty one, moves it to the front of record, switches to the results
 * view and asks for the first page. Load-more asks for later pages with the stored content.
 * Results arrive through listLiveData, where rows are replaced or appended and an empty-state text
 * appears when nothing matched. Emptying the box, tapping a history word and clearing history all
 * act on the same two views, llHistory and rvResult, which showHistory toggles.
 */
package com.raltazo.jewelry.ui.home

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadRoundImage
import com.raltazo.common.extension.record
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.ui.product.ProductDetailActivity
import com.raltazo.jewelry.viewmodel.HomeViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Public top-level page length that the load-more check compares against; HomeFragment uses
 * Constant.pageSize instead.
 */
const val SIZE = 10

/**
 * Goods search: the history of searched words shows until a search runs, then the results, in
 * pages of SIZE.
 */
class SearchActivity : ViewModelActivity<HomeViewModel>(R.layout.activity_search) {

    override val viewModel: Lazy<HomeViewModel> = viewModels()

    /**
     * The words of the search on screen; load-more pages through these, not the box's text.
     */
    private var content = ""

    /**
     * Two fixed decimals with half-up rounding: 0.125 prints as 0.13.
     */
    private val format: NumberFormat by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    /**
     * Result rows; the image is loaded with radius 10 and no corner type argument, unlike the home
     * list, which passes TOP.
     */
    private val mAdapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_search_goods), LoadMoreModule {
        override fun convert(holder: BaseViewHolder, item: Goods) {
            holder.setText(R.id.tvName, item.name)
                .setText(R.id.tvPrice, getString(R.string.price_format, item.price?.currency(format)))
                .setText(R.id.tvStaging, getString(R.string.price_format, item.amount_stage?.currency(format)))
                .setText(R.id.tvPeriod, "x" + item.total_stage + "期")
                .getView<ImageView>(R.id.ivGood)
                .apply { item.image?.let { loadRoundImage(it, 10) } }
        }
    }

    /**
     * Rows are always replaced as a whole through setNewInstance and are never edited in place.
     */
    private val historyAdapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_search_history) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.setText(R.id.tvHistory, item)
        }
    }

    override fun initUI() {
        val etSearch = findViewById<EditText>(R.id.etSearch)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // The button and the keyboard action both go through search, which trims and validates the
        // text.
        findViewById<TextView>(R.id.tvSearch).setOnClickListener { search(etSearch.text.toString()) }
        // Returning true only for IME_ACTION_SEARCH consumes that action; other actions keep their
        // default handling.
        etSearch.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(v.text.toString())
                true
            } else false
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // An emptied box goes back to the history.
                if (s.isNullOrBlank()) showHistory(true)
            }
        })
        // Clearing empties both the stored record and the visible list. The screen stays on
        // whichever view it was already showing.
        findViewById<TextView>(R.id.tvClear).setOnClickListener {
            record = emptyList()
            historyAdapter.setNewInstance(mutableListOf())
        }
        findViewById<RecyclerView>(R.id.rvHistory).adapter = historyAdapter.apply {
            setOnItemClickListener { _, _, position ->
                val word = data[position]
                etSearch.setText(word)
                etSearch.setSelection(word.length)
                search(word)
            }
        }
        findViewById<RecyclerView>(R.id.rvResult).adapter = mAdapter.apply {
            loadMoreModule.setOnLoadMoreListener { viewModel.value.search(false, content) }
            setOnItemClickListener { _, _, position ->
                ProductDetailActivity.startActivity(this@SearchActivity, data[position])
            }
        }
    }

    override fun initData() {
        // Shows whatever record holds when the screen opens.
        historyAdapter.setNewInstance(record?.toMutableList())
    }

    private fun search(text: String) {
        val word = text.trim()
        if (word.isEmpty()) {
            toast("请输入搜索内容")
            return
        }
        content = word
        // The newest word goes first; a word searched again moves to the front. At most 10 kept.
        val history = (listOf(word) + (record ?: emptyList()).filter { it != word }).take(10)
        // With record [b, a], searching a gives [a, b]; an eleventh distinct word drops the oldest
        // one.
        record = history
        historyAdapter.setNewInstance(history.toMutableList())
        // The results view shows before any data arrives.
        showHistory(false)
        viewModel.value.search(true, word)
    }

    private fun showHistory(show: Boolean) {
        findViewById<LinearLayout>(R.id.llHistory).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rvResult).visibility = if (show) View.GONE else View.VISIBLE
        // tvEmpty is only hidden here; when results are visible, the observer decides whether it
        // appears.
        if (show) findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
    }

    override fun initViewModel() {
        // super keeps whatever setup the base class performs; this adds the results observer.
        super.initViewModel()
        viewModel.value.listLiveData.observe(this) {
            mAdapter.apply {
                // page is still 1 while the first page of a search is delivered.
                if (viewModel.value.page == 1) data.clear()
                data.addAll(it)
                // A page shorter than SIZE is the last one.
                loadMoreModule.isEnableLoadMore = it.size == SIZE
                loadMoreModule.loadMoreComplete()
                notifyDataSetChanged()
                // tvEmpty appears only when there are no rows and the results list is visible, so
                // a reply arriving after the box was emptied leaves the history view unchanged.
                findViewById<TextView>(R.id.tvEmpty).visibility =
                    if (data.isEmpty() && findViewById<RecyclerView>(R.id.rvResult).isVisible) View.VISIBLE else View.GONE
            }
        }
    }
}
