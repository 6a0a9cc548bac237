package com.drareza.account

import android.app.Activity
import com.drareza.Accounts
import com.drareza.TestHost
import com.drareza.model.entity.BikeBrand
import com.drareza.model.entity.BikeModel
import com.drareza.model.entity.EmergencyContact
import com.drareza.model.entity.User
import com.drareza.model.interactor.UserInteractor
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** What the tests of this area share: the server's store, a finished profile. */
object AccountSupport {

    /** The code the server would have sent by SMS to the user. */
    fun phoneCode(userId: Int): String = TestHost.store().getJSONObject("phoneCodes").getJSONObject("$userId").getString("code")

    /** How many password resets the server recorded for the user. */
    fun resets(userId: Int): Int {
        val resets = TestHost.store().getJSONArray("resets")
        // Counts every recorded reset for the user, so each repeated reset adds one. Zero when no
        // entry matches.
        return (0 until resets.length()).count { resets.getJSONObject(it).getInt("userId") == userId }
    }

    /** The session tokens the server holds. */
    fun tokens(): JSONObject = TestHost.store().getJSONObject("tokens")

    /** A new account whose profile is complete (bike, contact, verified phone), saved through the app's interactor. */
    fun signUpComplete(): User {
        val user = Accounts.signUp().copy()
        val interactor = Accounts.userInteractor()
        user.name = "Ana"
        // Two contact slots, the second left empty.
        user.contacts = arrayListOf(EmergencyContact(name = "Mum", phone = "34612345678"), null)
        user.selectedBike = BikeBrand().apply { name = "Honda"; selectedModel = BikeModel().apply { model = "CB500F" } }
        Accounts.saveProfile(user)
        // The listeners set these flags and waitUntil polls them. Its result is asserted, so a
        // missing answer fails with a named message.
        var requested = false
        interactor.requestPhoneCode(34, 612345678L, object : UserInteractor.OnRequestPhoneCodeListener {
            override fun onRequestPhoneCodeSuccess() { requested = true }
            override fun onRequestPhoneCodeError(message: String) = throw AssertionError(message)
        })
        assertTrue("code requested", TestHost.waitUntil { requested })
        var checked = false
        // The code is read from the server's store only once the request above has succeeded.
        interactor.checkPhoneCode(phoneCode(user.id).toInt(), object : UserInteractor.OnCheckPhoneCodeListener {
            override fun onCheckPhoneCodeSuccess() { checked = true }
            override fun onCheckPhoneCodeError(message: String) = throw AssertionError(message)
        })
        assertTrue("code checked", TestHost.waitUntil { checked })
        // Returns the interactor's cached user after the check, not the locally edited instance.
        return UserInteractor.Cache.user!!
    }

    /** Whether [text] is shown on the activity's window (Yalert adds its view to the decor view). */
    fun shows(activity: Activity, text: String) = TestHost.texts(activity.window.decorView).any { it.contains(text) }
}
