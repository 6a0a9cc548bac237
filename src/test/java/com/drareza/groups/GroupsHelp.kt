package com.drareza.groups

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.TestHost
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** The other side of a group job, as another phone would be: plain HTTP calls to stubs/server. */
object Backend {
    /** A registered, signed-in user with a name and a phone number (prefix 34). */
    class Rider(val id: Int, val token: String, val name: String, val phone: Long)

    fun rider(name: String): Rider {
        /**
         * Every call below goes to the stub server, so it is started first.
         */
        TestHost.startServer()
        val email = Accounts.newEmail()
        val id = TestHost.call("POST", "/api/users/register", JSONObject().put("email", email).put("password", Accounts.PASSWORD))
            .getJSONObject("data").getInt("id")
        val token = TestHost.call("POST", "/api/users/login", JSONObject().put("email", email).put("password", Accounts.PASSWORD))
            .getJSONObject("data").getString("token")
        /**
         * The remainder keeps riders' numbers apart in practice; for a non-negative nanoTime the
         * result lies between 600,000,000 and 699,999,997.
         */
        val phone = 600_000_000L + (System.nanoTime() % 99_999_999L)
        TestHost.call("POST", "/api/users/profile", JSONObject().put("name", name).put("phone_number", phone.toString())
            .put("phone_country_code", "34"), token)
        return Rider(id, token, name, phone)
    }

    fun group(id: Int, token: String): JSONObject = TestHost.call("GET", "/api/groups/$id", token = token).getJSONObject("data")

    fun newGroup(token: String, name: String, members: List<Int>): JSONObject =
        TestHost.call("POST", "/api/groups", JSONObject().put("name", name).put("members", members.toString()), token).getJSONObject("data")

    /**
     * Ids come back in the server's chat_members order.
     */
    fun memberIds(group: JSONObject) = (0 until group.getJSONArray("chat_members").length())
        .map { group.getJSONArray("chat_members").getJSONObject(it).getInt("id") }
}

/** The row at [i], after laying the list out as the screen would. */
fun RecyclerView.row(i: Int): RecyclerView.ViewHolder {
    // Until it is measured and laid out the list binds no holders; at 20000 px tall every row is
    // bound at once.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 20000)
    // This fails here when i is -1, i.e. when indexOfFirst found no such member.
    return findViewHolderForAdapterPosition(i)!!
}

/** Taps item [i] of the latest list dialog. */
fun chooseItem(i: Int) = TestHost.latestDialog<AlertDialog>()!!.listView.let { it.performItemClick(null, i, it.adapter.getItemId(i)) }

/** Answers the gallery picker [activity] opened with a picture, as the gallery app would. */
fun pickPicture(activity: Activity) {
    val asked = shadowOf(activity).nextStartedActivity
    // A fresh uri per call keeps one registered stream from replacing another.
    val uri = Uri.parse("content://media/picked/${System.nanoTime()}.png")
    // A real 60×40 PNG, so whatever decodes the picture gets a valid image.
    val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(activity.contentResolver).registerInputStream(uri, bytes.toByteArray().inputStream())
    // The result answers the very intent the activity started, so it reaches the matching request.
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
}
