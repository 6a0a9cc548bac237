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

/**
 * The host's part of running the app under Robolectric: the backend replacement (see Server), the
 * main looper, and following the activities the app starts, as Android would.
 */
object TestHost {
    init {
        // -Dlog=true prints the app's Timber log, for looking into a failing job.
        if (System.getProperty("log") != null) Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println(message)
        })
    }

    const val PORT = Server.PORT

    fun startServer() = Server.start()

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
