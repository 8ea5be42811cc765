package com.raltazo.jewelry

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.MineApi
import com.raltazo.jewelry.apis.OrderApi
import com.raltazo.jewelry.apis.ProductApi
import com.raltazo.jewelry.ui.mine.agent.AchievementActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyCodeActivity
import com.raltazo.jewelry.ui.mine.agent.AgentCenterActivity
import com.raltazo.jewelry.ui.mine.agent.AliBindActivity
import com.raltazo.jewelry.ui.mine.agent.BankBindActivity
import com.raltazo.jewelry.ui.mine.agent.BuildCodeActivity
import com.raltazo.jewelry.ui.mine.agent.SubAgentActivity
import com.raltazo.jewelry.ui.mine.agent.WithdrawActivity
import com.raltazo.jewelry.ui.mine.agent.WithdrawRecordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal
import java.util.Calendar

/**
 * Agent flows: application and review, the agent page, superiors, sub-agents, achievements,
 * withdrawal.
 */
class AgentTest : AppTest() {

    @Test
    fun applicationGoesToReviewAndAfterRefusalBackToTheCodePage() {
        val mobile = Stand.newMobile()
        signIn(mobile)
        var center = start(AgentCenterActivity::class.java)
        waitUntil("code page") { shows(center, "成为代理") }
        val code = center.findViewById<EditText>(R.id.edtCode)
        // This code is refused at once, with no request waited on.
        code.setText("JW88")
        click(center.findViewById(R.id.tvConfirm))
        assertEquals("请输入代理码", lastToast())
        code.setText(SEED_INVITE)
        click(center.findViewById(R.id.tvConfirm))
        waitUntil("under review") { shows(center, "代理申请审核中") }
        // "2" is the server's under-review status.
        assertEquals("2", server.user(mobile)!!.agentStatus)

        server.refuseAgent(mobile, "推荐人信息不符")
        // Opened anew, so the page loads the refused status and its remark.
        center = start(AgentCenterActivity::class.java)
        waitUntil("refusal remark") { shows(center, "推荐人信息不符") }
        // Confirming on the refusal page returns to code entry.
        click(center.findViewById(R.id.tvConfirm))
        waitUntil("code page again") { shows(center, "成为代理") && !shows(center, "推荐人信息不符") }
    }

    @Test
    fun agentPageShowsProfileMonthFiguresAndSubUsersOrdersByMonth() {
        val agent = newAgent()
        val code = server.user(agent)!!.inviteCode!!
        val buyer = Stand.newMobile()
        // 11 orders is more than the first page shows, so scrolling must load a second page.
        receivedOrders(buyer, agent, 11)
        server.creditIncome(agent, "37.44")
        signIn(agent)
        ApiFactory.create(MineApi::class.java).editMyInfo(mapOf("nickname" to "金牌代理", "avatar" to "/img/avatar.png")).blockingFirst()
        val center = start(AgentCenterActivity::class.java)
        fun text(id: Int) = center.findViewById<TextView>(id).text.toString()
        waitUntil("profile") { center.findViewById<TextView>(R.id.tvInvite)?.text?.toString() == "邀请码：$code" }
        waitUntil("avatar") { center.findViewById<ImageView>(R.id.ivAvatar).drawable != null }
        assertEquals("金牌代理" to "普通代理", text(R.id.tvName) to text(R.id.tvLevel))
        // 11 orders at 1,248.00 each: 11 × 1,248.00 = 13,728.00.
        waitUntil("month figures") { text(R.id.tvMonth) == "13,728.00" }
        // Only this month has income; last month shows zero.
        assertEquals(listOf("37.44", "0.00", "0.00"), listOf(text(R.id.tvMonthTotal), text(R.id.tvLastMonth), text(R.id.tvLastMonthTotal)))
        click(center.findViewById(R.id.ivCopy))
        assertEquals(code, clipboard().primaryClip!!.getItemAt(0).text.toString())

        val list = center.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("first page") { rows(list) >= 10 }
        assertTrue(rowTexts(list, 0).containsAll(listOf(server.user(buyer)!!.nickname, buyer, "正常分期")))
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        waitUntil("second page") { rows(list) == 11 }

        // The previous month. Calendar.MONTH counts from 0, hence the +1 in the label.
        val last = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        click(center.findViewById(R.id.tvDate))
        pick(last.get(Calendar.YEAR), last.get(Calendar.MONTH))
        assertEquals("${last.get(Calendar.YEAR)}年${last.get(Calendar.MONTH) + 1}月", text(R.id.tvDate))
        // Every order is from this month, so last month lists none.
        waitUntil("no orders last month") { rows(list) == 0 }
    }

    @Test
    fun myCodeIsShownReadOnlyAndCopied() {
        val agent = newAgent()
        val code = server.user(agent)!!.inviteCode!!
        val center = start(AgentCenterActivity::class.java)
        waitUntil("profile") { center.findViewById<TextView>(R.id.tvInvite)?.text?.toString() == "邀请码：$code" }
        click(center.findViewById(R.id.tvAgentCode))
        val mine = next(BuildCodeActivity::class.java)
        val shown = mine.findViewById<EditText>(R.id.edtCode)
        assertEquals(code, shown.text.toString())
        // Disabled, so the agent's own code is read-only.
        assertFalse(shown.isEnabled)
        click(mine.findViewById(R.id.tvCopy))
        assertEquals(code, clipboard().primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun superiorsListAndOneAddedByPastedInviteCode() {
        val other = server.user(newAgent())!!
        val mobile = Stand.newMobile()
        signIn(mobile)
        val superiors = start(AddProxyActivity::class.java)
        val list = superiors.findViewById<RecyclerView>(R.id.recyclerView)
        // At first only the seed agent is listed.
        waitUntil("seed agent listed") { rows(list) == 1 }
        assertEquals(listOf("金店总代理", "邀请码：$SEED_INVITE"), rowTexts(list, 0))
        click(superiors.findViewById(R.id.tvConfirm))
        val add = next(AddProxyCodeActivity::class.java)
        clipboard().setPrimaryClip(ClipData.newPlainText("code", other.inviteCode))
        click(add.findViewById(R.id.tvClip))
        assertEquals(other.inviteCode, add.findViewById<EditText>(R.id.edtCode).text.toString())
        click(add.findViewById(R.id.tvConfirm))
        waitUntil("added") { add.isFinishing }
        assertEquals("添加成功", lastToast())
        waitUntil("list reloaded") { rows(list) == 2 }
        assertEquals(listOf(other.nickname, "邀请码：${other.inviteCode}"), rowTexts(list, 1))
        // The pasted code adds the other agent to this user's agents on the server.
        assertTrue(other.id in server.user(mobile)!!.agents)
    }

    @Test
    fun subAgentsWithLevelAndMonthPerformanceAndAchievementsByYear() {
        val agent = newAgent()
        // Registers with the first agent's invite code, so it becomes that agent's sub-agent.
        val sub = newAgent(server.user(agent)!!.inviteCode!!)
        receivedOrders(Stand.newMobile(), sub, 1)
        server.creditIncome(agent, "12.50")
        signIn(agent)
        val subs = start(SubAgentActivity::class.java)
        val subList = subs.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("sub-agent listed") { rows(subList) == 1 }
        assertTrue(rowTexts(subList, 0).containsAll(listOf(server.user(sub)!!.nickname, "普通代理", sub, "当月业绩¥1,248.00")))

        val achievements = start(AchievementActivity::class.java)
        val list = achievements.findViewById<RecyclerView>(R.id.recyclerView)
        val now = Calendar.getInstance()
        // This year has one row per month so far, January up to now.
        waitUntil("this year") { rows(list) == now.get(Calendar.MONTH) + 1 }
        // The first row is the current month, so the newest month comes first.
        assertTrue(rowTexts(list, 0).containsAll(listOf("%04d-%02d".format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1),
            "0.00", "1,248.00", "总收入：12.50", "直推分润：12.50")))
        click(achievements.findViewById(R.id.tvYear))
        val year = now.get(Calendar.YEAR) - 1
        pick(year)
        assertEquals("${year}年", achievements.findViewById<TextView>(R.id.tvYear).text.toString())
        // A past year lists all 12 months, with December first.
        waitUntil("last year") { rows(list) == 12 && rowTexts(list, 0).contains("$year-12") }
        assertTrue(rowTexts(list, 0).contains("总收入：0.00"))
    }

    @Test
    fun withdrawBindsUnboundMethodsThenWithdrawsAndListsTheRecord() {
        val agent = newAgent()
        server.creditIncome(agent, "500")
        val w = start(WithdrawActivity::class.java)
        fun view(id: Int) = w.findViewById<TextView>(id)
        waitUntil("preview") { view(R.id.tvWithdrawTotal).text.toString() == "¥500.00" }
        assertTrue(view(R.id.tvAli).isShown && view(R.id.tvWx).isShown && view(R.id.tvBank).isShown)
        val money = w.findViewById<EditText>(R.id.etMoney)
        money.setText("100")
        // The fee is 1%: 100 gives 99.0, and 5 gives 4.95.
        assertEquals("预计到账99.0元", view(R.id.tvPredict).text.toString())

        click(view(R.id.tvBank))
        money.setText("5")
        assertEquals("预计到账4.95元", view(R.id.tvPredict).text.toString())
        click(view(R.id.tvConfirm))
        // The limits are 10 to 5000 per withdrawal, checked before any binding is asked for.
        assertEquals("提现单笔下限金额为10.0", lastToast())
        money.setText("6000")
        click(view(R.id.tvConfirm))
        assertEquals("提现单笔上限金额为5000.0", lastToast())
        money.setText("100")
        click(view(R.id.tvConfirm))
        val bank = next(BankBindActivity::class.java)
        // Each field is left empty in turn, and the toast shown is that field's hint.
        for ((id, value) in listOf(R.id.etName to "王小明", R.id.etBank to "6222020200112233445", R.id.etBankOpen to "工商银行",
                R.id.etBankBranch to "杭州西湖支行")) {
            click(bank.findViewById(R.id.btnConfirm))
            assertEquals(bank.findViewById<EditText>(id).hint.toString(), lastToast())
            bank.findViewById<EditText>(id).setText(value)
        }
        click(bank.findViewById(R.id.btnConfirm))
        waitUntil("bank bound") { bank.isFinishing }
        assertEquals("绑定成功", lastToast())
        assertEquals(listOf("王小明", "6222020200112233445", "工商银行", "杭州西湖支行"),
            server.user(agent)!!.run { listOf(bankHolder, bankNum, bankName, bankSub) })
        settle()

        // WeChat is not bound (a bank is): it opens WeChat's binding, which needs the WeChat app, and withdraws nothing
        click(view(R.id.tvWx))
        click(view(R.id.tvConfirm))
        settle(600)
        assertEquals(app.getString(R.string.install_wx), lastToast())
        // setScale(2), because BigDecimal equals compares scale too (500 ≠ 500.00). The balance is
        // unchanged.
        assertEquals(BigDecimal("500.00"), server.user(agent)!!.balance.setScale(2))

        click(view(R.id.tvAli))
        click(view(R.id.tvConfirm))
        val ali = next(AliBindActivity::class.java)
        for ((id, value) in listOf(R.id.etName to "王小明", R.id.etAccount to "wxm@example.com")) {
            click(ali.findViewById(R.id.btnConfirm))
            assertEquals(ali.findViewById<EditText>(id).hint.toString(), lastToast())
            ali.findViewById<EditText>(id).setText(value)
        }
        click(ali.findViewById(R.id.btnConfirm))
        waitUntil("Alipay bound") { ali.isFinishing }
        assertEquals("wxm@example.com", server.user(agent)!!.alipayAccount)
        settle()

        money.setText("600")
        click(view(R.id.tvConfirm))
        // 600 is over the 500 balance. The server refuses it, hence the wait.
        waitUntil("balance limit") { lastToast() == "余额不足，可提现500.00元" }
        money.setText("100")
        click(view(R.id.tvConfirm))
        waitUntil("withdrawn") { w.isFinishing }
        assertEquals("提现申请成功", lastToast())
        // 500 − 100 = 400.
        assertEquals(BigDecimal("400.00"), server.user(agent)!!.balance.setScale(2))

        val records = start(WithdrawRecordActivity::class.java)
        val list = records.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("record listed") { rows(list) == 1 }
        // The record shows the amount asked for (100), not the 99 paid out.
        assertTrue(rowTexts(list, 0).containsAll(listOf("¥100.00", "未到账")))
    }

    /** A signed-in user who applied with [parentCode] through the app's API and whom the back office approved. */
    private fun newAgent(parentCode: String = SEED_INVITE): String {
        val mobile = Stand.newMobile()
        signIn(mobile)
        // The application goes through the app's API; only the approval is done on the server.
        ApiFactory.create(MineApi::class.java).toBeAgent(mapOf("invite_code" to parentCode)).blockingFirst()
        server.approveAgent(mobile)
        return mobile
    }

    /** [count] orders of [buyer], signed in, placed with [agentMobile], approved, shipped and received (this month). */
    private fun receivedOrders(buyer: String, agentMobile: String, count: Int) {
        signIn(buyer)
        val agent = server.user(agentMobile)!!
        val me = server.user(buyer)!!
        // Verified with credit, so the orders below are accepted.
        synchronized(server) { me.authStatus = 2; me.creditInfo = 1 }
        val mine = ApiFactory.create(MineApi::class.java)
        // Links the buyer to the agent, so the orders count for that agent.
        mine.addMyAgent(mapOf("invite_code" to agent.inviteCode!!)).blockingFirst()
        val address = (mine.addAddress(mapOf("name" to "赵六", "mobile" to me.mobile!!, "address" to "文三路1号"))
            .blockingFirst().data as Map<*, *>)["id"].toString()
        val orders = ApiFactory.create(OrderApi::class.java)
        repeat(count) {
            val id = ApiFactory.create(ProductApi::class.java)
                .submit(mapOf("address_id" to address, "goods_ids" to "1", "remark" to "")).blockingFirst().data.orders_id!!
            // The first confirm names the agent. The second confirm, after approval and shipping,
            // marks the order received.
            orders.orderConfirm(id, agent.id.toString()).blockingFirst()
            server.approveOrder(id)
            server.shipOrder(id)
            orders.orderConfirm(id).blockingFirst()
        }
    }

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun shows(screen: Activity, text: String) = texts(screen.window.decorView).contains(text)

    /**
     * Counts the adapter's data, not laid-out views, so rows off screen are included.
     */
    private fun rows(rv: RecyclerView) = (rv.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data.size

    private fun rowTexts(rv: RecyclerView, position: Int): List<String> {
        var holder: RecyclerView.ViewHolder? = null
        // findViewHolderForAdapterPosition returns null until the row is laid out.
        waitUntil("row $position") { holder = rv.findViewHolderForAdapterPosition(position); holder != null }
        return texts(holder!!.itemView)
    }

    /** Sets the columns of the picker dialog the app shows and taps its "确定". */
    private fun pick(vararg values: Int) {
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val all = ArrayList<View>()
        fun walk(v: View) {
            all += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        // Columns are taken in view order; values[i] goes to the i-th column.
        val pickers = all.filterIsInstance<NumberPicker>()
        values.forEachIndexed { i, value ->
            val p = pickers[i]
            val old = p.value
            p.value = value
            // Setting value in code does not notify the listener, so it is called by hand with the
            // old and new value.
            shadowOf(p).onValueChangeListener.onValueChange(p, old, value)
        }
        click(all.filterIsInstance<TextView>().first { it.text.toString() == "确定" })
    }
}
