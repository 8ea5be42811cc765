package com.raltazo.jewelry

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evvovo.banner.BannerView
import com.google.android.material.tabs.TabLayout
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.entity.Slave
import com.raltazo.jewelry.ui.cart.OrderSubmitActivity
import com.raltazo.jewelry.ui.home.HomeFragment
import com.raltazo.jewelry.ui.home.SearchActivity
import com.raltazo.jewelry.ui.login.WebViewActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.product.ProductDetailActivity
import com.raltazo.jewelry.ui.sort.SortFragment
import com.raltazo.jewelry.ui.sort.SortListActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.simple.SimpleMultiListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Home, banner jumps, search, categories and the product detail (issue 10 jobs 1-4, issue 15 item 4). */
class HomeTest : AppTest() {

    /**
     * Waits until a fragment of [cls] is attached with a view, then returns the view of the first
     * match.
     */
    private fun <T : Fragment> MainActivity.page(cls: Class<T>): View {
        waitUntil("${cls.simpleName} shown") { supportFragmentManager.fragments.any { cls.isInstance(it) && it.view != null } }
        return supportFragmentManager.fragments.first { cls.isInstance(it) }.requireView()
    }

    /**
     * The cast is unchecked, so a wrong element type only fails when an item is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun goods(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<Goods, *>).data

    /** Pulls [refresh] down as a user would; returns once it has refreshed and closed again. */
    private fun pullToRefresh(refresh: SmartRefreshLayout) {
        // Every state change is recorded. Waiting for Refreshing first keeps the later None check
        // from passing before the refresh has begun.
        val states = mutableListOf<RefreshState>()
        refresh.setOnMultiListener(object : SimpleMultiListener() {
            override fun onStateChanged(layout: RefreshLayout, old: RefreshState, new: RefreshState) {
                states += new
            }
        })
        // autoRefresh returns false when it does not start a refresh, so a failed start fails
        // here.
        assertTrue(refresh.autoRefresh())
        waitUntil("refreshing") { RefreshState.Refreshing in states }
        waitUntil("refresh ends") { refresh.state == RefreshState.None }
    }

    private fun drain() {
        // Throws away every intent started so far, so the next startedIntent() shows only what the
        // next action starts.
        while (startedIntent() != null) Unit
    }

    private fun <T : View> View.find(id: Int): T = findViewById(id)
    private fun <T : View> android.app.Activity.find(id: Int): T = findViewById(id)

    @Test
    fun homeShowsBannersAndGoodsLoadedTenAtATimeAndRefreshes() {
        val home = start(MainActivity::class.java).page(HomeFragment::class.java)
        val banner = home.find<BannerView<*>>(R.id.banner)
        val pager = banner.getChildAt(0) as ViewPager
        val dots = banner.getChildAt(1) as LinearLayout
        waitUntil("banners") { pager.adapter?.count == 4 }
        // one dot a page; the selected one is the wide bar
        fun dotWidths() = (0 until dots.childCount).map { (dots.getChildAt(it) as ImageView).drawable.intrinsicWidth }
        // The selected dot is told apart by its wider drawable.
        val wide = dotWidths()[0]
        assertEquals(4, dots.childCount)
        assertTrue(dotWidths().drop(1).all { it < wide })
        pager.currentItem = 2
        settle(100)
        assertEquals(wide, dotWidths()[2])
        assertTrue(dotWidths()[0] < wide)

        val rv = home.find<RecyclerView>(R.id.recyclerView)
        // Goods are loaded ten to a page.
        waitUntil("first page") { goods(rv).size == 10 }
        val first = texts(row(rv, 1))
        assertEquals(listOf("足金素圈戒指", "¥1,248.00", "每期 ", "¥104.00", "x12期"), first)
        // scrolling to the end loads the next page; the stand-in's 14 goods end with a short page
        row(rv, rv.adapter!!.itemCount - 1)
        waitUntil("second page") { goods(rv).size == 14 }
        assertEquals("足金耳钉", goods(rv).last().name)
        // Fourteen goods come as 10 + 4. The short page ends paging, so load more is turned off.
        assertFalse((rv.adapter as BaseQuickAdapter<*, *>).loadMoreModule.isEnableLoadMore)

        row(rv, 0)
        pullToRefresh(home.find(R.id.refreshLayout))
        // A refresh replaces the list with the first page, bringing it back to 10 rather than 24.
        waitUntil("first page again") { goods(rv).size == 10 }

        click(row(rv, 2))
        val detail = next(ProductDetailActivity::class.java)
        waitUntil("detail of the tapped row") { detail.find<TextView>(R.id.tvName).text.toString() == "足金福字戒指" }
    }

    @Test
    fun bannerTapActsByItsJumpType() {
        val home = start(MainActivity::class.java).page(HomeFragment::class.java)
        val pager = home.find<BannerView<*>>(R.id.banner).getChildAt(0) as ViewPager
        waitUntil("banners") { pager.adapter?.count == 4 }
        // Each tap drains first, so the intent it returns is its own. The settle lets the pager
        // scroll. Pages lie side by side, so page p is the child whose left edge is at p * width.
        fun tap(p: Int): Intent? {
            drain()
            pager.currentItem = p
            settle(700)
            click((0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == p * pager.width })
            return startedIntent()
        }
        // product -> its detail
        val product = tap(0)!!
        assertEquals(ProductDetailActivity::class.java.name, product.component?.className)
        // Product banners pass the Goods in EXTRA_KEY.
        assertEquals("3", (product.getSerializableExtra("EXTRA_KEY") as Goods).id)
        // category -> its goods list
        val category = tap(1)!!
        assertEquals(SortListActivity::class.java.name, category.component?.className)
        assertEquals(Slave("302", "翡翠手镯"), category.getSerializableExtra("EXTRA_KEY"))
        // web -> the web page
        val web = tap(2)!!
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertEquals(server.baseUrl + "/web/instalment", web.getStringExtra("EXTRA_KEY_SECOND"))
        // no jump
        assertNull(tap(3))
    }

    @Test
    fun searchListsMatchingGoodsOrAnEmptyListAndOpensTheDetail() {
        click(start(MainActivity::class.java).page(HomeFragment::class.java).find(R.id.tvSearch))
        val search = next(SearchActivity::class.java)
        val box = search.find<EditText>(R.id.etSearch)
        val rv = search.find<RecyclerView>(R.id.rvResult)
        box.setText("金")
        click(search.find(R.id.tvSearch))
        waitUntil("results") { goods(rv).isNotEmpty() }
        // the stand-in's eight names with 金, one short page, so no more to load
        assertEquals(listOf("足金素圈戒指", "足金福字戒指", "铂金钻石对戒", "足金锁骨项链", "足金转运珠项链", "足金古法手镯", "足金儿童手镯", "足金耳钉"),
            goods(rv).map { it.name })
        // Eight results are fewer than a page of ten, so there is nothing more to load.
        assertFalse((rv.adapter as BaseQuickAdapter<*, *>).loadMoreModule.isEnableLoadMore)
        assertTrue(texts(row(rv, 0)).containsAll(listOf("足金素圈戒指", "¥1,248.00", "x12期")))

        box.setText("手表")
        click(search.find(R.id.tvSearch))
        waitUntil("empty list") { goods(rv).isEmpty() }
        // The empty view shows only while the result list is empty, and it is hidden again by the
        // next results.
        assertEquals(View.VISIBLE, search.find<View>(R.id.tvEmpty).visibility)

        box.setText("翡翠")
        click(search.find(R.id.tvSearch))
        waitUntil("results") { goods(rv).size == 2 }
        assertEquals(View.GONE, search.find<View>(R.id.tvEmpty).visibility)
        click(row(rv, 1))
        val detail = next(ProductDetailActivity::class.java)
        waitUntil("detail") { detail.find<TextView>(R.id.tvName).text.toString() == "翡翠平安扣" }
    }

    @Test
    fun categoryMovesThePagerAndASubCategoryOpensItsGoodsWhoseRefreshEnds() {
        val main = start(MainActivity::class.java)
        click(main.find<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view)
        val sort = main.page(SortFragment::class.java)
        val categories = sort.find<RecyclerView>(R.id.recyclerView)
        waitUntil("categories") { (categories.adapter?.itemCount ?: 0) == 4 }
        assertEquals(listOf("戒指", "项链", "手镯", "耳饰"), (0 until 4).map { texts(row(categories, it)).first() })
        click(row(categories, 2))
        val pager = sort.find<ViewPager2>(R.id.viewPager)
        // The test waits for the pager to go idle so the selection state is applied before it is
        // checked.
        waitUntil("pager on 手镯") { pager.currentItem == 2 && pager.scrollState == ViewPager2.SCROLL_STATE_IDLE }
        assertTrue(row(categories, 2).find<TextView>(R.id.tvTitle).isSelected)
        assertFalse(row(categories, 0).find<TextView>(R.id.tvTitle).isSelected)
        val slaveFragment = main.supportFragmentManager.fragments.first { it is SortFragment }.childFragmentManager
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which is the
        // position by default. So "f2" is page 2.
        waitUntil("sub-categories") { slaveFragment.findFragmentByTag("f2")?.view != null }
        val slaves = slaveFragment.findFragmentByTag("f2")!!.requireView().find<RecyclerView>(R.id.recyclerView)
        waitUntil("sub-category rows") { slaves.adapter?.itemCount == 2 }
        assertEquals("翡翠手镯", texts(row(slaves, 1)).first())
        click(row(slaves, 1))

        val list = next(SortListActivity::class.java)
        assertTrue(texts(list.find(R.id.titleBar)).contains("翡翠手镯"))
        val rv = list.find<RecyclerView>(R.id.recyclerView)
        waitUntil("goods of 翡翠手镯") { goods(rv).map { it.name } == listOf("天然翡翠手镯", "翡翠平安扣") }
        // issue 15.4: the pull to refresh ends once the list is back
        pullToRefresh(list.find(R.id.refreshLayout))
        assertEquals(2, goods(rv).size)
    }

    @Test
    fun productDetailShowsTheGoodsAndLikesAddsToCartAndBuys() {
        // A new mobile makes likes and cart start empty.
        val mobile = Stand.newMobile()
        signIn(mobile)
        // as the home list, search and banner pass it
        val detail = start(ProductDetailActivity::class.java,
            Intent(app, ProductDetailActivity::class.java).putExtra("EXTRA_KEY", Goods(id = "1")))
        waitUntil("detail") { detail.find<TextView>(R.id.tvName).text.toString() == "足金素圈戒指" }
        val images = detail.find<ViewPager2>(R.id.viewPager).getChildAt(0) as RecyclerView
        assertEquals("1/3", row(images, 0).find<TextView>(R.id.tvNumber).text.toString())
        assertEquals("¥1,248.00", detail.find<TextView>(R.id.tvPrice).text.toString())
        assertEquals("104.00", detail.find<TextView>(R.id.tvWeek).text.toString())
        assertEquals("2.6g", detail.find<TextView>(R.id.tvNorm).text.toString())
        val html = detail.find<FrameLayout>(R.id.container).getChildAt(0) as WebView
        // The description reaches the web view as a javascript:callJS call carrying the HTML.
        assertTrue(shadowOf(html).lastLoadedUrl.startsWith("javascript:callJS(\"<p>足金999素圈戒指"))

        val heart = detail.find<TextView>(R.id.tvCollect)
        assertFalse(heart.isSelected)
        click(heart)
        waitUntil("liked") { heart.isSelected }
        assertEquals(listOf("1"), server.user(mobile)!!.likes.toList())
        click(heart)
        waitUntil("unliked") { !heart.isSelected }
        assertTrue(server.user(mobile)!!.likes.isEmpty())

        val badge = detail.find<TextView>(R.id.tvCartNumber)
        assertEquals(View.GONE, badge.visibility)
        click(detail.find(R.id.tvJoin))
        waitUntil("badge") { badge.visibility == View.VISIBLE && badge.text.toString() == "1" }
        assertEquals(listOf("1"), server.user(mobile)!!.cart)

        // the cart button brings the main screen behind it forward on the cart tab
        val main = mainScreen()
        drain()
        click(detail.find(R.id.tvCart))
        // The cart tap's intent is handed to the main screen by hand as a new intent. The main
        // screen then switches to tab 2.
        main.newIntent(startedIntent())
        val tabs = main.get().find<TabLayout>(R.id.tabLayout)
        assertEquals(2, tabs.selectedTabPosition)
        val cart = main.get().page(com.raltazo.jewelry.ui.cart.CartFragment::class.java)
        waitUntil("cart row") { goods(cart.find(R.id.recyclerView)).map { it.id } == listOf("1") }

        click(detail.find(R.id.tvBuy))
        val submit = next(OrderSubmitActivity::class.java)
        assertTrue(texts(submit.find(R.id.recyclerView)).contains("足金素圈戒指"))
    }
}
