package com.drareza

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.drareza.view.activity.DeeplinkActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the launcher does: the backend replacement, then Robolectric creates App from the
 * manifest and the launcher activity; the main looper runs and every activity the app starts is
 * followed. Prints the screen shown. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        TestHost.startServer()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), DeeplinkActivity::class.java)
        var shown: Activity = TestHost.launch(DeeplinkActivity::class.java, launcher)
        // The length of the run comes from -Dstart.seconds and defaults to 8.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "8").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // The condition never holds, so this just runs the main looper for 500 ms.
            TestHost.waitUntil(500) { false }
            // Each pass starts at most one requested activity, so a chain of redirects advances
            // one step per half second.
            TestHost.follow(shown)?.let { shown = it }
        }
        println("Screen shown: ${shown.javaClass.name}")
        TestHost.texts(shown.window.decorView).forEach { println("  $it") }
    }
}
