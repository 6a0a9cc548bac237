package com.drareza.groups

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.TestHost
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** The other side of a group job, as another phone would be: plain HTTP calls to stubs/server. */
object Backend {
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null, base: String = "/api"): JSONObject {
        val c = URL("http://localhost:${com.drareza.Server.PORT}$base$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authentication", it) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** A registered, signed-in user with a name and a phone number (prefix 34). */
    class Rider(val id: Int, val token: String, val name: String, val phone: Long)

    fun rider(name: String): Rider {
        TestHost.startServer()
        val email = Accounts.newEmail()
        val id = call("POST", "/users/register", JSONObject().put("email", email).put("password", Accounts.PASSWORD))
            .getJSONObject("data").getInt("id")
        val token = call("POST", "/users/login", JSONObject().put("email", email).put("password", Accounts.PASSWORD))
            .getJSONObject("data").getString("token")
        val phone = 600_000_000L + (System.nanoTime() % 99_999_999L)
        call("POST", "/users/profile", JSONObject().put("name", name).put("phone_number", phone.toString())
            .put("phone_country_code", "34"), token)
        return Rider(id, token, name, phone)
    }

    fun group(id: Int, token: String): JSONObject = call("GET", "/groups/$id", token = token).getJSONObject("data")

    fun newGroup(token: String, name: String, members: List<Int>): JSONObject =
        call("POST", "/groups", JSONObject().put("name", name).put("members", members.toString()), token).getJSONObject("data")

    /** What the server recorded (GET /test/store), e.g. the pushes it sent. */
    fun store(): JSONObject = call("GET", "/test/store", base = "").getJSONObject("data")

    fun memberIds(group: JSONObject) = (0 until group.getJSONArray("chat_members").length())
        .map { group.getJSONArray("chat_members").getJSONObject(it).getInt("id") }
}

/** The phone book, as the contacts provider answers the two queries GroupMembersActivity makes. */
class PhoneBook : ContentProvider() {
    companion object {
        // contact id -> (name, number)
        val rows = linkedMapOf<String, Pair<String, String>>()

        fun fill(vararg contacts: Pair<String, String>) {
            rows.clear()
            contacts.forEachIndexed { i, c -> rows["${i + 1}"] = c }
            Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        if (uri.pathSegments.contains("phones")) {
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                rows[args!![0]]?.let { addRow(arrayOf(it.second)) }
            }
        } else {
            MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI)).apply {
                rows.forEach { (id, c) -> addRow(arrayOf(id, c.first, null)) }
            }
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The row at [i], after laying the list out as the screen would. */
fun RecyclerView.row(i: Int): RecyclerView.ViewHolder {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    return findViewHolderForAdapterPosition(i)!!
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps item [i] of the latest list dialog. */
fun chooseItem(i: Int) = latestDialog().listView.let { it.performItemClick(null, i, it.adapter.getItemId(i)) }

fun <T : View> find(view: View, cls: Class<T>): T? = when {
    cls.isInstance(view) -> cls.cast(view)
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), cls) }
    else -> null
}

fun Dialog.texts() = TestHost.texts(window!!.decorView)

/** Answers the gallery picker [activity] opened with a picture, as the gallery app would. */
fun pickPicture(activity: Activity) {
    val asked = shadowOf(activity).nextStartedActivity
    val uri = Uri.parse("content://media/picked/${System.nanoTime()}.png")
    val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(activity.contentResolver).registerInputStream(uri, bytes.toByteArray().inputStream())
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
}
