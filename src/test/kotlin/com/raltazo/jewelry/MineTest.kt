package com.raltazo.jewelry

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.ProductApi
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import com.raltazo.jewelry.ui.login.WebViewActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.ui.mine.AboutActivity
import com.raltazo.jewelry.ui.mine.AccountActivity
import com.raltazo.jewelry.ui.mine.CallActivity
import com.raltazo.jewelry.ui.mine.CollectionActivity
import com.raltazo.jewelry.ui.mine.CreditActivity
import com.raltazo.jewelry.ui.mine.NewsActivity
import com.raltazo.jewelry.ui.mine.NewsInfoActivity
import com.raltazo.jewelry.ui.mine.SecurityActivity
import com.raltazo.jewelry.ui.mine.SetActivity
import com.raltazo.jewelry.ui.mine.address.AddressActivity
import com.raltazo.jewelry.ui.mine.agent.AddProxyActivity
import com.raltazo.jewelry.ui.mine.agent.AgentCenterActivity
import com.raltazo.jewelry.ui.mine.auth.AuthActivity
import com.raltazo.jewelry.ui.mine.auth.AuthDoneActivity
import com.raltazo.jewelry.ui.mine.auth.AuthSecondActivity
import com.raltazo.jewelry.ui.order.MineBillActivity
import com.raltazo.jewelry.ui.order.OrderListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Each test signs in its own user, and assertions read that user's record on `server` by mobile
 * number.
 */
class MineTest : AppTest() {

    @Test
    fun mineTabShowsProfileAndEachEntryOpensItsScreen() {
        val mobile = signIn().mobile!!
        val mainCtl = mineTab()
        val main = mainCtl.get()
        assertEquals(server.user(mobile)!!.nickname, main.findViewById<TextView>(R.id.tv_mine_nick).text.toString())
        // The avatar arrives asynchronously, so it is polled rather than checked once.
        waitUntil("avatar") { main.findViewById<ImageView>(R.id.img_mine_avatar).drawable != null }
        // A newly signed-in user starts with one unread message, so the dot must show before
        // anything is opened.
        assertTrue("the welcome message is unread", main.findViewById<View>(R.id.view_mine_news).isShown)

        // Entries are clicked one at a time, so each `startedIntent()` check refers to the click
        // just made.
        mapOf(
            R.id.img_mine_message to NewsActivity::class.java, R.id.img_mine_more to AccountActivity::class.java,
            R.id.tv_mine_bill to MineBillActivity::class.java, R.id.tv_mine_auth to AuthActivity::class.java,
            R.id.tv_mine_credit to CreditActivity::class.java, R.id.tv_mine_address to AddressActivity::class.java,
            R.id.tv_mine_collection to CollectionActivity::class.java, R.id.tv_mine_call to CallActivity::class.java,
            R.id.tv_mine_set to SetActivity::class.java, R.id.tv_mine_superior to AddProxyActivity::class.java,
            R.id.tv_mine_agent to AgentCenterActivity::class.java
        ).forEach { (id, cls) ->
            click(main.findViewById(id))
            assertEquals(cls.name, startedIntent()?.component?.className)
        }
        // All four order entries open OrderListActivity and differ only in the "EXTRA_KEY" extra.
        // The all-orders entry passes none, so `getStringExtra` gives null.
        mapOf(R.id.tv_mine_order to null, R.id.tv_mine_examine to "1", R.id.tv_mine_delivery to "4", R.id.tv_mine_received to "5")
            .forEach { (id, status) ->
                click(main.findViewById(id))
                val i = startedIntent()!!
                assertEquals(OrderListActivity::class.java.name, i.component?.className)
                assertEquals(status, i.getStringExtra("EXTRA_KEY"))
            }
        // the auth entry follows the user's status as the profile reloads on resume
        listOf(1 to AuthSecondActivity::class.java, 2 to AuthDoneActivity::class.java).forEach { (status, cls) ->
            synchronized(server) { server.user(mobile)!!.authStatus = status }
            // The profile reloads only on resume. Until that reload lands, the entry still opens
            // the previous screen.
            mainCtl.pause().resume()
            waitUntil("auth entry opens ${cls.simpleName}") {
                // Clicking inside the wait repeats the tap on every poll. Taps made before the
                // reload open the old screen and are simply superseded.
                click(main.findViewById(R.id.tv_mine_auth))
                startedIntent()?.component?.className == cls.name
            }
        }
    }

    @Test
    fun openingAMessageMarksItReadAndTheUnreadDotGoes() {
        val mobile = signIn().mobile!!
        val mainCtl = mineTab()
        val main = mainCtl.get()
        assertTrue(main.findViewById<View>(R.id.view_mine_news).isShown)
        val news = opens(main, R.id.img_mine_message, NewsActivity::class.java)
        waitUntil("messages") { rows(news, R.id.rvCommon).isNotEmpty() }
        val row = rows(news, R.id.rvCommon).first()
        assertEquals("欢迎加入", row.findViewById<TextView>(R.id.tvNewsTitle).text.toString())
        assertTrue("unread mark", row.findViewById<View>(R.id.view_news_news).isShown)

        click(row)
        val info = next(NewsInfoActivity::class.java)
        waitUntil("message content") { info.findViewById<TextView>(R.id.tv_news_content).text.isNotEmpty() }
        val msg = server.user(mobile)!!.messages.first()
        assertEquals(msg.title, info.findViewById<TextView>(R.id.tv_news_title).text.toString())
        assertEquals(msg.content, info.findViewById<TextView>(R.id.tv_news_content).text.toString())
        assertTrue(info.findViewById<TextView>(R.id.tv_news_time).text.isNotEmpty())
        // Loading the detail alone must flag the message as read on the server.
        assertTrue("read on the stand-in", msg.read)

        info.finish()
        // Finishing does not deliver the result to the list in Robolectric, so it is handed over
        // explicitly. The list refreshes only on receiving it.
        shadowOf(news).receiveResult(info.intent, shadowOf(info).resultCode, null)
        waitUntil("read mark gone") { !rows(news, R.id.rvCommon).first().findViewById<View>(R.id.view_news_news).isShown }

        // The mine tab re-reads unread state on resume, so the dot goes only after pause and
        // resume.
        mainCtl.pause().resume()
        waitUntil("unread dot hidden") { !main.findViewById<View>(R.id.view_mine_news).isShown }
    }

    @Test
    fun collectionUnlikesSelectedRowsOrAll() {
        val mobile = signIn().mobile!!
        val product = ApiFactory.create(ProductApi::class.java)
        // Likes are made through the API in the order 1, 2, 3, so the list opens with three rows.
        listOf("1", "2", "3").forEach { product.like(mapOf("id" to it)).blockingFirst() }
        val main = mineTab().get()
        val screen = opens(main, R.id.tv_mine_collection, CollectionActivity::class.java)
        waitUntil("liked goods") { rows(screen, R.id.rvCommon).size == 3 }
        // Check marks stay hidden until manage mode is on.
        assertFalse(rows(screen, R.id.rvCommon).first().findViewById<View>(R.id.tvCollectionCheck).isShown)

        val titleBar = screen.findViewById<View>(R.id.titleBar)
        click(byText(titleBar, "管理"))
        assertTrue(screen.findViewById<View>(R.id.rl_collection_all).isShown)
        // goods 3 was liked last and is listed first; tap its row's check
        val first = rows(screen, R.id.rvCommon).first()
        click(first.findViewById(R.id.tvCollectionCheck))
        assertTrue(first.findViewById<View>(R.id.tvCollectionCheck).isSelected)
        click(screen.findViewById(R.id.tv_collection_cancel))
        // Removing the selection reloads the list from the server, leaving goods 1 and 2.
        waitUntil("list reloaded") { rows(screen, R.id.rvCommon).size == 2 }
        assertEquals(setOf("1", "2"), server.user(mobile)!!.likes.toSet())
        assertFalse("reload leaves manage mode", screen.findViewById<View>(R.id.rl_collection_all).isShown)

        click(byText(titleBar, "管理"))
        // Select-all followed by remove must clear every like, not just the visible rows.
        click(screen.findViewById(R.id.tv_collection_all))
        click(screen.findViewById(R.id.tv_collection_cancel))
        waitUntil("list emptied") { rows(screen, R.id.rvCommon).isEmpty() }
        assertTrue(server.user(mobile)!!.likes.isEmpty())
    }

    @Test
    fun contactUsListsNumbersAndCopiesOne() {
        signIn()
        val call = opens(mineTab().get(), R.id.tv_mine_call, CallActivity::class.java)
        // The contact list loads from the server, so the row count is awaited.
        waitUntil("contacts") { rows(call, R.id.recyclerView).size == 3 }
        val row = rows(call, R.id.recyclerView).first()
        assertEquals("客服热线：400-800-1234", row.findViewById<TextView>(R.id.tv_item_contact).text.toString())
        click(row.findViewById(R.id.tv_item_copy))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Copy puts only the number on the clipboard, without the label text shown in the row.
        assertEquals("400-800-1234", clip.getItemAt(0).text.toString())
    }

    @Test
    fun aboutShowsVersionPagesAndChecksForUpdates() {
        signIn()
        val set = opens(mineTab().get(), R.id.tv_mine_set, SetActivity::class.java)
        val about = opens(set, R.id.tv_set_about, AboutActivity::class.java)
        assertEquals("当前版本：V1.0.0", about.findViewById<TextView>(R.id.tv_about_version).text.toString())
        click(about.findViewById(R.id.tv_about_privacy))
        // Privacy and agreement open the same web screen and differ by extra: 2 for privacy, 1 for
        // the agreement.
        assertEquals(2, next(WebViewActivity::class.java).intent.getIntExtra("EXTRA_KEY", 0))
        click(about.findViewById(R.id.tv_about_agreement))
        assertEquals(1, next(WebViewActivity::class.java).intent.getIntExtra("EXTRA_KEY", 0))

        click(about.findViewById(R.id.rl_about_update))
        // Server version 1 matches the app's V1.0.0, so a manual check reports it is up to date.
        waitUntil("latest toast") { lastToast() == "当前已是最新版本" }
        // The finally block puts version 1 back even if an assertion fails, so no later check
        // meets an update.
        try {
            server.setVersion(2, "1.1.0", "修复已知问题")
            click(about.findViewById(R.id.rl_about_update))
            waitUntil("update popup") { shadowOf(app).latestPopupWindow?.isShowing == true }
            val popup = shadowOf(app).latestPopupWindow
            assertEquals("发现新版本 V1.1.0", popup.contentView.findViewById<TextView>(R.id.tvVersionName).text.toString())
            click(popup.contentView.findViewById(R.id.btnCancel))
            waitUntil("popup dismissed") { !popup.isShowing }
        } finally {
            server.setVersion(1, "1.0.0", "首个版本")
        }
    }

    @Test
    fun startUpCheckShowsAForcedUpdateThatCannotBeDismissed() {
        signIn()
        try {
            server.setVersion(3, "2.0.0", "重要更新", enforce = true)
            // The update check runs when the main screen starts, with no tap needed.
            mainScreen()
            waitUntil("update popup") { shadowOf(app).latestPopupWindow?.isShowing == true }
            val popup = shadowOf(app).latestPopupWindow
            assertEquals("发现新版本 V2.0.0", popup.contentView.findViewById<TextView>(R.id.tvVersionName).text.toString())
            // A forced update hides cancel, leaving update as the only way out.
            assertFalse(popup.contentView.findViewById<View>(R.id.btnCancel).isShown)
            click(popup.contentView.findViewById(R.id.btnUpdate))
            assertEquals(Intent.ACTION_VIEW, startedIntent()?.action)
            // Pressing update starts ACTION_VIEW but must not close the popup.
            assertTrue("a forced update stays open", popup.isShowing)
            val root = popup.contentView.rootView
            // Back is sent as a down then up pair, as a real key press arrives. The popup must
            // ignore both.
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { root.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            settle()
            assertTrue("back does not close it", popup.isShowing)
        } finally {
            server.setVersion(1, "1.0.0", "首个版本")
        }
    }

    @Test
    fun settingsOpenSecurityAndLogoutClearsTheUser() {
        signIn()
        val set = opens(mineTab().get(), R.id.tv_mine_set, SetActivity::class.java)
        opens(set, R.id.tv_set_account, SecurityActivity::class.java)
        click(set.findViewById(R.id.btn_set_logout))
        val login = startedIntent()!!
        assertEquals(LoginTypeActivity::class.java.name, login.component?.className)
        // Both flags are required so the login screen replaces the whole task. The mask lets extra
        // flags pass.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, login.flags and flags)
        // Logout must clear both the stored user and the token.
        assertNull(app.userInfo)
        assertNull(app.token)
    }
}
