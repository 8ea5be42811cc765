/*
 * Hosts a ViewPager2 with one OrderListFragment page per entry in tabs, and each page is built
 * from that status's type. TabLayoutMediator labels each tab from its nameRes. A tab listener puts
 * a bold TextView on the selected tab and moves the pager to it. start stores a Status type string
 * under "EXTRA_KEY", and initData uses that string to jump to the matching tab.
 */
package com.raltazo.jewelry.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.newTask
import com.raltazo.common.extension.singleTop
import com.raltazo.jewelry.R
import com.raltazo.jewelry.viewmodel.OrderViewModel
import kotlinx.android.synthetic.main.activity_order_list.*

class OrderListActivity : ViewModelActivity<OrderViewModel>(R.layout.activity_order_list) {
    override val viewModel: Lazy<OrderViewModel> = viewModels()

    // The order of this array sets both the page positions and the tab order, because the adapter
    // and the mediator both index into it by position.
    private val tabs = arrayOf(
        Status.ALL, Status.AUDIT, Status.SEND, Status.RECEIVE
    )

    companion object {
        fun start(context: Context, status: Status) {
            val intent = Intent(context, OrderListActivity::class.java).putExtra("EXTRA_KEY", status.type).singleTop()
            if (context !is Activity) {
                intent.newTask()
            }
            context.startActivity(intent)
        }
    }

    override fun initUI() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // A single TextView is shared by every tab. Each selection moves it to the new tab,
            // and onTabUnselected clears the old tab's custom view so the TextView is not left
            // attached there.
            private var text: TextView? = null

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (text == null) {
                    text = TextView(tabLayout.context).apply {
                        textSize = 15f
                        setTextColor(ContextCompat.getColor(this@OrderListActivity, R.color.YD6))
                        gravity = Gravity.CENTER
                        layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        paint.isFakeBoldText = true
                    }
                }
                text?.text = tab?.text
                tab?.customView = text

                // A null tab falls back to page 0.
                pager.currentItem = tab?.position ?: 0
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView = null
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        pager.adapter = object : FragmentStateAdapter(this) {
            // Pages exist only for the four statuses in tabs, so the other Status values have no
            // page in this screen.
            override fun getItemCount() = tabs.size

            override fun createFragment(position: Int): Fragment {
                return OrderListFragment.newInstance(tabs[position].type)
            }
        }

        TabLayoutMediator(tabLayout, pager) { tab, i ->
            tab.setText(tabs[i].nameRes)
        }.attach()
    }

    override fun initData() {
        // ALL has a null type, so a missing extra matches ALL at index 0. A type with no tab, such
        // as "0" for CONFIRM, matches nothing, and the pager stays on its first page.
        val type = intent.getStringExtra("EXTRA_KEY")

        tabs.forEachIndexed { index, status ->
            if (type == status.type) {
                // Passing false jumps straight to the page with no scroll animation.
                pager.setCurrentItem(index, false)
                // This returns from initData at the first match, so no later entry is checked.
                return
            }
        }
    }

    // type is the string passed through start and into OrderListFragment.newInstance. ALL carries
    // null, and the other values carry the codes "0" to "12".
    enum class Status(val nameRes: Int, val type: String?) {
        ALL(R.string.order_status_all, null),
        CONFIRM(R.string.order_status_confirm, "0"),
        AUDIT(R.string.order_status_audit, "1"),
        USER_CANCEL(R.string.order_status_user_cancel, "2"),
        AUDIT_CANCEL(R.string.order_status_audit_fail, "3"),
        SEND(R.string.order_status_send, "4"),
        RECEIVE(R.string.order_status_receive, "5"),
        PLATFORM_CANCEL(R.string.order_status_platform_cancel, "6"),
        AMORTIZATION(R.string.order_status_amortization, "7"),
        OVERDUE(R.string.order_status_overdue, "8"),
        LEGAL(R.string.order_status_legal, "9"),
        ANOMALY(R.string.order_status_anomaly, "10"),
        BEFORE(R.string.order_status_before, "11"),
        NORMAL(R.string.order_status_normal, "12");
    }


}
