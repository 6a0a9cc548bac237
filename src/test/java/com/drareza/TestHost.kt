package com.drareza

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.io.File
import java.net.Socket

/**
 * The host's part of running the app under Robolectric: the backend replacement (stubs/server) on the
 * port the settings strings name, the main looper, and following the activities the app starts, as
 * Android would.
 */
object TestHost {
    const val PORT = 3210
    private var server: Process? = null

    init {
        // -Dlog=true prints the app's Timber log, for looking into a failing job.
        if (System.getProperty("log") != null) Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println(message)
        })
    }

    fun startServer() {
        if (server != null || portOpen()) return
        val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server").isDirectory }
        server = ProcessBuilder("node", "server.js").directory(File(dir, "stubs/server"))
            .apply { environment()["PORT"] = "$PORT" }.inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { server?.destroy() })
        waitUntil(15_000) { portOpen() }
    }

    private fun portOpen() = try { Socket("localhost", PORT).close(); true } catch (e: Exception) { false }

    /** Runs the main looper until [done] holds or [timeoutMs] passes; true if it held. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the activity that [from] asked for, if any, as the system would. */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** The texts of the visible TextViews (buttons and fields included) under [view]. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text?.toString().orEmpty()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
