package com.raltazo.jewelry

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.mob.secverify.SecVerify
import com.raltazo.common.config.Constant
import com.raltazo.common.extension.clearUserInfo
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.jewelry.ui.login.BindMobileActivity
import com.raltazo.jewelry.ui.login.ForgetPasswordActivity
import com.raltazo.jewelry.ui.login.InputVerifyCodeActivity
import com.raltazo.jewelry.ui.login.InviteCodeActivity
import com.raltazo.jewelry.ui.login.LoginTypeActivity
import com.raltazo.jewelry.ui.login.ResetPasswordActivity
import com.raltazo.jewelry.ui.login.SetPasswordActivity
import com.raltazo.jewelry.ui.login.WebViewActivity
import com.raltazo.jewelry.ui.main.MainActivity
import com.raltazo.jewelry.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LoginTest : AppTest() {

    /** The login page (mobile or account fragment) that is showing. */
    private fun page(login: FragmentActivity): View =
        login.supportFragmentManager.fragments.first { it.isVisible }.requireView()

    private fun type(root: View, id: Int, text: String) {
        root.findViewById<EditText>(id).setText(text)
        // Idling the main looper runs text watchers and posted work before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A depth-first search. A subtree with no match throws, and runCatching swallows that so the
     * next sibling is tried. The return inside runCatching returns from withText itself.
     */
    private fun withText(root: View, text: String): View {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) runCatching { return withText(root.getChildAt(i), text) }
        throw AssertionError("no view shows \"$text\"")
    }

    private fun accountLogin(login: LoginTypeActivity, mobile: String, password: String) {
        type(page(login), R.id.etMobile, mobile)
        type(page(login), R.id.etPassword, password)
        click(page(login).findViewById(R.id.btnLogin))
    }

    @Test
    fun codeLoginOfANewUserSetsPasswordAndInviteCodeThenOpensMain() {
        val mobile = Stand.newMobile()
        val login = start(LoginTypeActivity::class.java)
        // One digit short keeps login disabled.
        type(page(login), R.id.etMobile, mobile.dropLast(1))
        assertFalse(page(login).findViewById<View>(R.id.btnLogin).isEnabled)
        type(page(login), R.id.etMobile, mobile)
        click(page(login).findViewById(R.id.btnLogin))

        val code = next(InputVerifyCodeActivity::class.java)
        assertTrue(code.findViewById<TextView>(R.id.tvSendMobile).text.endsWith(mobile))
        val countDown = code.findViewById<TextView>(R.id.tvCountDown)
        // A range from 55 to 60 seconds allows for time passing before the check.
        assertTrue(countDown.text.toString(), countDown.text.toString() in (55..60).map { app.getString(R.string.resend_format, it) })
        assertFalse(countDown.isEnabled)
        // After 61 seconds the countdown is over, and resend is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(countDown.isEnabled && countDown.text.endsWith(app.getString(R.string.resend)))

        val right = server.lastCode(mobile)!!
        // This value always differs from the right code.
        type(code.window.decorView, R.id.edtCode, if (right == "000000") "111111" else "000000")
        waitUntil("wrong-code message") { lastToast() == "验证码错误" }
        assertFalse(code.isFinishing)
        // Typing the full code submits it without any button.
        type(code.window.decorView, R.id.edtCode, right)

        val setPassword = next(SetPasswordActivity::class.java)
        type(setPassword.window.decorView, R.id.etPassword, "pass12345")
        click(setPassword.findViewById(R.id.btnDone))
        val invite = next(InviteCodeActivity::class.java)
        type(invite.window.decorView, R.id.etInviteCode, SEED_INVITE)
        click(invite.findViewById(R.id.btnConfirm))
        next(MainActivity::class.java)
        assertEquals("pass12345", server.user(mobile)!!.password)
        assertEquals(SEED_INVITE, server.user(mobile)!!.firstInvite)
        assertEquals(server.user(mobile)!!.token, app.token)
    }

    @Test
    fun accountLoginOpensMainAndAWrongPasswordShowsTheMessage() {
        val mobile = Stand.newMobile()
        signIn(mobile, "pass12345")
        // This clears only the local login; the account stays on the server.
        app.clearUserInfo()
        val login = start(LoginTypeActivity::class.java)
        click(page(login).findViewById(R.id.tvAccount))
        accountLogin(login, mobile, "wrong1234")
        waitUntil("wrong-password message") { lastToast() == "账号或密码错误" }
        // A wrong password starts no screen.
        assertNull(startedIntent())
        accountLogin(login, mobile, "pass12345")
        next(MainActivity::class.java)
        assertEquals(server.user(mobile)!!.token, app.token)
    }

    @Test
    fun oneKeyLoginRefusedShowsItsFailureAndStays() {
        // With verifyResult null, one-key login fails, and its toast is SecVerify.UNAVAILABLE.
        SecVerify.verifyResult = null
        val login = start(LoginTypeActivity::class.java)
        click(page(login).findViewById(R.id.tvOneKey))
        settle()
        assertEquals(SecVerify.UNAVAILABLE, lastToast())
        assertNull(startedIntent())
        assertTrue(page(login).findViewById<View>(R.id.tvOneKey).isShown)
    }

    @Test
    fun weChatLoginWithoutWeChatHintsAndItsAnswerLogsIn() {
        val login = start(LoginTypeActivity::class.java)
        click(page(login).findViewById(R.id.ivLoginWechat))
        // WeChat is not installed here, so the tap only shows the install hint.
        assertEquals(app.getString(R.string.install_wx), lastToast())

        // WeChat's answer to the auth request, sent to the app's WXEntryActivity the way WeChat sends it
        fun answer(code: String) {
            val resp = SendAuth.Resp().apply { this.code = code; state = "auth"; errCode = BaseResp.ErrCode.ERR_OK }
            val bundle = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
            assertTrue(MMessageActV2.send(app, MMessageActV2.Args().apply {
                targetPkgName = app.packageName
                content = "weixin://sendresp?appid=${Constant.wxAppId}"
                this.bundle = bundle
                flags = -1
            }))
            next(WXEntryActivity::class.java)
        }
        // a code the server refuses is reported, and the next answer still logs in
        answer("")
        waitUntil("refused") { lastToast() == "微信授权失败" }
        // nanoTime makes every answer's code new.
        answer("c" + System.nanoTime())
        // a WeChat user has no mobile yet: bind mobile comes first (screens other tests left subscribed
        // to WeChat's answer may start login too)
        waitUntil("bind mobile") { generateSequence { startedIntent() }.any { it.component?.className == BindMobileActivity::class.java.name } }
    }

    @Test
    fun forgottenPasswordIsReplacedAndOnlyTheNewOneLogsIn() {
        val mobile = Stand.newMobile()
        signIn(mobile, "old12345")
        app.clearUserInfo()
        val login = start(LoginTypeActivity::class.java)
        click(page(login).findViewById(R.id.tvAccount))
        click(page(login).findViewById(R.id.tvForgetPassword))
        val forget = next(ForgetPasswordActivity::class.java)
        type(forget.window.decorView, R.id.etMobile, mobile)
        click(forget.findViewById(R.id.btnNext))
        val code = next(InputVerifyCodeActivity::class.java)
        type(code.window.decorView, R.id.edtCode, server.lastCode(mobile)!!)
        val reset = next(ResetPasswordActivity::class.java)
        type(reset.window.decorView, R.id.etPassword, "new12345")
        click(reset.findViewById(R.id.btnDone))
        waitUntil("reset") { lastToast() == app.getString(R.string.reset_success) }

        val again = next(LoginTypeActivity::class.java)
        click(page(again).findViewById(R.id.tvAccount))
        accountLogin(again, mobile, "old12345")
        waitUntil("old password refused") { lastToast() == "账号或密码错误" }
        accountLogin(again, mobile, "new12345")
        next(MainActivity::class.java)
    }

    @Test
    fun agreementAndPrivacyLinksShowTheServersTextsOnBothPages() {
        // The expected texts come from the seed file. JSONObject.quote escapes them the way the
        // page's callJS argument is built.
        val texts = JsonParser.parseReader(javaClass.getResourceAsStream("/standin/server/seed.json")!!.reader())
            .asJsonObject.getAsJsonObject("texts")
        val login = start(LoginTypeActivity::class.java)
        // The mobile page is checked first, then the account page.
        for (account in listOf(false, true)) {
            if (account) click(page(login).findViewById(R.id.tvAccount))
            for ((link, title, key) in listOf(Triple(R.id.tvLoginUserAgreement, R.string.about_agreement, "agreement"),
                    Triple(R.id.tvLoginPrivacyPolicy, R.string.about_privacy, "privacy"))) {
                click(page(login).findViewById(link))
                val web = next(WebViewActivity::class.java)
                val view = web.findViewById<ViewGroup>(R.id.container).getChildAt(0) as WebView
                val js = "javascript:callJS(${JSONObject.quote(texts[key].asString)})"
                waitUntil("$key text in the page") { shadowOf(view).lastLoadedUrl == js }
                assertTrue(texts(web.window.decorView).contains(app.getString(title)))
            }
        }
    }

    @Test
    fun skipOpensMainWhereCartAndMineAskForLogin() {
        val login = start(LoginTypeActivity::class.java)
        // The skip button is found by its visible text.
        click(withText(page(login), "跳过"))
        assertTrue(login.isFinishing)
        val main = next(MainActivity::class.java)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        // Tabs 2 and 3 need a login. They start login and leave tab 0 selected.
        for (tab in 2..3) {
            click(tabs.getTabAt(tab)!!.view)
            assertEquals(LoginTypeActivity::class.java.name, startedIntent()?.component?.className)
            assertEquals(0, tabs.selectedTabPosition)
        }
    }

    @Test
    fun expiredTokenClearsTheUserAndOpensLoginInANewTask() {
        val mobile = Stand.newMobile()
        signIn(mobile)
        // The stored token stops working, so the main screen's requests are refused.
        server.invalidateToken(mobile)
        start(MainActivity::class.java)
        val login = next(LoginTypeActivity::class.java)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Only these two flags are checked, and any others are masked off.
        assertEquals(flags, login.intent.flags and flags)
        assertNull(app.token)
        assertNull(app.userInfo)
    }
}
