/*
 * Shows an agent's dashboard: a profile header, this month's and last month's performance and
 * income, and a paged list of sub-user installment orders for a chosen year and month. initData
 * starts three requests: my-info on the fragment-scoped MineViewModel, and the agent centre and
 * the first order page on the activity-shared AgentViewModel. The observers in initViewModel then
 * fill the header, the figures and the adapter. currentYear and currentMonth are shared state:
 * initUI and the date picker write them, and every loadData call reads them. The copy and
 * agent-code buttons do nothing until my-info has arrived and cached mineData.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelFragment
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.clipData
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.loadCircleImage
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.AgentCenter
import com.raltazo.jewelry.entity.mine.AgentInfo
import com.raltazo.jewelry.entity.mine.MineData
import com.raltazo.jewelry.viewmodel.AgentViewModel
import com.raltazo.jewelry.viewmodel.MineViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

class AgentListFragment : ViewModelFragment<AgentViewModel>(R.layout.fragment_agent_list) {

    /**
     * Taken from the host activity, so this fragment shares its state, including the current page,
     * with anything else in that activity using AgentViewModel.
     */
    override val viewModel: Lazy<AgentViewModel> = activityViewModels()
    private val mineViewModel: Lazy<MineViewModel> = viewModels()

    /**
     * Always shows two decimals, rounding half up, with Chinese-locale grouping: 1234.5 becomes
     * "1,234.50" and 0.125 becomes "0.13".
     */
    private val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    /**
     * An inner class, so convert can use the fragment's getString and format. LoadMoreModule gives
     * it the loadMoreModule used for paging.
     */
    private inner class AgentAdapter(layoutResId: Int) :
        BaseQuickAdapter<AgentInfo, BaseViewHolder>(layoutResId), LoadMoreModule {

        override fun convert(holder: BaseViewHolder, item: AgentInfo) {
            holder.setText(
                R.id.tvPeriod,
                "已还${item.paid_stage}期丨共${item.total_stage}期"
            )
                .setText(R.id.tvName, item.username)
                .setText(
                    R.id.tvProfit,
                    "直推分润：${getString(
                        R.string.price_format,
                        item.push_income?.let { it.currency(format) }
                    )}"
                )
                .setText(R.id.tvMobile, item.mobile)
                .setText(R.id.tvDate, "分期开始时间：${item.stage_start}")
                .setGone(R.id.ivDone, item.status != "12")
                .getView<ImageView>(R.id.ivAvatar).let {
                    // With no avatar URL the row shows the default image, not the one it last showed.
                    it.loadCircleImage(item.avatar ?: R.mipmap.ic_launcher)
                }
            holder.getView<TextView>(R.id.tvState).apply {
                // "8" and "9" share the late label. Every unlisted status, including null, falls
                // to the normal-installment label. Each branch sets both text and colour, so
                // recycled rows never keep the previous row's colour.
                when (item.status) {
                    "8", "9" -> {
                        text = "滞纳"
                        setTextColor(ContextCompat.getColor(context, R.color.RD5))
                    }
                    "10" -> {
                        text = "异常结清"
                        setTextColor(ContextCompat.getColor(context, R.color.RD5))
                    }
                    "11" -> {
                        text = "提前结清"
                        setTextColor(ContextCompat.getColor(context, R.color.YD6))
                    }
                    "12" -> {
                        text = "正常结清"
                        setTextColor(ContextCompat.getColor(context, R.color.BAB))
                    }
                    else -> {
                        text = "正常分期"
                        setTextColor(ContextCompat.getColor(context, R.color.YD6))
                    }
                }
            }
        }

    }

    /**
     * Created when the fragment is constructed, before any view exists. It lives as long as the
     * fragment, so its rows survive view recreation.
     */
    private val mAdapter = AgentAdapter(R.layout.item_agent_list)

    /**
     * These are placeholders until initUI replaces them with the current year and month.
     */
    var currentYear = "2020"
    var currentMonth = "01"

    override fun initUI() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            .run {
                setOnRefreshListener { initData() }
            }

        currentYear = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy")
        // "MM" is zero-padded, so March is "03". The picker callback writes the month without
        // padding, so March is "3" there.
        currentMonth = TimeUtils.millis2String(System.currentTimeMillis(), "MM")
        requireView().findViewById<TextView>(R.id.tvDate).text =
            "${currentYear}年${currentMonth}月"



        requireView().findViewById<ImageView>(R.id.ivCopy).setOnClickListener {
            mineData?.rank_str?.let { rank ->
                requireContext().clipData(rank)
            }
        }
        requireView().findViewById<TextView>(R.id.tvWithdraw).setOnClickListener {
            WithdrawActivity.startActivity(requireContext())
        }
        requireView().findViewById<ConstraintLayout>(R.id.frameAchievement).setOnClickListener {
            AchievementActivity.startActivity(requireContext())
        }
        requireView().findViewById<TextView>(R.id.tvSubAgent).setOnClickListener {
            SubAgentActivity.startActivity(requireContext())
        }
        requireView().findViewById<TextView>(R.id.tvAgentCode).setOnClickListener {
            mineData?.invite_str?.let { code ->
                BuildCodeActivity.startActivity(requireContext(), code)
            }
        }
        requireView().findViewById<TextView>(R.id.tvDate).setOnClickListener {
            datePicker.show()
        }

        initRecyclerView()
    }

    /**
     * Built lazily on the first date tap, because building it needs requireContext. Only the year
     * and month columns are shown.
     */
    internal val datePicker: TimePickerView by lazy {
        val start = Calendar.getInstance()
        // 1 January 2020 is the earliest selectable date; the upper bound is now.
        start.set(2020, Calendar.JANUARY, 1)
        TimePickerBuilder(requireContext(), OnTimeSelectListener { date, v ->
            val current = Calendar.getInstance()
            current.time = date
            currentYear = current.get(Calendar.YEAR).toString()
            // Calendar months start at 0, so add 1: a March pick gives 2 + 1 = 3.
            currentMonth = (current.get(Calendar.MONTH) + 1).toString()
            requireView().findViewById<TextView>(R.id.tvDate).text =
                "${currentYear}年${currentMonth}月"
            // true asks for the first page of the new month, so the observer clears the old
            // month's rows.
            loadData(true)
            datePicker.dismiss()
        })
            .setType(booleanArrayOf(true, true, false, false, false, false))
            .setRangDate(start, Calendar.getInstance())
            .setTitleSize(15)
            .setTitleColor(ContextCompat.getColor(requireContext(), R.color.BAB))
            .setTitleText(getString(R.string.date_select))
            .build()
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            // Each scroll to the end asks the view model for the next page of the same year and
            // month.
            mAdapter.loadMoreModule.setOnLoadMoreListener {
                loadData(false)
            }
            setAdapter(mAdapter)
        }
    }

    /**
     * A null amount leaves that TextView empty, because let returns null and setText(null) shows
     * no text.
     */
    private fun fillUI(item: AgentCenter) {

        requireView().findViewById<TextView>(R.id.tvMonth).text =
            item.this_month_performance?.let {
                it.currency(format)
            }
        requireView().findViewById<TextView>(R.id.tvMonthTotal).text =
            item.this_month_income?.let {
                it.currency(format)
            }
        requireView().findViewById<TextView>(R.id.tvLastMonth).text =
            item.on_month_performance?.let {
                it.currency(format)
            }
        requireView().findViewById<TextView>(R.id.tvLastMonthTotal).text =
            item.on_month_income?.let {
                it.currency(format)
            }

    }

    private var mineData: MineData? = null
    /**
     * Caches the data so the copy and agent-code clicks can read rank_str and invite_str later. A
     * null avatar keeps whatever image the header already shows.
     */
    private fun fillUI(item: MineData) {
        mineData = item
        item.run {
            avatar?.let {
                requireView().findViewById<ImageView>(R.id.ivAvatar).loadCircleImage(it)
            }
            requireView().findViewById<TextView>(R.id.tvName).text = nickname
            requireView().findViewById<TextView>(R.id.tvLevel).text = level_text
            requireView().findViewById<TextView>(R.id.tvInvite).text = "邀请码：${rank_str}"
        }
    }

    override fun initData() {
        mineViewModel.value.getMyInfo()
        viewModel.value.getAgentCenter()
        loadData(true)
    }

    fun loadData(refresh: Boolean) {
        viewModel.value.getSubUserOrders(refresh, currentYear, currentMonth)
    }

    override fun initViewModel() {
        viewModel.value.centerLiveData.observe(this) { item ->
            fillUI(item)
        }
        viewModel.value.centerListLiveData.observe(this) { list ->
            mAdapter.apply {
                // The page value, not the refresh flag, decides between replacing and appending.
                // This relies on the view model having set page before it posts the list.
                if (viewModel.value.page == 1) {
                    data.clear()
                }
                data.addAll(list)
                // A full page keeps load-more on. A shorter page, including an empty one, is taken
                // as the last page.
                loadMoreModule.isEnableLoadMore = list.size == Constant.pageSize

                loadMoreModule.loadMoreComplete()
                // data is changed in place, so the whole list must be redrawn. loadMoreComplete
                // has already reset the loading footer.
                notifyDataSetChanged()
            }
        }
        mineViewModel.value.myInfoData.observe(this) {
            // Only the my-info response stops the pull-to-refresh spinner. The centre figures and
            // the order list may still arrive after it.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            fillUI(it)
        }
    }


}
