package com.raltazo.jewelry

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Not a test (no Test suffix, surefire skips it): the app's host here. Starts the stand-in server on loopback,
 * points the app at it, sends the launcher intent of the manifest and then brings up each screen the app starts,
 * saving a PNG of each in target/screenshots. Run it with the README's start command.
 */
fun main() {
    // JUnitCore runs the class under RobolectricTestRunner, which gives launch() the Android
    // environment and the app's manifest.
    val result = org.junit.runner.JUnitCore.runClasses(AppLauncher::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 only when launch() passed, so the start command can tell a failed run.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** See [main]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val server = StandInServer.start()
        // Set before any screen starts, so the app's first request already goes to this server.
        System.setProperty("jewelry.baseUrl", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        // Providers are created before the first activity, as at process start.
        startProviders(app)
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val dir = File(System.getProperty("app.screenshots", "target/screenshots")).apply { mkdirs() }
        var n = 0
        // At most 8 screens are captured. The loop also ends when a screen starts no other.
        while (intent != null && n < 8) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() runs create, start, resume and makes the window visible, so the decor view
            // is attached and laid out before it is drawn.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // let the screen load from the server and run its timers, as a device would in a few seconds
            repeat(30) {
                // Each step moves the app clock 100 ms (30 steps are 3 s of app time). The real 50
                // ms sleep lets server answers arrive on their own threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
            val root = activity.window.decorView
            // At xhdpi (2x) the 360x720dp screen is 720x1440 px.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // Files are numbered from 1 in launch order, e.g. 1_<class>.png.
            val out = File(dir, "${++n}_${cls.simpleName}.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${cls.name} -> ${out.path}")
            // Only a screen this activity started is followed next.
            intent = shadowOf(activity).nextStartedActivity
        }
        server.stop()
    }
}
