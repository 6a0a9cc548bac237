package com.drareza.account

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.drareza.Accounts
import com.drareza.TestHost
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.EmergencyContact
import com.drareza.model.entity.User
import com.drareza.model.interactor.UserInteractor
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import java.net.URL

/** What the tests of this area share: the server's store, a finished profile, a phone book. */
object AccountSupport {

    /** The server's record of a user, read from GET /test/store. */
    fun storedUser(email: String): JSONObject {
        val users = store().getJSONArray("users")
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("email") == email }
    }

    /** The code the server would have sent by SMS to the user. */
    fun phoneCode(userId: Int): String = store().getJSONObject("phoneCodes").getJSONObject("$userId").getString("code")

    /** How many password resets the server recorded for the user. */
    fun resets(userId: Int): Int {
        val resets = store().getJSONArray("resets")
        return (0 until resets.length()).count { resets.getJSONObject(it).getInt("userId") == userId }
    }

    /** The session tokens the server holds. */
    fun tokens(): JSONObject = store().getJSONObject("tokens")

    private fun store() = JSONObject(URL("http://localhost:${com.drareza.Server.PORT}/test/store").readText()).getJSONObject("data")

    /** A new account whose profile is complete (bike, contact, verified phone), saved through the app's interactor. */
    fun signUpComplete(): User {
        val user = Accounts.signUp().copy()
        val interactor = Accounts.userInteractor()
        user.name = "Ana"
        user.contacts = arrayListOf(EmergencyContact(name = "Mum", phone = "34612345678"), null)
        user.selectedBike = BikeBrand().apply { name = "Honda"; selectedModel = BikeModel().apply { model = "CB500F" } }
        var saved = false
        interactor.saveProfile(user, object : UserInteractor.OnSaveProfileListener {
            override fun onSaveProfileSuccess(user: User) { saved = true }
            override fun onSaveProfileError(message: String) = throw AssertionError(message)
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        assertTrue("profile saved", TestHost.waitUntil { saved })
        var requested = false
        interactor.requestPhoneCode(34, 612345678L, object : UserInteractor.OnRequestPhoneCodeListener {
            override fun onRequestPhoneCodeSuccess() { requested = true }
            override fun onRequestPhoneCodeError(message: String) = throw AssertionError(message)
        })
        assertTrue("code requested", TestHost.waitUntil { requested })
        var checked = false
        interactor.checkPhoneCode(phoneCode(user.id).toInt(), object : UserInteractor.OnCheckPhoneCodeListener {
            override fun onCheckPhoneCodeSuccess() { checked = true }
            override fun onCheckPhoneCodeError(message: String) = throw AssertionError(message)
        })
        assertTrue("code checked", TestHost.waitUntil { checked })
        return UserInteractor.Cache.user!!
    }

    /** Whether [text] is shown on the activity's window (Yalert adds its view to the decor view). */
    fun shows(activity: Activity, text: String) = TestHost.texts(activity.window.decorView).any { it.contains(text) }

    /** Puts one contact with one number into the phone book the pickers read; returns the picked contact's Uri. */
    fun phoneBook(name: String, number: String): Uri {
        PhoneBook.name = name
        PhoneBook.number = number
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")
    }

    class PhoneBook : ContentProvider() {
        companion object {
            var name = ""
            var number = ""
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE))
                    .apply { addRow(arrayOf(number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) }
            } else {
                MatrixCursor(arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("1", name)) }
            }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
