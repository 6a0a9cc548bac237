package com.drareza

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber
import com.drareza.service.IApiService
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's part of running the app under Robolectric: the backend replacement (see Server), the
 * main looper, following the activities the app starts, as Android would, and the phone book.
 */
object TestHost {
    /**
     * Runs the first time TestHost is used.
     */
    init {
        // -Dlog=true prints the app's Timber log, for looking into a failing job.
        if (System.getProperty("log") != null) Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println(message)
        })
    }

    const val PORT = Server.PORT

    fun startServer() = Server.start()

    /** A plain HTTP call to stubs/server, as another phone or a test-only switch makes it; its JSON answer, error or not. */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val c = URL("http://localhost:$PORT$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authentication", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Codes of 400 and above are read from errorStream. Both kinds of body are parsed as JSON,
        // so a non-JSON body throws JSONException.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** An HTTP client online whose every request gets an error reply with [status] and [body], as a failing server gives. */
    @Suppress("UNCHECKED_CAST")
    fun failingApi(status: Int, body: String): IApiService =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IApiService::class.java)) { _, method, args ->
            if (method.name == "checkConnectivity") true else (args[4] as (Int, String) -> Unit)(status, body).let { null }
        } as IApiService

    /** What the server recorded (GET /test/store), read-only. */
    fun store(): JSONObject = call("GET", "/test/store").getJSONObject("data")

    /** Runs the main looper until [done] holds or [timeoutMs] passes; true if it held. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The looper is only run on the main thread. On other threads this loop just polls.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Starts the activity that [from] asked for, if any, as the system would. */
    fun follow(from: Activity): Activity? {
        // nextStartedActivity removes the intent it returns, so each started activity is followed
        // once. The intent must name a component.
        val next = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(next.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** The texts of the visible TextViews (buttons and fields included) under [view]. */
    fun texts(view: View): List<String> = when {
        // isShown also checks the ancestors, so text inside hidden groups is skipped.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text?.toString().orEmpty()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view of class [cls] under [view]. */
    fun <T : View> find(view: View?, cls: Class<T>): T? = when {
        cls.isInstance(view) -> cls.cast(view)
        // Depth-first, in child order.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), cls) }
        else -> null
    }

    /** The dialog shown last, if it is a [T]. */
    inline fun <reified T : Dialog> latestDialog(): T? = ShadowDialog.getLatestDialog() as? T

    /** The phone book, as the contacts provider answers the contact pickers' and the group members screen's queries. */
    class PhoneBook : ContentProvider() {
        companion object {
            // contact id -> (name, number)
            val rows = linkedMapOf<String, Pair<String, String>>()

            /** Fills the phone book (ids 1, 2, ...) and lets the app read it; the first contact's Uri, as a picker answers. */
            fun fill(vararg contacts: Pair<String, String>): Uri {
                // Cleared first so each call sees only its own contacts. Ids count from 1, in the
                // order given.
                rows.clear()
                contacts.forEachIndexed { i, c -> rows["${i + 1}"] = c }
                // Registered under the contacts authority, so the app's contact queries reach this
                // provider.
                Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
                // Granted so that openContacts goes straight to the picker without asking.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
                return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")
            }
        }

        override fun onCreate() = true

        /**
         * Only Phone.CONTENT_URI has a "phones" segment. Every other Uri, including the
         * single-contact Uri that fill returns, gets the whole contact list.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            if (uri.pathSegments.contains("phones")) {
                // The contact id comes as an argument, or written into the selection ("contact_id = 1")
                val id = args?.firstOrNull() ?: selection!!.substringAfter("=").trim()
                // Each contact has exactly one number, typed as mobile. An unknown id gives an
                // empty cursor.
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE)).apply {
                    rows[id]?.let { addRow(arrayOf(it.second, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) }
                }
            } else {
                MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI)).apply {
                    // Rows keep insertion order, so the first row is contact 1, the one named by
                    // the Uri that fill returns.
                    rows.forEach { (id, c) -> addRow(arrayOf(id, c.first, null)) }
                }
            }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
