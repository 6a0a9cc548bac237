/*
 * Drives the login, registration and forgotten-password screens under Robolectric against the test
 * server started before each test. Each test types into the real views, clicks a button, then
 * waits through TestHost for one of three things: a started activity, an on-screen message, or a
 * change in the server's store. registeredEmail builds an account and then removes every local
 * trace of its session, so the login and reset paths begin signed out. login and started are the
 * shared typing and navigation probes.
 */
package com.drareza.account

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.Injection
import com.drareza.service.VolleyApiService
import com.drareza.view.activity.EditProfileActivity
import com.drareza.view.activity.ForgottenActivity
import com.drareza.view.activity.LoginActivity
import com.drareza.view.activity.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2 (log in), 3 (register) and 4 (reset a forgotten password), through their screens. */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {

    @Before
    fun reset() {
        // A fresh server per test keeps accounts, tokens and reset records from leaking between
        // tests.
        TestHost.startServer()
        // Clearing the cached user and the fixed headers means no signed-in state or session
        // header carries over from an earlier test in the same process.
        UserInteractor.Cache.user = null
        VolleyApiService.getInstance().fixedHeaders.clear()
    }

    /** An account that exists on the server but is not signed in on this device. */
    private fun registeredEmail(): String {
        val email = Accounts.newEmail()
        // Signing up also signs the device in, so the next three steps undo that: cached user,
        // stored token and session headers.
        Accounts.signUp(email)
        UserInteractor.Cache.user = null
        Injection.injectPreferences().remove(Constant.PREFERENCE_TOKEN)
        VolleyApiService.getInstance().fixedHeaders.clear()
        return email
    }

    private fun login(activity: LoginActivity, email: String, password: String) {
        activity.findViewById<EditText>(R.id.editEmail).setText(email)
        activity.findViewById<EditText>(R.id.editPassword).setText(password)
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
    }

    /**
     * Returns the class name of the next activity the given one started, or null if none appeared
     * before waitUntil gave up; the wait's own result is ignored on purpose so a missing start
     * shows up as a failed equality check.
     */
    private fun started(activity: Activity): String? {
        TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // peek leaves the started intent in the queue, so a later peek or next call still sees it.
        return shadowOf(activity).peekNextStartedActivity()?.component?.className
    }

    @Test
    fun loginWithRegisteredAccountOpensProfileWizard() {
        val email = registeredEmail()
        val activity = TestHost.launch(LoginActivity::class.java)
        login(activity, email, Accounts.PASSWORD)
        // A successful login goes straight to the profile wizard for an account whose profile is
        // not yet filled in.
        assertEquals(EditProfileActivity::class.java.name, started(activity))
        assertEquals(email, UserInteractor.Cache.user!!.email)
        // The session token must be persisted in preferences, not just held in memory.
        assertFalse(Injection.injectPreferences().readString(Constant.PREFERENCE_TOKEN).isNullOrEmpty())
    }

    @Test
    fun loginRejectsBadInput() {
        val email = registeredEmail()
        val activity = TestHost.launch(LoginActivity::class.java)
        // Cases run in order on the same screen: empty email, malformed email and short password
        // are refused by the app, while the last one reaches the server and shows its reply text.
        val cases = listOf(
            Pair("", Accounts.PASSWORD) to activity.getString(R.string.Fields_fill_mail_field),
            Pair("not-an-email", Accounts.PASSWORD) to activity.getString(R.string.Fields_not_valid_mail),
            Pair(email, "short") to activity.getString(R.string.Fields_password_short),
            // The server's own message for a wrong password.
            Pair(email, "wrongpassword") to "Wrong email or password"
        )
        for ((input, message) in cases) {
            login(activity, input.first, input.second)
            // The expected message doubles as the assertion label, so a failure names the case
            // that did not show.
            assertTrue(message, TestHost.waitUntil { AccountSupport.shows(activity, message) })
        }
        // None of the four attempts may navigate away from the login screen.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun registerCreatesAccountAndOpensProfileWizard() {
        val email = Accounts.newEmail()
        val activity = TestHost.launch(RegisterActivity::class.java)
        activity.findViewById<EditText>(R.id.editEmail).setText(email)
        activity.findViewById<EditText>(R.id.editPassword).setText(Accounts.PASSWORD)
        activity.findViewById<EditText>(R.id.editRepeatPassword).setText(Accounts.PASSWORD)
        activity.findViewById<CheckBox>(R.id.checkPrivacyPolicy).isChecked = true
        activity.findViewById<Button>(R.id.buttonRegister).performClick()
        assertEquals(EditProfileActivity::class.java.name, started(activity))
        // The account must exist in the server's store, not just in the app's cache.
        assertEquals(email, Accounts.storedUser(email).getString("email"))
        assertEquals(email, UserInteractor.Cache.user!!.email)
    }

    @Test
    fun registerChecksPasswordsPolicyAndTakenEmail() {
        val taken = registeredEmail()
        val activity = TestHost.launch(RegisterActivity::class.java)
        fun register(email: String, repeat: String, policy: Boolean) {
            activity.findViewById<EditText>(R.id.editEmail).setText(email)
            activity.findViewById<EditText>(R.id.editPassword).setText(Accounts.PASSWORD)
            activity.findViewById<EditText>(R.id.editRepeatPassword).setText(repeat)
            activity.findViewById<CheckBox>(R.id.checkPrivacyPolicy).isChecked = policy
            activity.findViewById<Button>(R.id.buttonRegister).performClick()
        }
        // Each call uses a fresh email, so only the mismatched repeat password can cause the
        // refusal.
        register(Accounts.newEmail(), "other-password", true)
        assertTrue(TestHost.waitUntil { AccountSupport.shows(activity, activity.getString(R.string.Fields_password_not_match)) })
        // The passwords match here and the email is new, so the unchecked privacy box is the only
        // fault.
        register(Accounts.newEmail(), Accounts.PASSWORD, false)
        assertTrue(TestHost.waitUntil { AccountSupport.shows(activity, activity.getString(R.string.RegisterVC_policy_need)) })
        // Only the server can tell that this email is taken, so the check waits for its reply
        // text.
        register(taken, Accounts.PASSWORD, true)
        assertTrue(TestHost.waitUntil { AccountSupport.shows(activity, "Email already registered") })
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun forgottenPasswordSendsMailAndLoginSaysSo() {
        val email = registeredEmail()
        val login = TestHost.launch(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.textForgotten).performClick()
        // The forgotten link starts ForgottenActivity, and follow returns the launched instance so
        // its views can be driven.
        val forgotten = TestHost.follow(login) as ForgottenActivity

        // Empty, malformed and unknown addresses are refused on the screen.
        val send = forgotten.findViewById<Button>(R.id.buttonSend)
        val edit = forgotten.findViewById<EditText>(R.id.editEmail)
        send.performClick()
        // No wait here or in the next check: empty and malformed addresses are refused on the
        // click itself, before any request.
        assertTrue(AccountSupport.shows(forgotten, forgotten.getString(R.string.Fields_fill_mail_field)))
        edit.setText("rider@")
        send.performClick()
        assertTrue(AccountSupport.shows(forgotten, forgotten.getString(R.string.Fields_not_valid_mail)))
        edit.setText(Accounts.newEmail())
        send.performClick()
        // An address that is well formed but unregistered needs the server, hence the wait.
        assertTrue(TestHost.waitUntil { AccountSupport.shows(forgotten, "Unknown email") })

        edit.setText(email)
        send.performClick()
        // A known address makes the screen finish itself instead of showing a message.
        assertTrue(TestHost.waitUntil { forgotten.isFinishing })
        val result = shadowOf(forgotten)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // Hands ForgottenActivity's result code and intent back to the login screen, as the
        // framework would, using the intent the login screen started for a result.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, result.resultCode, result.resultIntent)
        // The login screen announces the sent mail only after it receives that result.
        assertTrue(TestHost.waitUntil { AccountSupport.shows(login, login.getString(R.string.MissingPasswordVC_mail_sent)) })
        // The server must have logged at least one reset for this user's id.
        assertTrue(AccountSupport.resets(Accounts.storedUser(email).getInt("id")) > 0)
    }
}
