/*
 * Exercises the Menu tab of the main screen: the profile picture upload, the Settings sheet with
 * its save and validation, the ECTS sensitivity sheet, logout, SOS QR assignment and the Waylet
 * code screen. openMenu signs up a fully completed rider, marks onboarding as seen and switches
 * the bottom bar to the Menu tab before waiting for MenuFragment's view. Sheets are found by type
 * in the fragment manager, and their text is read from each dialog's own window. Activity results,
 * such as an image pick, a phone-book pick or a scanner answer, are delivered by hand through
 * Robolectric shadows.
 */
package com.drareza.account

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.Injection
import com.drareza.service.SensorService
import com.drareza.service.VolleyApiService
import com.drareza.view.activity.LoginSelectorActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.ScannerActivity
import com.drareza.view.activity.WayletActivity
import com.drareza.view.fragment.EctsSettingsSheetFragment
import com.drareza.view.fragment.MenuFragment
import com.drareza.view.fragment.SettingsSheetFragment
import com.drareza.view.fragment.SosQrSheetFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import java.io.ByteArrayOutputStream

/** Jobs 8-12 (picture, settings sheet, toggles, ECTS, log out), 41 (SOS QR) and 56 (Waylet), from the Menu tab. */
@RunWith(RobolectricTestRunner::class)
class MenuSettingsTest {

    @Before
    fun reset() {
        // Same per-test reset as the other screen tests: a new server, no cached user and no
        // session headers.
        TestHost.startServer()
        UserInteractor.Cache.user = null
        VolleyApiService.getInstance().fixedHeaders.clear()
    }

    /** A signed-in rider with a complete profile on the Menu tab of the main screen. */
    private fun openMenu(): Pair<MainActivity, MenuFragment> {
        AccountSupport.signUpComplete()
        // Without this flag set, MainActivity might show onboarding rather than the tab under
        // test.
        Injection.injectPreferences().putBoolean(Constant.PREFERENCE_ONBOARDING, true)
        val main = TestHost.launch(MainActivity::class.java)
        main.bottomBar.selectedItemId = R.id.configuration
        lateinit var menu: MenuFragment
        // Captures the MenuFragment into menu as a side effect of the search, and keeps waiting
        // until that fragment has a view to look up ids in.
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.filterIsInstance<MenuFragment>().firstOrNull()?.also { menu = it }?.view != null })
        return main to menu
    }

    /**
     * Looks up ids inside the fragment's theView, throwing if it has not been set yet.
     */
    private fun <T : View> MenuFragment.view(id: Int): T = theView!!.findViewById(id)

    /**
     * Waits until some fragment of type T is attached to the main activity and returns the first
     * one; reified T lets filterIsInstance work with the generic type.
     */
    private inline fun <reified T : Any> sheet(main: MainActivity): T {
        var found: T? = null
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()?.also { found = it } != null })
        return found!!
    }

    /**
     * A sheet's dialog has its own window, so its text is not under the activity's decor view that
     * AccountSupport.shows searches; it throws if the dialog or window is null.
     */
    private fun sheetShows(sheet: androidx.fragment.app.DialogFragment, text: String) =
        TestHost.texts(sheet.dialog!!.window!!.decorView).any { it.contains(text) }

    @Test
    fun changeProfilePictureUploadsIt() {
        val (main, menu) = openMenu()
        menu.view<View>(R.id.layoutPicture).performClick()
        // Picks the second entry (position 1) of the chooser dialog, which must start an activity
        // for a result that is answered below.
        TestHost.latestDialog<AlertDialog>()!!.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        // A real 40x40 PNG is encoded so the app has valid image bytes to decode and upload.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://media/external/images/1")
        // Registering the stream under the content URI lets the app's contentResolver open the
        // picked image.
        shadowOf(main.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val email = UserInteractor.Cache.user!!.email
        // Upload success is judged by the server's stored photo becoming non-empty.
        assertTrue(TestHost.waitUntil { Accounts.storedUser(email).getString("photo").isNotEmpty() })
        // The progress indicator must hide once the upload ends.
        assertTrue(TestHost.waitUntil { !menu.view<View>(R.id.pictureProgress).isShown })
    }

    @Test
    fun settingsSaveProfileAndAppToggles() {
        val (main, menu) = openMenu()
        menu.view<View>(R.id.buttonSettings).performClick()
        val settings = sheet<SettingsSheetFragment>(main)
        // Save is waited for because the bike lists load from the server; the year spinner needing
        // items is what makes setSelection on it meaningful.
        assertTrue("bike lists loaded", TestHost.waitUntil { settings.buttonSave.isEnabled && (settings.spinnerYear.adapter?.count ?: 0) > 0 })
        settings.editName.setText("Ana Rider")
        settings.editHealthInfo2.setText("A+")
        settings.spinnerYear.setSelection(1)
        settings.switchNightModeEnabled.isChecked = true
        // The second emergency contact comes from the phone book.
        val uri = TestHost.PhoneBook.fill("Dad" to "+34 699 111 222")
        settings.editContact2.performClick()
        // Delivers that URI as the picker's result for the second contact slot.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        settings.buttonSave.performClick()

        val email = UserInteractor.Cache.user!!.email
        assertTrue(TestHost.waitUntil { Accounts.storedUser(email).getString("name") == "Ana Rider" })
        val stored = Accounts.storedUser(email)
        assertEquals("A+", stored.getString("healthinfo2"))
        // The number is stored as digits only: "+34 699 111 222" becomes "34699111222", with plus
        // and spaces dropped.
        assertEquals("34699111222", stored.getJSONArray("contacts").getJSONObject(1).getString("phone"))
        // The stored year is the spinner item chosen at position 1, compared as text.
        assertEquals(settings.spinnerYear.getItemAtPosition(1), stored.getJSONArray("userbikes").getJSONObject(0).getString("year"))
        // The night-mode switch is an app preference, saved on the device rather than on the
        // server.
        assertEquals(true, Injection.injectPreferences().readBoolean("settings_nightmode_enabled"))
        // The sheet closes and the Menu header shows the new name.
        assertTrue(TestHost.waitUntil { menu.view<TextView>(R.id.textName).text.toString() == "Ana Rider" })
    }

    @Test
    fun settingsRefusesInvalidPhoneAndMissingContacts() {
        val (main, menu) = openMenu()
        menu.view<View>(R.id.buttonSettings).performClick()
        val settings = sheet<SettingsSheetFragment>(main)
        assertTrue(TestHost.waitUntil { settings.buttonSave.isEnabled })
        val uri = TestHost.PhoneBook.fill("Nobody" to "12")
        settings.editContact2.performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // "12" is refused when the contact is picked, before any Save.
        assertTrue(sheetShows(settings, main.getString(R.string.GroupsVC_invalid_phone)))
        // Tapping the filled first slot empties it: no contact is left.
        settings.editContact1.performClick()
        settings.buttonSave.performClick()
        assertTrue(sheetShows(settings, main.getString(R.string.Fields_must_select_emergency_contact)))
        // With a condition that never holds, this call only lets time pass up to its limit, so any
        // request the refused Save might have sent has a chance to reach the server.
        TestHost.waitUntil(500) { false }
        // The server still holds only the single contact from signUpComplete; the refused Save
        // changed nothing.
        assertEquals(1, Accounts.storedUser(UserInteractor.Cache.user!!.email).getJSONArray("contacts").length())
    }

    @Test
    fun ectsSensitivityIsStoredAndLowNeedsAWideRangeSensor() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)
        // Without an accelerometer there is no range to read.
        assertEquals(0f, SensorService.with(RuntimeEnvironment.getApplication()).getMaximumRange())
        // An accelerometer with maximum range 39 is added before the screens open, so the ECTS
        // sheet reads this range.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(it).setMaximumRange(39f) })
        val (main, menu) = openMenu()
        menu.view<View>(R.id.buttonSettings).performClick()
        val settings = sheet<SettingsSheetFragment>(main)
        settings.buttonEcts.performClick()
        val ects = sheet<EctsSettingsSheetFragment>(main)
        val preferences = Injection.injectPreferences()
        // ECTS is on once the ECTS sheet is open.
        assertEquals(true, preferences.readBoolean(Constant.PREFERENCE_ECTS))
        // With this 39 range the low level is shown as unavailable.
        assertTrue(ects.lowDisabledText.isShown)
        ects.switchMedium.performClick()
        // Each switch tap writes its level at once under settings_ects, without needing a save.
        assertEquals(Constant.ECTS_SETTING_MEDIUM, preferences.readInt("settings_ects"))
        ects.switchHigh.performClick()
        assertEquals(Constant.ECTS_SETTING_HIGH, preferences.readInt("settings_ects"))
        // The low switch stays disabled even after other levels are chosen.
        assertFalse(ects.switchLow.isEnabled)
        // The level chosen in the ECTS sheet survives the Settings sheet's Save.
        ects.buttonClose.performClick()
        assertTrue(TestHost.waitUntil { settings.buttonSave.isEnabled })
        settings.buttonSave.performClick()
        // Save closes the Settings sheet, and its write must not overwrite the high level set in
        // the ECTS sheet.
        assertTrue(TestHost.waitUntil { !settings.isAdded })
        assertEquals(Constant.ECTS_SETTING_HIGH, preferences.readInt("settings_ects"))
    }

    @Test
    fun logoutFromSettingsClearsSession() {
        val (main, menu) = openMenu()
        // The token is captured before logout so the server can be checked for its removal
        // afterwards.
        val token = Injection.injectPreferences().readString(Constant.PREFERENCE_TOKEN)!!
        menu.view<View>(R.id.buttonSettings).performClick()
        sheet<SettingsSheetFragment>(main).buttonLogout.performClick()
        // Logout needs the confirmation dialog's positive button.
        TestHost.latestDialog<AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { main.isFinishing })
        assertEquals(LoginSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(UserInteractor.Cache.user)
        assertTrue(Injection.injectPreferences().readString(Constant.PREFERENCE_TOKEN).isNullOrEmpty())
        // The token is also dropped on the server side, which happens asynchronously, hence the
        // wait.
        assertTrue(TestHost.waitUntil { !AccountSupport.tokens().has(token) })
    }

    /** Scans [text] in the SOS scanner the sheet opens and hands the scanner's answer back. */
    private fun scan(main: MainActivity, sheet: SosQrSheetFragment, text: String): Int {
        // The add button starts ScannerActivity for a result; that request's intent is used to
        // launch the scanner by hand.
        sheet.addButton.performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val scanner = TestHost.launch(ScannerActivity::class.java, request.intent)
        // Reads the scanner's field named callback by reflection, so a QR result can be fed
        // straight to it without decoding a camera frame.
        val callback = ScannerActivity::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        // Whatever the scanner set as its result, accepted or cancelled, is passed back to the
        // main activity as the framework would.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        return shadowOf(scanner).resultCode
    }

    @Test
    fun sosQrIsAssignedFromAScannedSticker() {
        val (main, menu) = openMenu()
        // The QR sheet's add button needs the camera permission already granted.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        menu.view<View>(R.id.buttonQr).performClick()
        val qr = sheet<SosQrSheetFragment>(main)
        // A text of 20 characters or less is not an SOS sticker.
        assertEquals(Activity.RESULT_CANCELED, scan(main, qr, "https://qr.example/1"))
        // "QR" plus up to 18 digits from the clock makes a code, and the full URL built from it is
        // far longer than 20 characters.
        val code = "QR" + System.nanoTime().toString().takeLast(18)
        assertEquals(Activity.RESULT_OK, scan(main, qr, "https://sos.example/s/$code"))
        assertTrue(TestHost.waitUntil { sheetShows(qr, main.getString(R.string.ModalEditProfileVC_add_qr_success)) })
        // Exactly one QR in the cache, on the server and in the sheet's list: the cancelled scan
        // added nothing.
        assertEquals(1, UserInteractor.Cache.user!!.qrs.size)
        assertEquals(1, Accounts.storedUser(UserInteractor.Cache.user!!.email).getJSONArray("qrs").length())
        assertEquals(1, qr.list.adapter!!.itemCount)
    }

    @Test
    fun wayletShowsTheUsersCode() {
        val user = AccountSupport.signUpComplete()
        val waylet = TestHost.launch(WayletActivity::class.java)
        // The screen must show the identifier of the gas_station_code the server stored for this
        // user.
        val expected = Accounts.storedUser(user.email).getJSONObject("gas_station_code").getString("identifier")
        assertEquals(expected, waylet.findViewById<TextView>(R.id.code).text.toString())
    }
}
