package com.raltazo.jewelry

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout
import com.raltazo.common.bus.OrderStatusChangeEvent
import com.raltazo.common.bus.RxBus
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.LoginApi
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.apis.OrderApi
import com.raltazo.jewelry.apis.ProductApi
import com.raltazo.jewelry.ui.cart.OrderSubmitActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.mine.CreditActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyCodeActivity
import com.raltazo.jewelry.ui.mine.auth.AuthActivity
import com.raltazo.jewelry.ui.order.BillDetailActivity
import com.raltazo.jewelry.ui.order.FreightActivity
import com.raltazo.jewelry.ui.order.OrderConfirmActivity
import com.raltazo.jewelry.ui.order.OrderDetailActivity
import com.raltazo.jewelry.ui.order.OrderListActivity
import com.raltazo.jewelry.ui.order.OrderListFragment
import com.raltazo.jewelry.ui.order.PDFActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.Serializable
import java.time.Duration

// Shared with BillTest: the user's own steps before the screens under test, sent through the app's own APIs.
private val mineApi get() = ApiFactory.create(MineApi::class.java)
/**
 * A getter, so each use calls `ApiFactory.create` afresh instead of keeping one instance made
 * before sign-in.
 */
internal val orderApi get() = ApiFactory.create(OrderApi::class.java)

internal fun AppTest.addAddress() {
    mineApi.addAddress(mapOf("name" to "李四", "mobile" to "13700000000", "province" to "110000", "city" to "110100",
        "district" to "110105", "address" to "建国路1号", "is_default" to "1")).blockingFirst()
}

/** An order of [goodsId] submitted as the order-submit screen sends it; its id. */
internal fun AppTest.placeOrder(goodsId: String = "1"): String {
    // Uses the first address in the list. `addAddress` must run first, or `first()` throws
    // NoSuchElementException.
    val address = mineApi.getAddressList().blockingFirst().data.first().id!!
    return ApiFactory.create(ProductApi::class.java).submit(mapOf("address_id" to address, "goods_ids" to goodsId, "remark" to ""))
        .blockingFirst().data.orders_id!!
}

/** Real-name authentication (bank card, then face) as the auth screens send it. */
internal fun AppTest.passRealName(mobile: String) {
    val ticket = mineApi.sendCode("bank_auth ", mobile).blockingFirst().data.ticket ?: ""
    // The code is the last one the server recorded for this mobile, so `sendCode` must come before
    // it. A null ticket is sent as "".
    mineApi.bankAuth(mapOf("real_name" to "张三", "card" to "11010519491231002X", "bank" to "6222020200001234567",
        "phone" to mobile, "code" to server.lastCode(mobile)!!, "ticket" to ticket)).blockingFirst()
    // The certify id from the token call is what the result call checks. Without it the face step
    // never completes.
    val certify = mineApi.describeVerifyToken(mapOf("meta_info" to "{}")).blockingFirst().data.CertifyId!!
    mineApi.describeVerifyResult(mapOf("certify_id" to certify)).blockingFirst()
}

/** Credit data (two important contacts, address, workplace) as the credit screens send it. */
internal fun AppTest.passCredit() {
    // Both contacts go as one JSON array string, ordered by "sort" 1 and 2.
    mineApi.updateImportantContact("""[{"relationship":"父亲","sort":"1","name":"张一","mobile":"13600000001"},""" +
        """{"relationship":"母亲","sort":"2","name":"王二","mobile":"13600000002"}]""").blockingFirst()
    mineApi.updateCreditData(mapOf("address" to "北京市朝阳区", "workplace" to "珠宝公司")).blockingFirst()
}

/** A signed-in user with an address who passed both checks. */
internal fun AppTest.checkedUser(): String {
    // Order matters: calls after `signIn` need its token, and `placeOrder` later needs the
    // address.
    val mobile = Stand.newMobile()
    signIn(mobile)
    addAddress()
    passRealName(mobile)
    passCredit()
    return mobile
}

/** Confirmed with the user's first agent, then taken on by the shop to [status] ("1" audit, "4", "5", "7" repayment). */
internal fun AppTest.orderAt(status: String, goodsId: String = "1"): String {
    // "0" returns the order as placed, never confirmed.
    val id = placeOrder(goodsId)
    if (status == "0") return id
    // Confirming with an agent id moves the order to audit ("1").
    orderApi.orderConfirm(id, orderApi.mineAgents().blockingFirst().data.first().id!!).blockingFirst()
    if (status == "1") return id
    server.approveOrder(id)
    if (status == "4") return id
    server.shipOrder(id)
    if (status == "5") return id
    // Confirming without an agent is the receipt, reaching "7". Any status not listed above also
    // runs every step and ends here.
    orderApi.orderConfirm(id).blockingFirst()
    return id
}

/** Waits for the toast [text]; on timeout tells which toast was shown last. */
internal fun AppTest.waitToast(text: String) =
    try { waitUntil(text) { lastToast() == text } } catch (e: AssertionError) { throw AssertionError("no toast '$text'; last toast: ${lastToast()}") }

/**
 * Throws ClassCastException if the view is not a TextView.
 */
internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The row the list shows at [position], scrolled into view. */
internal fun AppTest.row(rv: RecyclerView, position: Int): View {
    var v: View? = null
    // `scrollToPosition` only requests layout, so the holder exists only after a layout pass. The
    // wait also requires no pending layout.
    rv.scrollToPosition(position)
    waitUntil("row $position") {
        v = rv.findViewHolderForAdapterPosition(position)?.itemView
        v != null && !rv.isLayoutRequested
    }
    return v!!
}

/** Scrolls to the list's end until [size] rows have been paged in; then every row shown must be the one of its position. */
internal fun AppTest.pageTo(rv: RecyclerView, size: Int, rowText: (Int) -> String, id: Int) {
    // Only lists backed by BaseQuickAdapter can be paged this way.
    val adapter = rv.adapter as BaseQuickAdapter<*, *>
    while (adapter.data.size < size) {
        val before = adapter.data.size
        // `itemCount` counts footer rows such as the load-more view as well as `data`, so this
        // targets the list's very end, which starts the next page load.
        rv.scrollToPosition(adapter.itemCount - 1)
        waitUntil("page after $before rows") { adapter.data.size > before && !rv.isLayoutRequested }
        settle()
        // Visible rows are checked after every page, so a page inserted at the wrong place fails
        // here. Positions outside `data` (footers, or -1 for detached views) are skipped.
        for (i in 0 until rv.childCount) {
            val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
            if (pos in 0 until adapter.data.size) assertEquals("row $pos", rowText(pos), rv.getChildAt(i).findViewById<TextView>(id).text.toString())
        }
    }
    // Equality rather than at-least, so loading past [size] also fails.
    assertEquals(size, adapter.data.size)
    (0 until size).forEach { assertEquals("row $it", rowText(it), row(rv, it).findViewById<TextView>(id).text.toString()) }
}

class OrderTest : AppTest() {

    /** The order-submit screen as the product screen opens it; its buy button leads to the confirm screen, loaded. */
    private fun confirmScreen(agents: Int = 1): OrderConfirmActivity {
        // The goods come from the API and are passed as a one-element array, the form
        // OrderSubmitActivity reads from "EXTRA_KEY".
        val goods = ApiFactory.create(ProductApi::class.java).getProductDetail(mapOf("id" to "1")).blockingFirst().data
        // as the product screen's buy button starts it
        val submit = start(OrderSubmitActivity::class.java, Intent(app, OrderSubmitActivity::class.java).putExtra("EXTRA_KEY", arrayOf(goods) as Serializable))
        // Buying needs the default address, so the wait covers its load.
        waitUntil("address") { submit.text(R.id.tvName).isNotEmpty() }
        click(submit.findViewById(R.id.tvBuy))
        val c = next(OrderConfirmActivity::class.java)
        // The rules are needed by `agree`, and [agents] rows must be laid out before tests index
        // them.
        waitUntil("order and agents") {
            c.text(R.id.tvOrderCount).isNotEmpty() && c.viewModel.value.ruleLiveData.value != null &&
                c.findViewById<RecyclerView>(R.id.rvProxy).childCount == agents
        }
        return c
    }

    /** Taps the agree box; the first tap shows the rules, whose button can be pressed once the 5 s are over. */
    private fun agree(c: OrderConfirmActivity) {
        click(c.findViewById(R.id.tvAgree))
        val read = shadowOf(app).latestPopupWindow.contentView.findViewById<Button>(R.id.btnReadRule)
        // One second past the five-second countdown, so the read button is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        click(read)
        assertTrue(c.findViewById<View>(R.id.tvAgree).isSelected)
    }

    private fun popupButton(id: Int, label: String): View {
        // Successive popups reuse the same button ids, so the label tells which popup is up.
        waitUntil("popup $label") { shadowOf(app).latestPopupWindow?.let { it.isShowing && it.contentView.findViewById<TextView>(id)?.text == label } == true }
        return shadowOf(app).latestPopupWindow.contentView.findViewById(id)
    }

    /** The list of the tab for [status], once that tab is shown. */
    private fun fragmentList(list: FragmentActivity, status: OrderListActivity.Status): RecyclerView {
        var rv: RecyclerView? = null
        waitUntil("list of tab $status") {
            // Fragments of other tabs may exist but are not resumed. Only the resumed one whose
            // argument matches `status.type` is the shown tab.
            rv = list.supportFragmentManager.fragments.filterIsInstance<OrderListFragment>()
                .firstOrNull { it.isResumed && it.arguments?.getString("EXTRA_KEY") == status.type }?.view?.findViewById(R.id.rvOrderList)
            rv != null && !rv!!.isLayoutRequested
        }
        return rv!!
    }

    /** The order list as the mine tab opens it for [status]. */
    private fun openList(status: OrderListActivity.Status): RecyclerView {
        OrderListActivity.start(app, status)
        return fragmentList(next(OrderListActivity::class.java), status)
    }

    private fun rowOf(rv: RecyclerView, num: String): View {
        // Rows are found by their formatted order number, not by position, since order can differ
        // between loads.
        val label = app.getString(R.string.order_num_format, num)
        var v: View? = null
        waitUntil("row of $num") { v = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { label in texts(it) }; v != null }
        return v!!
    }

    @Test
    fun confirmShowsTheOrderAndTheAgentsAndAddsOne() {
        val agent = Stand.newMobile()
        signIn(agent)
        mineApi.toBeAgent(mapOf("invite_code" to SEED_INVITE)).blockingFirst()
        // Makes a second user an approved agent, so the signed-in buyer can add them by invite
        // code.
        server.approveAgent(agent)
        signIn()
        addAddress()
        val c = confirmScreen()
        // ¥1,248.00 over 12 periods is ¥104.00 per period.
        assertEquals("¥104.00", c.text(R.id.tvOrderPerAmount))
        assertEquals("总金额：¥1,248.00", c.text(R.id.tvOrderTotalAmount))
        assertEquals("12期", c.text(R.id.tvOrderCount))
        assertEquals("7天", c.text(R.id.tvOrderDay))
        val rv = c.findViewById<RecyclerView>(R.id.rvProxy)
        assertEquals(listOf("金店总代理"), texts(rv))
        // The only agent is preselected.
        assertTrue(rv.getChildAt(0).isSelected)

        click(c.findViewById(R.id.tvAddProxy))
        val add = next(AddProxyActivity::class.java)
        click(add.findViewById(R.id.tvConfirm))
        val code = next(AddProxyCodeActivity::class.java)
        code.findViewById<EditText>(R.id.edtCode).setText(server.user(agent)!!.inviteCode)
        click(code.findViewById(R.id.tvConfirm))
        // Adding by invite code reloads the agent list with the new agent second.
        waitUntil("agent list reloaded") { rv.childCount == 2 && !rv.isLayoutRequested }
        assertEquals(listOf("金店总代理", server.user(agent)!!.nickname), texts(rv))
        click(rv.getChildAt(1))
        settle()
        assertTrue(rv.getChildAt(1).isSelected)
        assertFalse(rv.getChildAt(0).isSelected)
    }

    @Test
    fun rulesCountDownBeforeTheyTickTheAgreementAndConfirmNeedsIt() {
        signIn()
        addAddress()
        val c = confirmScreen()
        click(c.findViewById(R.id.btnConfirm))
        val popup = shadowOf(app).latestPopupWindow
        val read = popup.contentView.findViewById<Button>(R.id.btnReadRule)
        // Partway through the countdown the button is still disabled and shows the countdown text.
        settle(1500)
        assertFalse(read.isEnabled)
        assertTrue(read.text.toString(), read.text.startsWith("请阅读规则（"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(read.isEnabled)
        assertEquals("我已阅读并同意", read.text.toString())
        click(read)
        waitUntil("rules closed") { !popup.isShowing }
        val agreeBox = c.findViewById<View>(R.id.tvAgree)
        assertTrue(agreeBox.isSelected)

        // A second tap unticks agreement, and confirm then refuses with a toast.
        click(agreeBox)
        click(c.findViewById(R.id.btnConfirm))
        assertEquals("请先阅读并同意分期协议", lastToast())
        // A refused confirm leaves the order at "0".
        assertEquals("0", server.ordersOf(app.userInfo!!.mobile!!).single().status)
    }

    @Test
    fun confirmAsksForRealNameThenCreditThenPutsTheOrderUnderAudit() {
        val mobile = Stand.newMobile()
        signIn(mobile)
        addAddress()
        val c = confirmScreen()
        agree(c)
        click(c.findViewById(R.id.btnConfirm))
        // The first missing check is real name. The auth step is then finished through the API,
        // and the still-open prompt is dismissed.
        click(popupButton(R.id.tvConfirm, "去认证"))
        next(AuthActivity::class.java)
        passRealName(mobile)
        click(popupButton(R.id.tvCancel, "取消"))

        click(c.findViewById(R.id.btnConfirm))
        // With real name done, the next refusal asks for credit data.
        click(popupButton(R.id.tvConfirm, "去完善"))
        next(CreditActivity::class.java)
        passCredit()

        click(c.findViewById(R.id.btnConfirm))
        waitToast("订单已提交，请等待审核")
        val order = server.ordersOf(mobile).single()
        assertEquals("1", order.status)
        val list = next(OrderListActivity::class.java)
        assertEquals(MainActivity::class.java.name, startedIntent()!!.component!!.className)
        // Tab 1 is the audit tab.
        assertEquals(1, list.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
        val rv = fragmentList(list, OrderListActivity.Status.AUDIT)
        assertTrue(texts(rowOf(rv, order.num)).contains("审核中"))
    }

    @Test
    fun confirmWithoutAgentsAsksForOneInsteadOfCrashing() {
        val mobile = Stand.newMobile()
        // Unlike `signIn`, after which the confirm screen lists one agent, logging in through the
        // API alone leaves this user with none.
        val login = ApiFactory.create(LoginApi::class.java)
        val ticket = login.sendCode("login_confirmation", mobile).blockingFirst().data.ticket ?: ""
        val info = login.login(mapOf("login_type" to "2", "mobile" to mobile, "code" to server.lastCode(mobile)!!, "ticket" to ticket)).blockingFirst().data
        app.token = info.token
        app.userInfo = info
        addAddress()
        val c = confirmScreen(agents = 0)
        assertTrue(c.findViewById<View>(R.id.tvAddProxy).isShown)
        agree(c)
        click(c.findViewById(R.id.btnConfirm))
        assertEquals("请选择代理人", lastToast())
        assertEquals("0", server.ordersOf(mobile).single().status)
    }

    @Test
    fun eachTabListsItsOrdersWithTheButtonsTheirStatusAllows() {
        checkedUser()
        // One order per status, mapped from status to id.
        val ids = listOf("0", "1", "4", "5", "7").associateWith { orderAt(it) }
        fun num(s: String) = server.order(ids[s]!!)!!.num
        OrderListActivity.start(app, OrderListActivity.Status.ALL)
        val list = next(OrderListActivity::class.java)
        val all = fragmentList(list, OrderListActivity.Status.ALL)
        waitUntil("five orders") { (all.adapter as BaseQuickAdapter<*, *>).data.size == 5 }
        // newest first: 7, 5, 4, 1, 0
        listOf("7" to "分期中", "5" to "待收货", "4" to "待发货", "1" to "审核中", "0" to "待确认").forEachIndexed { i, (s, label) ->
            val shown = texts(row(all, i))
            assertTrue(shown.toString(), shown.containsAll(listOf("订单编号：${num(s)}", label, "¥1,248.00", "¥104.00 x12期", "查看详情")))
            // Cancel is offered only at "0" and "1"; the bill only at "7".
            assertEquals(shown.toString(), s == "0" || s == "1", "取消订单" in shown)
            assertEquals(shown.toString(), s == "7", "查看账单" in shown)
        }
        // Tabs 1 to 3 are audit, send and receive, in that order.
        listOf(OrderListActivity.Status.AUDIT to "1", OrderListActivity.Status.SEND to "4", OrderListActivity.Status.RECEIVE to "5").forEachIndexed { i, (tab, s) ->
            list.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i + 1)!!.select()
            val rv = fragmentList(list, tab)
            waitUntil("tab $tab") { rv.childCount == 1 }
            assertTrue(texts(rv).contains("订单编号：${num(s)}"))
        }
    }

    @Test
    fun detailShowsTheOrderAndCancelTakesItOffTheAuditList() {
        checkedUser()
        // Two orders, so after cancelling one there is still a row to check the list against.
        val kept = server.order(orderAt("1"))!!
        val order = server.order(orderAt("1"))!!
        val rv = openList(OrderListActivity.Status.AUDIT)
        waitUntil("two rows") { rv.childCount == 2 }
        click(rowOf(rv, order.num))
        val detail = next(OrderDetailActivity::class.java)
        waitUntil("detail") { detail.findViewById<View>(R.id.root).isShown }
        assertEquals("李四    13700000000", detail.text(R.id.tvUserInfo))
        assertTrue(detail.text(R.id.tvUserAddress).endsWith("建国路1号"))
        assertTrue(texts(detail.findViewById(R.id.rvGoodsList)).contains("足金素圈戒指"))
        assertEquals("¥1,248.00", detail.text(R.id.tvOrderTotalAmount))
        assertEquals("¥104.00", detail.text(R.id.tvOrderPerBill))
        assertEquals(order.num, detail.text(R.id.tvOrderNum))
        assertTrue(detail.text(R.id.tvOrderCreateTime).isNotBlank())
        assertEquals("审核中", detail.text(R.id.tvOrderStatus))
        assertNotNull(detail.findViewById<TextView>(R.id.tvOrderStatus).compoundDrawables[0])
        assertTrue(detail.findViewById<View>(R.id.tvOrderCancel).isShown)
        detail.finish()

        click(rowOf(rv, order.num).findViewById<View>(R.id.tvCancelOrder))
        // Cancelling moves the order to "2", which drops it from the audit list.
        waitUntil("cancelled") { server.order(order.id)!!.status == "2" }
        waitUntil("row gone") { rv.childCount == 1 && !rv.isLayoutRequested }
        assertFalse(texts(rv).contains("订单编号：${order.num}"))
        assertTrue(texts(rv).contains("订单编号：${kept.num}"))
        click(rowOf(rv, kept.num))
        val keptDetail = next(OrderDetailActivity::class.java)
        assertEquals(kept.id, keptDetail.intent.getStringExtra("EXTRA_KEY"))
        waitUntil("cancel offered") { keptDetail.findViewById<View>(R.id.tvOrderCancel).isShown }

        // the shop takes the order on; a change announced for it reloads the detail without the audit's button
        server.approveOrder(kept.id)
        // Changing the server alone does not touch the open detail. The posted event is what makes
        // it reload.
        RxBus.post(OrderStatusChangeEvent(kept.id))
        waitUntil("reloaded") { keptDetail.text(R.id.tvOrderStatus) == "待发货" }
        assertFalse(keptDetail.findViewById<View>(R.id.tvOrderCancel).isShown)
    }

    @Test
    fun receiptStartsRepaymentAndTheBillOpensItsContract() {
        checkedUser()
        val order = server.order(orderAt("5"))!!
        val rv = openList(OrderListActivity.Status.RECEIVE)
        click(rowOf(rv, order.num))
        val detail = next(OrderDetailActivity::class.java)
        waitUntil("detail") { detail.findViewById<View>(R.id.root).isShown }
        assertEquals("待收货", detail.text(R.id.tvOrderStatus))
        click(detail.findViewById(R.id.tvOrderLogistics))
        val freight = next(FreightActivity::class.java)
        assertEquals("物流公司：顺丰快递", freight.text(R.id.tvFreightName))

        click(detail.findViewById(R.id.tvOrderConfirmSend))
        click(popupButton(R.id.tvConfirm, "确认收货"))
        waitToast("已确认收货")
        // Confirming receipt closes the detail, sets "7" and creates 12 repayment stages.
        assertTrue(detail.isFinishing)
        assertEquals("7", server.order(order.id)!!.status)
        assertEquals(12, server.order(order.id)!!.stages.size)

        val all = openList(OrderListActivity.Status.ALL)
        click(rowOf(all, order.num).findViewById<View>(R.id.tvCheckBill))
        val bill = next(BillDetailActivity::class.java)
        waitUntil("bill") { bill.findViewById<View>(R.id.root).isShown }
        click(bill.findViewById(R.id.tvBillAgreement))
        val pdf = next(PDFActivity::class.java)
        // The contract is fetched directly so its byte size can be compared with what the PDF view
        // reports.
        val bytes = OkHttpClient().newCall(Request.Builder().url("${server.baseUrl}/contract/${order.id}.pdf").build()).execute().body!!.bytes()
        waitUntil("contract") { pdf.text(R.id.pdfView) == "PDF document loaded: ${bytes.size} bytes (page 1)" }
    }

    @Test
    fun theThirdPageOfOrdersLandsAfterTheSecond() {
        signIn()
        addAddress()
        repeat(25) { placeOrder() }
        // Reversed because the list shows newest first.
        val nums = server.ordersOf(app.userInfo!!.mobile!!).reversed().map { it.num }
        val rv = openList(OrderListActivity.Status.ALL)
        pageTo(rv, 25, { "订单编号：${nums[it]}" }, R.id.tvOrderNum)
    }
}
