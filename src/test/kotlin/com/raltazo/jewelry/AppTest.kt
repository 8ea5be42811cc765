package com.raltazo.jewelry

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltazo.common.base.Application
import com.raltazo.common.extension.token
import com.raltazo.common.extension.userInfo
import com.raltazo.common.network.ApiFactory
import com.raltazo.jewelry.apis.LoginApi
import com.raltazo.jewelry.entity.login.UserInfo
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import androidx.recyclerview.widget.RecyclerView
import com.raltazo.jewelry.ui.main.MainActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.server.StandInServer
import java.time.Duration

/** The stand-in server, started once per JVM; the app is pointed at it before its HttpClient is first used. */
object Stand {
    /**
     * lazy: the first access starts the server and sets the property, once per JVM. Later tests
     * reuse both.
     */
    val server: StandInServer by lazy { StandInServer.start().also { System.setProperty("jewelry.baseUrl", it.baseUrl) } }
    /**
     * Starts at 13800000000 plus (nanoTime mod 1,000,000) x 100, e.g. 123456 gives 13812345600, so
     * separate runs rarely reuse a number. Each call adds 1.
     */
    private var next = 13800000000L + (System.nanoTime() % 1000000) * 100
    /** A mobile number no earlier test used. */
    fun newMobile(): String = (next++).toString()
}

/** Creates the manifest's content providers (BasePopup's and utilcode's initializers, ...), as Android does at process start. */
fun startProviders(app: android.app.Application) {
    @Suppress("DEPRECATION")
    // a process starts with FileProvider's cache of roots empty; Robolectric gives each test new folders in one JVM
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // providers is null when the manifest declares none, and then nothing is created.
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
}

/** Base of the job tests: the app under Robolectric against the stand-in server, driven through its own views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
abstract class AppTest {
    val server get() = Stand.server
    val app get() = Application.instance

    /**
     * Controllers in creation order, closed in reverse by closeScreens.
     */
    private val built = ArrayList<ActivityController<*>>()

    @Before
    fun pointAppAtServer() {
        // Touching the server here starts it before any test code makes a request.
        Stand.server
        startProviders(app)
    }

    /** Screens of one test must not hear the next test's events: destroy them, as leaving the app would. */
    @After
    fun closeScreens() {
        // The newest screen closes first. runCatching keeps one failing close from skipping the
        // rest or failing the test.
        built.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        built.clear()
    }

    /**
     * Added before setup(), so a screen whose setup throws is still closed after the test.
     */
    private fun <T : Activity> setUp(controller: ActivityController<T>): T = controller.also { built += it }.setup().get()

    /** Runs the main looper (and its clock by [stepMs]) until [cond] holds, as network answers arrive. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, stepMs: Long = 10, cond: () -> Boolean) {
        // The deadline is real time, not looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The clock moves before each check. With the defaults, about 1000 passes at most, so
            // roughly 10 s of app time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (cond()) return
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(15)
        }
    }

    /** Lets pending requests finish and the main looper run for [ms] of app time. */
    fun settle(ms: Long = 300) {
        // ms / 50 steps of 50 ms app time, at least one. settle(300) is 6 steps. settle(20) still
        // runs one 50 ms step.
        repeat((ms / 50).toInt().coerceAtLeast(1)) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        setUp(Robolectric.buildActivity(cls, intent ?: Intent(app, cls)))

    /** The next screen the app started (from any activity or the application), brought up as the system would. */
    fun startedIntent(): Intent? = shadowOf(app).nextStartedActivity

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(expected: Class<T>, timeoutMs: Long = 15000): T {
        var intent: Intent? = null
        // Each call to startedIntent() consumes the intent it returns.
        waitUntil("start of ${expected.simpleName}", timeoutMs) { intent = startedIntent(); intent != null }
        val i = intent!!
        // Fails when another screen was started first. That intent is already consumed.
        org.junit.Assert.assertEquals(expected.name, i.component?.className)
        // Built from the app's own intent, so its extras reach the screen.
        return setUp(Robolectric.buildActivity(expected, i))
    }

    /** A screen as a controller, for pause/resume or recreation; closed after the test like the others. */
    fun <T : Activity> controller(cls: Class<T>): ActivityController<T> = Robolectric.buildActivity(cls).also { built += it }.setup()

    /** The main screen, as a controller for pause/resume. */
    fun mainScreen(): ActivityController<MainActivity> = controller(MainActivity::class.java)

    /** The main screen on the mine tab, its profile loaded. */
    fun mineTab(): ActivityController<MainActivity> {
        val ctl = mainScreen()
        ctl.get().jumpIndex(3)
        // A non-empty nickname is taken as the sign that the profile answer arrived.
        waitUntil("profile on the mine tab") { ctl.get().findViewById<TextView>(R.id.tv_mine_nick)?.text?.isNotEmpty() == true }
        return ctl
    }

    fun <T : Activity> opens(from: Activity, id: Int, cls: Class<T>): T {
        click(from.findViewById(id))
        return next(cls)
    }

    fun byText(root: View, text: String): View {
        if (root is TextView && root.text.toString() == text) return root
        // A subtree without a match throws, and runCatching moves on to the next child. Hidden
        // views are searched too, unlike texts().
        if (root is ViewGroup) for (i in 0 until root.childCount) runCatching { return byText(root.getChildAt(i), text) }
        throw NoSuchElementException(text)
    }

    /** The row at adapter position [pos], scrolled into view and laid out. */
    fun row(rv: RecyclerView, pos: Int): View {
        rv.scrollToPosition(pos)
        // scrollToPosition only takes effect at the next layout, hence the wait.
        waitUntil("row $pos") { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The rows of a list, laid out at once. */
    fun rows(a: Activity, id: Int = R.id.rvCommon): List<View> {
        val rv = a.findViewById<RecyclerView>(id)
        // Exactly 720 px wide and up to 4000 px tall, so every row within 4000 px is laid out at
        // once.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 720, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The app's toasts come from utilcode's ToastUtils, which puts the text in a view of its own. */
    fun lastToast(): String? = ShadowToast.getLatestToast()?.view?.let { texts(it).firstOrNull() }

    fun click(v: View) {
        // Only isEnabled is checked.
        org.junit.Assert.assertTrue("view is clickable: $v", v.isEnabled)
        v.performClick()
        // idle() runs due tasks without moving the clock. Delayed work needs waitUntil or settle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every TextView text under [root] that is shown. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A parent that is not VISIBLE hides its whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * A user the stand-in knows, signed in through the app's own login API as the login screens do (code login,
     * the seed agent's invite code, a password), with the session stored where the app keeps it.
     */
    fun signIn(mobile: String = Stand.newMobile(), password: String = "pass12345"): UserInfo {
        val api = ApiFactory.create(LoginApi::class.java)
        // A missing ticket is sent as an empty string.
        val ticket = api.sendCode("login_confirmation", mobile).blockingFirst().data.ticket ?: ""
        // login_type "2" logs in by code. The code is the one the server last sent to this mobile,
        // and !! fails if it sent none.
        val first = api.login(mapOf("login_type" to "2", "mobile" to mobile, "code" to server.lastCode(mobile)!!, "ticket" to ticket)).blockingFirst().data
        // Stored before the invite and password calls below, which run after the first login.
        app.token = first.token
        app.userInfo = first
        // The invite is bound only when the first login reports none.
        if (first.first_login_invite.isNullOrBlank()) api.bindInvite(SEED_INVITE).blockingFirst()
        // When is_need_set_pass is not "1", the password login below needs [password] to be the
        // account's already.
        if (first.is_need_set_pass == "1") api.setPassword(password).blockingFirst()
        // login_type "1" logs in by password. This session replaces the first.
        val info = api.login(mapOf("login_type" to "1", "mobile" to mobile, "password" to password)).blockingFirst().data
        app.token = info.token
        app.userInfo = info
        return info
    }

    companion object {
        const val SEED_INVITE = "JW8888"
        const val SEED_AGENT_MOBILE = "13900000001"
    }
}
