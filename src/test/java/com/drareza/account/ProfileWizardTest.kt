/*
 * Tests the first-run flow: the multi-step EditProfileActivity wizard (profile, contacts, app
 * settings, phone verification, health info), the phone code check against the server, closing the
 * wizard, the onboarding pager and catalogue error reporting. Steps are moved with next, which
 * taps the next button and then pauses; currentSection shows which step fragment is active. The
 * phone step asks the server for a code, which the test reads back from the server store through
 * AccountSupport.phoneCode and types digit by digit. A correct run ends on OnboardingActivity,
 * with the whole profile stored on the server.
 */
package com.drareza.account

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import android.widget.Spinner
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.model.entity.BikeBrand
import com.drareza.model.interactor.ResourceInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.model.repository.api.ApiResourceRepository
import com.drareza.service.Injection
import com.drareza.service.VolleyApiService
import com.drareza.view.activity.EditProfileActivity
import com.drareza.view.activity.LoginSelectorActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.OnboardingActivity
import com.drareza.view.fragment.EditProfileAppFragment
import com.drareza.view.fragment.EditProfileContactsFragment
import com.drareza.view.fragment.EditProfileInfoFragment
import com.drareza.view.fragment.EditProfilePhoneFragment
import com.drareza.view.fragment.EditProfileProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5 (onboarding), 6 (profile wizard) and 7 (phone verification by code). */
@RunWith(RobolectricTestRunner::class)
class ProfileWizardTest {

    @Before
    fun reset() {
        // Per-test reset of server, cached user and session headers.
        TestHost.startServer()
        UserInteractor.Cache.user = null
        VolleyApiService.getInstance().fixedHeaders.clear()
    }

    private fun next(activity: EditProfileActivity) {
        activity.buttonNextStep.performClick()
        // A fixed pause after each step change: the condition is never true, so the call simply
        // waits out its limit.
        TestHost.waitUntil(500) { false }
    }

    /** Fills the first step: a name and the first brand, model and year the server offers. */
    private fun fillProfileStep(activity: EditProfileActivity) {
        // Throws ClassCastException if the wizard is not on its first step.
        val step = activity.currentSection as EditProfileProfileFragment
        step.editUsername.setText("Rider Ana")
        // Each spinner is waited on until it has items and then set to its first entry, in brand,
        // model, year order.
        for (spinner in listOf<Spinner>(step.spinnerBikes, step.spinnerModel, step.spinnerYear)) {
            assertTrue("list loaded", TestHost.waitUntil { (spinner.adapter?.count ?: 0) > 0 })
            spinner.setSelection(0)
        }
        TestHost.waitUntil(500) { false }
    }

    /** Picks a phone-book contact for the first emergency slot, as the contacts picker answers. */
    private fun pickContact(activity: EditProfileActivity, number: String) {
        val uri = TestHost.PhoneBook.fill("Mum" to number)
        (activity.currentSection as EditProfileContactsFragment).editContact[0].performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** On the phone step: a Spanish number, confirmed in its dialog; the server "sends" a code. */
    private fun requestCode(activity: EditProfileActivity): EditProfilePhoneFragment {
        val phone = activity.currentSection as EditProfilePhoneFragment
        // Finds the adapter position whose item is "ES +34"; first throws if no such entry exists.
        phone.spinnerPrefix.setSelection(phone.spinnerPrefix.adapter.let { a -> (0 until a.count).first { a.getItem(it) == "ES +34" } })
        TestHost.waitUntil(300) { false }
        phone.editPhone.setText("612345679")
        next(activity)
        // Tapping next on the phone step opens a confirmation dialog; its positive button sends
        // the code request.
        TestHost.latestDialog<AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The code entry layout shows only after the server accepts the request.
        assertTrue("code layout", TestHost.waitUntil { phone.layoutCode.isShown })
        return phone
    }

    @Test
    fun wizardSavesProfileAfterVerifyingPhoneByCode() {
        val user = Accounts.signUp()
        val activity = TestHost.launch(EditProfileActivity::class.java)
        fillProfileStep(activity)
        // The picked brand, model and year link to each other; a copy of them still ends
        assertTrue(ResourceInteractor.Cache.bikes.first().copy().bikeModels.first().bikeYears.isNotEmpty())
        next(activity)
        pickContact(activity, "+34 612 345 678")
        next(activity)
        // After the contacts step comes the app settings step.
        assertTrue(activity.currentSection is EditProfileAppFragment)
        (activity.currentSection as EditProfileAppFragment).switchScreenOnEnabled.isChecked = true
        next(activity)

        val phone = requestCode(activity)

        val code = AccountSupport.phoneCode(user.id)
        // One digit per field: the code's length must match the number of digit fields.
        code.forEachIndexed { i, digit -> phone.editDigits[i].setText(digit.toString()) }
        next(activity)
        // The info step appears only after the server confirms the code, so it is waited for.
        assertTrue("info step", TestHost.waitUntil { activity.currentSection is EditProfileInfoFragment })
        (activity.currentSection as EditProfileInfoFragment).editHealthInfo1.setText("Penicillin allergy")
        next(activity)

        assertTrue(TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val stored = Accounts.storedUser(user.email)
        assertEquals("Rider Ana", stored.getString("name"))
        assertEquals("Penicillin allergy", stored.getString("healthinfo1"))
        // "+34 612 345 678" from the phone book is stored as "34612345678".
        assertEquals("34612345678", stored.getJSONArray("contacts").getJSONObject(0).getString("phone"))
        assertTrue(stored.getJSONArray("userbikes").getJSONObject(0).getString("model").isNotEmpty())
        assertTrue(stored.getBoolean("phone_validated"))
        // The number typed on the phone step is saved as an integer, and it is marked validated
        // just above.
        assertEquals(612345679, stored.getInt("phone_number"))
        assertEquals(true, Injection.injectPreferences().readBoolean("settings_screenon_enabled"))
        // The ECTS level, never chosen on this first run, is stored at its default
        assertEquals(Constant.ECTS_SETTING_MEDIUM, Injection.injectPreferences().readInt("settings_ects"))
    }

    @Test
    fun wizardStopsOnMissingDataAndWrongCode() {
        val user = Accounts.signUp()
        val activity = TestHost.launch(EditProfileActivity::class.java)
        // No name yet.
        next(activity)
        // This check compares against a fixed Spanish text rather than a string resource.
        assertTrue(AccountSupport.shows(activity, "No has completado la secci\u00f3n."))
        fillProfileStep(activity)
        // Moves from the filled profile step to the contacts step.
        next(activity)
        // No emergency contact.
        next(activity)
        assertTrue(AccountSupport.shows(activity, activity.getString(R.string.Fields_must_select_emergency_contact)))
        // A number that is not a phone number is refused.
        pickContact(activity, "12")
        assertTrue(AccountSupport.shows(activity, activity.getString(R.string.GroupsVC_invalid_phone)))
        pickContact(activity, "+34 612 345 678")
        // Two steps: contacts to app settings, then app settings to the phone step.
        next(activity)
        next(activity)
        val phone = requestCode(activity)

        // Shifts the real code by one within 1000..9999: 1234 gives (235 % 9000) + 1000 = 1235,
        // and 9999 wraps to 1000. This assumes a four-digit code in that range.
        val wrong = ((AccountSupport.phoneCode(user.id).toInt() - 999) % 9000 + 1000).toString()
        wrong.forEachIndexed { i, digit -> phone.editDigits[i].setText(digit.toString()) }
        next(activity)
        assertTrue(TestHost.waitUntil { AccountSupport.shows(activity, "Wrong code") })
        // A wrong code leaves the wizard on the phone step.
        assertTrue(activity.currentSection is EditProfilePhoneFragment)
        // The server did not mark the phone as validated.
        assertEquals(false, Accounts.storedUser(user.email).getBoolean("phone_validated"))
    }

    @Test
    fun wizardCloseLogsOutToLoginSelector() {
        Accounts.signUp()
        val activity = TestHost.launch(EditProfileActivity::class.java)
        // The exit button asks for confirmation before logging out.
        activity.exitButton.performClick()
        TestHost.latestDialog<AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dialog delivers the click through its handler.
        assertTrue(TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(LoginSelectorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Closing the wizard clears both the cached user and the stored token.
        assertNull(UserInteractor.Cache.user)
        assertTrue(Injection.injectPreferences().readString(Constant.PREFERENCE_TOKEN).isNullOrEmpty())
    }

    @Test
    fun onboardingMarksItselfSeenAndEndsOnMain() {
        val activity = TestHost.launch(OnboardingActivity::class.java)
        // The seen flag is set as soon as the screen opens, before any page is passed.
        assertEquals(true, Injection.injectPreferences().readBoolean(Constant.PREFERENCE_ONBOARDING))
        val next = activity.findViewById<TextView>(R.id.buttonNext)
        // The first three taps only page forward and must start nothing.
        repeat(3) {
            next.performClick()
            TestHost.waitUntil(100) { false }
            assertNull(shadowOf(activity).peekNextStartedActivity())
        }
        next.performClick()
        // The fourth tap leaves onboarding for the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    // Catalogue lookups answered with a gateway's HTML page or an empty body are reported.
    @Test
    fun catalogueErrorsWithAnHtmlOrEmptyBodyAreReported() {
        val failed = mutableListOf<Int>()
        // Only the error callback records anything: brands with an HTML gateway page, then models
        // with an empty body.
        ApiResourceRepository(TestHost.failingApi(502, "<html>Bad Gateway</html>")).getBikeBrands({}, { c, _ -> failed += c })
        ApiResourceRepository(TestHost.failingApi(502, "")).getBikeModels(BikeBrand(), {}, { c, _ -> failed += c })
        // Asserted with no wait, so both error callbacks must already have run, in call order,
        // when the calls return.
        assertEquals(listOf(Constant.ERROR_UNKNOWN, Constant.ERROR_UNKNOWN), failed)
    }
}
