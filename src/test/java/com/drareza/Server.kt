package com.drareza

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.io.File
import java.net.Socket

/**
 * Starts the backend replacement (stubs/server) on the port the settings strings name, once for the
 * whole test run (surefire runs this listener), unless a server already answers there; it ends with
 * the run.
 */
class Server : RunListener() {
    override fun testRunStarted(description: Description?) = start()

    companion object {
        const val PORT = 3210
        private var process: Process? = null

        @Synchronized
        fun start() {
            // Only starts once. It also does nothing when some server already accepts connections
            // on the port.
            if (process != null || open()) return
            // Walks up from the working directory to the first ancestor that contains
            // stubs/server. It throws if there is none.
            val dir = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server").isDirectory }
            process = ProcessBuilder("node", "server.js").directory(File(dir, "stubs/server"))
                .apply { environment()["PORT"] = "$PORT" }.inheritIO().start()
            // Stops the node process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
            // Polls every 100 ms for up to 15 s. If the port is still closed after that, it
            // returns anyway.
            val end = System.currentTimeMillis() + 15_000
            while (!open() && System.currentTimeMillis() < end) Thread.sleep(100)
        }

        // A connection that opens counts as ready.
        private fun open() = try { Socket("localhost", PORT).close(); true } catch (e: Exception) { false }
    }
}
