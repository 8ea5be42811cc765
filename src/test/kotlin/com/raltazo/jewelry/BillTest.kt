package com.raltazo.jewelry

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.jewelry.ui.order.BillDetailActivity
import com.raltazo.jewelry.ui.order.BillHistoryActivity
import com.raltazo.jewelry.ui.order.BillPayActivity
import com.raltazo.jewelry.ui.order.MineBillActivity
import com.raltazo.jewelry.ui.order.OfflinePayActivity
import com.raltazo.jewelry.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

class BillTest : AppTest() {

    /** [amount] of [orderId] paid offline as the pay screen sends it, and received by the shop. */
    private fun paidOffline(orderId: String, amount: String) {
        // "3" is the offline pay type (see the pending type checked in the offline test). !! fails
        // if no funds_num comes back.
        server.confirmOfflinePayment(orderApi.billPay(orderId, "3", amount, "0").blockingFirst().data.funds_num!!)
    }

    /** My bills, as the mine tab opens them. */
    private fun bills(): MineBillActivity = start(MineBillActivity::class.java, Intent(app, MineBillActivity::class.java))

    private fun billDetail(orderId: String): BillDetailActivity {
        BillDetailActivity.start(app, orderId)
        // A shown root means the bill answer has arrived.
        return next(BillDetailActivity::class.java).also { b -> waitUntil("bill") { b.findViewById<View>(R.id.root).isShown } }
    }

    private fun payScreen(orderId: String): BillPayActivity {
        click(billDetail(orderId).findViewById(R.id.btnRefund))
        return next(BillPayActivity::class.java).also { p ->
            waitUntil("pay info") { p.findViewById<RecyclerView>(R.id.rvPayType).childCount == 3 && p.text(R.id.etRefundAmount).isNotEmpty() }
        }
    }

    /**
     * !! fails if nothing was copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun billsShowTheTotalsAndABillItsPlan() {
        checkedUser()
        orderAt("1")
        val id = orderAt("7")
        // Goods 7 is 1,248.00 over 12 stages of 104.00. One stage paid leaves 1,144.00.
        paidOffline(id, "104")
        val o = server.order(id)!!
        val list = bills()
        waitUntil("totals") { list.text(R.id.tvTotalAmount).isNotEmpty() }
        assertEquals(listOf("1,248.00", "104.00", "1,144.00"), listOf(R.id.tvTotalAmount, R.id.tvTotalPaidAmount, R.id.tvTotalUnpaidAmount).map { list.text(it) })
        val rv = list.findViewById<RecyclerView>(R.id.rvHistory)
        waitUntil("one bill") { rv.childCount == 1 }
        assertTrue(texts(rv).containsAll(listOf("订单编号：${o.num}", "分期中", "¥1,248.00", "已还1期 / 共12期")))

        click(rv.getChildAt(0))
        val b = next(BillDetailActivity::class.java)
        waitUntil("bill") { b.findViewById<View>(R.id.root).isShown }
        assertEquals(listOf("1,248.00", "104.00", "1,144.00"), listOf(R.id.tvBillTotalAmount, R.id.tvPaidAmount, R.id.tvUnpaidAmount).map { b.text(it) })
        // stages[1] is the second stage, the next due once the first is paid.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(o.stages[1].end), b.text(R.id.tvNextBillTime))
        assertEquals("每期 ¥104.00，已还 1 / 共 12 期", b.text(R.id.tvBillPerAmount))
        assertEquals("分期中", b.text(R.id.tvBillStatus))
        val plan = b.findViewById<RecyclerView>(R.id.rvBillPlan)
        val more = b.findViewById<TextView>(R.id.tvListStatus)
        // Only 2 of the 12 stages are shown until expanded.
        assertEquals(2, plan.adapter!!.itemCount)
        assertTrue(texts(plan).containsAll(listOf("第1期", "第2期")))
        assertEquals("查看更多", more.text.toString())
        click(more)
        assertEquals(12, plan.adapter!!.itemCount)
        assertEquals("收起", more.text.toString())
        click(more)
        assertEquals(2, plan.adapter!!.itemCount)
        assertEquals("查看更多", more.text.toString())
        click(b.findViewById(R.id.tvCopyNum))
        assertEquals(o.num, clip())
    }

    @Test
    fun historiesShowTheirEmptyViewsAndPageThroughThreePages() {
        checkedUser()
        val list = bills()
        click(list.findViewById(R.id.viewRefundHistory))
        var h = next(BillHistoryActivity::class.java)
        waitUntil("empty refunds") { texts(h.findViewById(R.id.rvHistory)) == listOf("暂无记录") }
        assertTrue(texts(h.findViewById(R.id.titleRefund)).contains("还款记录"))
        click(list.findViewById(R.id.viewOverdueHistory))
        h = next(BillHistoryActivity::class.java)
        waitUntil("empty overdue") { texts(h.findViewById(R.id.rvHistory)) == listOf("暂无记录") }
        assertTrue(texts(h.findViewById(R.id.titleRefund)).contains("逾期记录"))

        // 52 stages of 100: the first 25 paid one by one, the next 25 overdue
        val id = orderAt("7", goodsId = "3")
        // 2500 pays exactly 25 stages of 100.
        paidOffline(id, "2500")
        (26..50).forEach { server.markStageOverdue(id, it) }
        val num = server.order(id)!!.num
        val end = app.getString(R.string.brvah_load_end)

        click(list.findViewById(R.id.viewRefundHistory))
        h = next(BillHistoryActivity::class.java)
        var rv = h.findViewById<RecyclerView>(R.id.rvHistory)
        waitUntil("refunds") { rv.childCount > 1 }
        // Newest first: row i shows stage 25 - i, so rows 0-24 are stages 25 down to 1.
        pageTo(rv, 25, { "第${25 - it}期" }, R.id.tvBillNo)
        // Row 25 is past the 25 records and holds the end-of-list footer.
        assertTrue(texts(row(rv, 25)).contains(end))
        assertTrue(texts(row(rv, 0)).contains("订单编号：$num"))

        click(list.findViewById(R.id.viewOverdueHistory))
        h = next(BillHistoryActivity::class.java)
        rv = h.findViewById(R.id.rvHistory)
        waitUntil("overdue") { rv.childCount > 1 }
        // Oldest first: row i shows stage 26 + i, so stages 26-50.
        pageTo(rv, 25, { "第${26 + it}期" }, R.id.tvBillNo)
        assertTrue(texts(row(rv, 25)).contains(end))
        assertTrue(texts(row(rv, 0)).containsAll(listOf("已逾期", "¥100.50")))
    }

    @Test
    fun payPrefillsTheStageOffersPayingOffAndAlipayLeavesItUnpaid() {
        checkedUser()
        val id = orderAt("7")
        val p = payScreen(id)
        assertEquals(listOf("支付宝支付", "微信支付", "线下支付"), texts(p.findViewById(R.id.rvPayType)))
        assertEquals("第1期", p.text(R.id.tvStage))
        val amount = p.findViewById<EditText>(R.id.etRefundAmount)
        // Prefilled with one stage, 104.
        assertEquals(104.0, amount.text.toString().toDouble(), 0.0)
        amount.setText("12.345")
        // Input keeps two decimals by cutting, not rounding: 12.345 becomes 12.34.
        assertEquals("12.34", amount.text.toString())

        click(p.findViewById(R.id.viewStage))
        // Paying off at the 9.5 discount: 1248 x 0.95 = 1185.6.
        assertEquals("1185.6", amount.text.toString())
        assertEquals("提前还款享9.50折", p.text(R.id.tvDiscount))
        // A second tap returns to one stage.
        click(p.findViewById(R.id.viewStage))
        assertEquals(104.0, amount.text.toString().toDouble(), 0.0)

        // no payment service answers here: the SDK's failure text is shown and the bill stays unpaid
        click(p.findViewById(R.id.btnPay))
        // Up to 60 s, as the SDK's failure answer can be slow.
        waitUntil("Alipay answer", 60000) { lastToast() != null }
        assertFalse(lastToast(), lastToast() == "支付成功" || p.isFinishing)
        // Type "1" is the first row, the one selected by default. The payment is pending, not
        // received.
        assertEquals("1", server.pendingPayments().single { it.order.id == id }.type)
        assertTrue(server.order(id)!!.stages.all { it.paid.signum() == 0 })
    }

    @Test
    fun payingABillThatNeedsNoPaymentIsAnsweredByTheServer() {
        checkedUser()
        val id = orderAt("7")
        // The whole 1,248.00 is paid, so nothing is left to pay.
        paidOffline(id, "1248.00")
        BillPayActivity.start(app, id)
        val p = next(BillPayActivity::class.java)
        waitToast("当前订单无需还款")
        // no pay types came with it: the pay button sends none and the server says so again
        p.findViewById<EditText>(R.id.etRefundAmount).setText("100")
        // Cleared so the wait below sees the second toast, not the first.
        ShadowToast.reset()
        click(p.findViewById(R.id.btnPay))
        waitToast("当前订单无需还款")
        assertFalse(p.isFinishing)
    }

    @Test
    fun weChatNeedsTheAppAndItsAnswerReachesThePayScreen() {
        checkedUser()
        val p = payScreen(orderAt("7"))
        // Row 1 is the second pay type.
        click(p.findViewById<RecyclerView>(R.id.rvPayType).getChildAt(1))
        click(p.findViewById(R.id.btnPay))
        // No WeChat app is installed here, so the pay is refused with this toast.
        waitToast("请先安装微信客户端")

        // WeChat answers a payment the way its SDK sends messages to an app
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            token = "com.tencent.mm.openapi.token"
            content = "weixin://sendresp?appid=YOUR_WX_APP_ID"
            // errCode 0 reports a successful payment.
            bundle = Bundle().also { PayResp().apply { errCode = 0; extData = "0" }.toBundle(it) }
            bundle.putString("wx_token_key", token)
        })
        next(WXPayEntryActivity::class.java)
        waitToast("支付成功")
        // A successful answer finishes the pay screen.
        assertTrue(p.isFinishing)
    }

    @Test
    fun offlinePayShowsThePayeeCopiesItsIdAndSavesTheCode() {
        checkedUser()
        val id = orderAt("7")
        val p = payScreen(id)
        // Row 2 is offline pay.
        click(p.findViewById<RecyclerView>(R.id.rvPayType).getChildAt(2))
        click(p.findViewById(R.id.btnPay))
        val off = next(OfflinePayActivity::class.java)
        assertEquals("珠宝分期商城", off.text(R.id.tvWeChatName))
        assertEquals("微信号：jewelry_pay", off.text(R.id.tvWeChatNum))
        waitUntil("QR code") { off.findViewById<ImageView>(R.id.ivQrCode).drawable != null }
        click(off.findViewById(R.id.tvCopy))
        assertEquals("jewelry_pay", clip())
        // Opening offline pay already records a pending payment of type "3".
        assertEquals("3", server.pendingPayments().single { it.order.id == id }.type)

        // Created first, so listFiles() below has a folder to list.
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }
        click(off.findViewById(R.id.btnSaveQrCode))
        val asked = shadowOf(off).lastRequestedPermission
        assertNotNull(asked)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        // Granting here and then delivering the result does what the system's permission dialog
        // would.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        off.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Waits for a non-empty .jpg, not just a file name.
        waitUntil("saved QR code") { dcim.listFiles()?.any { it.name.endsWith(".jpg") && it.length() > 0 } == true }
    }
}
