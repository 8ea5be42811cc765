/*
 * Shows an agent's yearly sales achievements as a list and lets the user switch the year. initUI
 * puts the current year on the year label and makes the label open a year-only picker. loadData
 * asks AgentViewModel for that year's statistics, and the achievementLiveData observer swaps the
 * result into the adapter. Both the picker callback and loadData read currentYear, so a new pick
 * relabels the header and reloads the data for that year.
 */
package com.raltazo.jewelry.ui.mine.agent

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.currency
import com.raltazo.common.extension.singleTop
import com.raltazo.common.widget.TitleBar
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.mine.Achievement
import com.raltazo.jewelry.viewmodel.AgentViewModel
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AchievementActivity :
    ViewModelActivity<AgentViewModel>(R.layout.activity_achievement) {

    @SuppressLint("SetTextI18n")
    override fun initUI() {
        // Replaces the "2020" default with the device clock's year as a four-digit string from
        // TimeUtils' "yyyy" pattern.
        currentYear = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy")
        findViewById<TitleBar>(R.id.titleBar).setTitleTextContent(getString(R.string.achievement))
        findViewById<TextView>(R.id.tvYear).text = "${currentYear}年"
        // The picker is lazy, so the first tap builds it and later taps reuse the same instance.
        findViewById<TextView>(R.id.tvYear).setOnClickListener {
            datePicker.show()
        }
        initRecyclerView()
    }

    /**
     * Each row shows one Achievement: its date, personal and team sales, and income split into
     * total, personal, layer, team and direct-push parts, all passed through the shared
     * two-decimal format.
     */
    private val mAdapter =
        object : BaseQuickAdapter<Achievement, BaseViewHolder>(R.layout.item_agent_achievement) {
            override fun convert(holder: BaseViewHolder, item: Achievement) {
                holder.setText(R.id.tvMoney, getString(R.string.price_format, "99.95"))
                    .setText(R.id.tvMoney, item.date)
                    .setText(R.id.tvPerson, item.personal_money?.currency(format))
                    .setText(R.id.tvTeam, item.team_money?.currency(format))
                    .setText(R.id.tvTotalProfit, "总收入：${item.income?.currency(format)}")
                    .setText(R.id.tvPersonProfit, "个人分润：${item.personal_income?.currency(format)}")
                    .setText(R.id.tvLayerProfit, "层级分润：${item.level_income?.currency(format)}")
                    .setText(R.id.tvTeamProfit, "团队分润：${item.team_income?.currency(format)}")
                    .setText(R.id.tvPushProfit, "直推分润：${item.push_income?.currency(format)}")
            }
        }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = mAdapter
        }
    }

    /**
     * Fixed at exactly two fraction digits with half-up rounding and Chinese digit grouping, so
     * this formatter turns 1234.5 into "1,234.50" and 0.125 into "0.13". Being lazy, it is created
     * only when a row first uses it.
     */
    private val format by lazy {
        NumberFormat.getNumberInstance(Locale.CHINA).apply {
            roundingMode = RoundingMode.HALF_UP
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
    }

    /**
     * Year string sent with the statistics request; initUI and the picker callback are the only
     * places that change it.
     */
    private var currentYear: String = "2020"

    private val datePicker: TimePickerView by lazy {
        val firstDate = Calendar.getInstance()
        // The lower bound is January 1, 2020; with the current time as the upper bound, only
        // years from 2020 to now can be picked.
        firstDate.set(2020, Calendar.JANUARY, 1)
        // On confirm only the year of the picked Date is kept, and the label is updated before
        // loadData so the header and the requested data name the same year.
        TimePickerBuilder(this@AchievementActivity,
            OnTimeSelectListener { time: Date, _: View? ->
                val calendar = Calendar.getInstance()
                calendar.time = time
                currentYear = calendar.get(Calendar.YEAR).toString()
                findViewById<TextView>(R.id.tvYear).text = "${currentYear}年"
                loadData()
                datePicker.dismiss()
            })
            .setType(booleanArrayOf(true, false, false, false, false, false))
            .setTitleSize(15)
            .setRangDate(firstDate, Calendar.getInstance())
            .setTitleColor(ContextCompat.getColor(this, R.color.BAB))
            .setTitleText(getString(R.string.date_select))
            .build()
    }

    override fun initData() {
        loadData()
    }

    /**
     * Results do not come back from this call; they arrive later through achievementLiveData.
     */
    private fun loadData() {
        viewModel.value.totalSalesStatistics(currentYear)
    }

    override fun initViewModel() {
        super.initViewModel()
        // Each emission replaces the whole list rather than appending to it, and it is copied into
        // the mutable list that setNewInstance takes.
        viewModel.value.achievementLiveData.observe(this@AchievementActivity) {
            mAdapter.setNewInstance(it.toMutableList())
        }
    }

    override val viewModel: Lazy<AgentViewModel> = viewModels<AgentViewModel>()

    companion object {
        fun startActivity(context: Context) {
            // The Intent is passed through the singleTop extension before it is started.
            context.startActivity(Intent(context, AchievementActivity::class.java).singleTop())
        }
    }
}
