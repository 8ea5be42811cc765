package com.raltazo.jewelry

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.apis.ProductApi
import com.raltazo.jewelry.entity.Goods
import com.raltazo.jewelry.ui.cart.CartFragment
import com.raltazo.jewelry.ui.cart.OrderSubmitActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.mine.address.AddressActivity
import com.raltazo.jewelry.ui.order.OrderConfirmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.Serializable

/** The cart and the order submission (issue 10 jobs 5-6). */
class CartTest : AppTest() {

    /**
     * The adapter's data, as the cart fills it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun goods(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<Goods, *>).data

    private fun <T : View> View.find(id: Int): T = findViewById(id)
    private fun <T : View> Activity.find(id: Int): T = findViewById(id)

    /**
     * Returns null where byText throws, so a missing view fails at the !! of the caller.
     */
    private fun withText(root: View, text: String): View? =
        if (root is TextView && root.text.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { withText(g.getChildAt(it), text) } }


    @Test
    fun cartSumsTheSelectionChecksOutAndDeletes() {
        val mobile = Stand.newMobile()
        signIn(mobile)
        val product = ApiFactory.create(ProductApi::class.java)
        // Added in this order, and the cart lists them in the same order (1, 13, 7).
        listOf("1", "13", "7").forEach { product.addShoppingCart(mapOf("id" to it)).blockingFirst() }
        val main = start(MainActivity::class.java)
        // Tab 2 holds the cart.
        click(main.find<TabLayout>(R.id.tabLayout).getTabAt(2)!!.view)
        waitUntil("cart shown") { main.supportFragmentManager.fragments.any { it is CartFragment && it.view != null } }
        val cart = main.supportFragmentManager.fragments.first { it is CartFragment }.requireView()
        val rv = cart.find<RecyclerView>(R.id.recyclerView)
        waitUntil("cart rows") { goods(rv).size == 3 }
        assertEquals(listOf("淡水珍珠项链", "925银耳钉", "足金素圈戒指"), goods(rv).map { it.name })
        assertTrue(texts(row(rv, 0)).containsAll(listOf("淡水珍珠项链", "规格：20.0g", "130.00")))
        val week = cart.find<TextView>(R.id.tvWeekTotal)
        val total = cart.find<TextView>(R.id.tvTotal)
        val all = cart.find<TextView>(R.id.tvAll)

        click(cart.find(R.id.tvBill))
        // Checkout with nothing selected is refused.
        assertEquals("请选择商品", lastToast())

        click(row(rv, 0).find(R.id.ivState))
        click(row(rv, 2).find(R.id.ivState))
        // Rows 0 and 2 together. In these numbers the total is 12 times this: 234 x 12 = 2,808.
        assertEquals("234.00", week.text.toString())
        assertEquals("实付:¥2,808.00", total.text.toString())
        assertFalse(all.isSelected)
        click(all)
        // All three rows: 260 x 12 = 3,120, so row 1 adds 26.00.
        assertEquals("260.00", week.text.toString())
        assertEquals("实付:¥3,120.00", total.text.toString())
        // A second tap on all clears the selection.
        click(all)
        assertEquals("0.00", week.text.toString())
        // Row 1 alone is selected, for checkout and then for delete.
        click(row(rv, 1).find(R.id.ivState))

        click(cart.find(R.id.tvBill))
        val submit = next(OrderSubmitActivity::class.java)
        val names = texts(submit.find(R.id.recyclerView))
        // Only selected goods are passed to the submit screen.
        assertTrue(names.contains("925银耳钉") && !names.contains("足金素圈戒指"))

        // Edit mode swaps the checkout button for delete.
        click(withText(cart.find(R.id.titleBar), "编辑")!!)
        assertEquals(View.VISIBLE, cart.find<View>(R.id.tvDelete).visibility)
        assertEquals(View.INVISIBLE, cart.find<View>(R.id.tvBill).visibility)
        click(cart.find(R.id.tvDelete))
        // Row 1 is still selected, so it is the one deleted.
        waitUntil("row deleted") { goods(rv).map { it.name } == listOf("淡水珍珠项链", "足金素圈戒指") }
        assertEquals("删除成功", lastToast())
        // The server's cart keeps the remaining ids in their order.
        assertEquals(listOf("1", "7"), server.user(mobile)!!.cart)
    }

    @Test
    fun orderSubmissionTakesTheDefaultOrAPickedAddressAndCreatesTheOrder() {
        val mobile = Stand.newMobile()
        signIn(mobile)
        val mine = ApiFactory.create(MineApi::class.java)
        fun address(name: String, phone: String, street: String, default: String) = mine.addAddress(mapOf("name" to name,
            "mobile" to phone, "province" to "440000", "city" to "440100", "district" to "440106", "address" to street,
            "is_default" to default)).blockingFirst()
        // The first address is the default ("1"), the second is not.
        address("张三", "13800000000", "体育西路1号", "1")
        address("李四", "13700000000", "天河路2号", "0")
        val product = ApiFactory.create(ProductApi::class.java)
        val chosen = listOf("1", "13").map { product.getProductDetail(mapOf("id" to it)).blockingFirst().data }
        // as the cart and the product detail pass the goods
        val submit = start(OrderSubmitActivity::class.java,
            Intent(app, OrderSubmitActivity::class.java).putExtra("EXTRA_KEY", chosen.toTypedArray() as Serializable))
        val name = submit.find<TextView>(R.id.tvName)
        // The screen puts two spaces between name and phone.
        waitUntil("default address") { name.text.toString() == "张三  13800000000" }
        assertEquals("广东省广州市天河区体育西路1号", submit.find<TextView>(R.id.tvAddress).text.toString())
        // For these two goods, 1,560.00 in all and 130.00 per stage.
        assertEquals("¥1,560.00", submit.find<TextView>(R.id.tvOrderTotal).text.toString())
        assertEquals("¥130.00", submit.find<TextView>(R.id.tvPeriod).text.toString())

        click(submit.find(R.id.frameAddress))
        val list = next(AddressActivity::class.java)
        val rv = list.find<RecyclerView>(R.id.rvCommon)
        waitUntil("addresses") { rv.adapter?.itemCount == 2 }
        // Picking a row closes the list and hands the address back to the submit screen.
        click(row(rv, 1))
        assertTrue(list.isFinishing)
        waitUntil("picked address") { name.text.toString() == "李四  13700000000" }

        submit.find<EditText>(R.id.etRemark).setText("周末送货")
        click(submit.find(R.id.tvBuy))
        val confirm = next(OrderConfirmActivity::class.java)
        // single(): exactly one order was created for this user.
        val order = server.ordersOf(mobile).single()
        // The confirm screen gets the new order's id under the same "EXTRA_KEY".
        assertEquals(order.id, confirm.intent.getStringExtra("EXTRA_KEY"))
        assertEquals(listOf("1", "13"), order.goods.map { it.id })
        assertEquals("李四", order.address.name)
        assertEquals("周末送货", order.remark)
    }
}
