/*
 * Hosts a four-tab navigation that switches between the home, sort, cart and mine fragments, and
 * shows an update popup when the view model posts update data. initUI builds the tabs and a
 * selection listener that refuses tabs 2 and 3 when isUserLogin() is false, and sends the
 * selection back to the last accepted tab. Accepted selections go to showFragment, which hides
 * every fragment in the manager and then shows or adds the chosen one. initData shows home
 * directly and calls version() on the view model; updateLiveData, observed in initViewModel,
 * drives the popup. onNewIntent and jumpIndex act by selecting a tab, so the same login check
 * applies to them.
 */
package com.raltazo.jewelry.ui.main

import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.raltazo.common.base.ViewModelActivity
import com.raltazo.common.extension.toast
import com.raltazo.jewelry.R
import com.raltazo.jewelry.entity.Update
import com.raltazo.jewelry.popup.UpdatePopupWindow
import com.raltazo.jewelry.ui.cart.CartFragment
import com.raltazo.jewelry.ui.home.HomeFragment
import com.raltazo.jewelry.ui.mine.MineFragment
import com.raltazo.jewelry.ui.sort.SortFragment
import com.raltazo.jewelry.viewmodel.MineViewModel

class MainActivity : ViewModelActivity<MineViewModel>(R.layout.activity_main) {

    override val viewModel: Lazy<MineViewModel> = viewModels()

    /**
     * Each fragment is created on first use and then reused on every later switch to its tab.
     */
    private val homeFragment by lazy { HomeFragment() }

    private val sortFragment by lazy { SortFragment() }

    private val cartFragment by lazy { CartFragment() }

    private val mineFragment by lazy { MineFragment() }

    private val updatePopupWindow by lazy { UpdatePopupWindow(this) }

    /**
     * Holds 0 until the first back press, so the first press always shows the hint instead of
     * exiting.
     */
    private var lastBackPressMillis: Long = 0

    override fun initUI() {
        findViewById<TabLayout>(R.id.tabLayout).apply {
            newTab().apply {
                // Inflates tab_main with no parent and puts the icon in the top drawable slot
                // above the text; the four tab blocks differ only in drawable and string.
                customView = layoutInflater
                    .inflate(R.layout.tab_main, null)
                    .apply {
                        findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, R.drawable.tab_home, 0, 0
                        )
                        findViewById<TextView>(R.id.tabMain).text = getString(R.string.home)
                    }
            }.apply { addTab(this) }
            newTab().apply {
                customView = layoutInflater
                    .inflate(R.layout.tab_main, null)
                    .apply {
                        findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, R.drawable.tab_sort, 0, 0
                        )
                        findViewById<TextView>(R.id.tabMain).text = getString(R.string.sort)
                    }
            }.apply { addTab(this) }
            newTab().apply {
                customView = layoutInflater
                    .inflate(R.layout.tab_main, null)
                    .apply {
                        findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, R.drawable.tab_cart, 0, 0
                        )
                        findViewById<TextView>(R.id.tabMain).text = getString(R.string.cart)
                    }
            }.apply { addTab(this) }
            newTab().apply {
                customView = layoutInflater
                    .inflate(R.layout.tab_main, null)
                    .apply {
                        findViewById<TextView>(R.id.tabMain).setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, R.drawable.tab_mine, 0, 0
                        )
                        findViewById<TextView>(R.id.tabMain).text = getString(R.string.mine)
                    }
            }.apply { addTab(this) }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                // onTabUnselected stores the outgoing tab before onTabSelected runs, so a refused
                // selection can restore it.
                private var prePosition = 0
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.apply {
                        prePosition = position
                    }
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val position = tab?.position ?: 0
                    // Cart and mine tabs require login; otherwise go back to the previous tab
                    if (position > 1 && !isUserLogin()) {
                        getTabAt(prePosition)?.select()
                    } else {
                        prePosition = tab?.position ?: 0
                        showFragment(position)
                    }
                }
            })
        }
    }

    override fun initData() {
        // The listener is added after the tabs, so the first tab's initial selection never reaches
        // it and home must be shown here.
        showFragment(0)
        viewModel.value.version()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one; a missing extra gives
        // index 0, the home tab.
        setIntent(intent)
        intent?.getIntExtra("EXTRA_KEY", 0)?.let { jumpIndex(it) }
    }

    fun showFragment(index: Int) {
        // Any index outside 0 to 3 is ignored.
        if (index > 3 || index < 0) return
        val fragment = when (index) {
            1 -> sortFragment
            2 -> cartFragment
            3 -> mineFragment
            else -> homeFragment
        }
        // Skips the transaction when the fragment is already added and visible, so there is no
        // redundant commit.
        if (!fragment.isAdded || !fragment.isVisible) {
            supportFragmentManager.beginTransaction().apply {
                // Hides every fragment in the manager, not only the four tab fragments, before
                // showing the target.
                supportFragmentManager.fragments.forEach { hide(it) }
                if (fragment.isAdded) {
                    show(fragment)
                } else {
                    add(R.id.container, fragment)
                        .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                }
                commit()
            }
        }
    }

    fun jumpIndex(index: Int) {
        // Selecting the tab goes through the listener, so a logged-out jump to 2 or 3 falls back
        // to the previous tab; an index with no tab does nothing.
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)?.select()
    }

    override fun onBackPressed() {
        // A second press within 2500 ms uses the default back handling; otherwise the time is
        // recorded and the exit hint is shown.
        if (System.currentTimeMillis() - lastBackPressMillis < 2500) super.onBackPressed() else {
            lastBackPressMillis = System.currentTimeMillis()
            toast(R.string.exit_hint)
        }
    }

    override fun initViewModel() {
        super.initViewModel()
        // Each posted Update fills the popup, which is created lazily, and shows it.
        viewModel.value.updateLiveData.observe(this@MainActivity, Observer<Update> {
            updatePopupWindow.setData(it).showPopupWindow()
        })
    }

}
