/*
 * Covers the map tab's screens on top of MapRig: the first-run walkthrough and the update sheet,
 * both optional and required and after recreation. It also covers GPS starting without a
 * connection, the battery prompt, the stopped ECTS indicator, and the inbox round trip back to the
 * map. The last test drives BatteryService directly and checks that each new listener gets the
 * current level. The update tests post to /test/update so the test server offers a version, and
 * always post an empty body in finally to withdraw it. Visibility is judged with visible, which
 * looks only at views actually shown.
 */
package com.drareza.map

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.TestHost.waitUntil
import com.drareza.service.BatteryService
import com.drareza.service.IBatteryService
import com.drareza.service.Injection
import com.drareza.util.MapboxUtils
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.NotificationsActivity
import com.drareza.view.dialog.DialogBattery
import com.drareza.view.fragment.UpdateSheetFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MapScreensTest {

    /**
     * Collects the shown views with the given id. A subtree that is not shown is skipped as a
     * whole; in a group, the children are listed first and the group itself last if its id
     * matches.
     */
    private fun visible(view: View, id: Int): List<View> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visible(view.getChildAt(it), id) } + listOfNotNull(view.takeIf { it.id == id })
        else -> listOfNotNull(view.takeIf { it.id == id })
    }

    // Job 14: the first map shows the walkthrough once; GPS starts when it ends.
    @Test
    fun walkthroughShownOnceThenLocationStarts() {
        // The walkthrough preference is left out, so the walkthrough has not been seen yet.
        val rig = MapRig(mapOf(Constant.PREFERENCE_ECTS to true, Constant.PREFERENCE_BATTERY to true))
        val activity = rig.openMap()
        // The preference turns true once the walkthrough starts, which keeps it from showing on
        // the next map.
        assertTrue(waitUntil { Injection.injectPreferences().readBoolean(Constant.PREFERENCE_WALKTHROUGH) == true })
        assertTrue("overlay", waitUntil { visible(activity.window.decorView, R.id.close).isNotEmpty() })
        assertEquals("one step's overlay at a time", 1, visible(activity.window.decorView, R.id.close).size)
        assertNull("no GPS during the walkthrough", rig.service.listener)

        // Each poll taps the close button of whichever step is shown, until the last one ends and
        // the ECTS service gets its GPS listener.
        assertTrue(waitUntil { visible(activity.window.decorView, R.id.close).firstOrNull()?.performClick(); rig.service.listener != null })
    }

    private fun updateSheet(activity: MainActivity): UpdateSheetFragment {
        assertTrue(waitUntil { (activity.supportFragmentManager.findFragmentByTag("UPDATE") as? UpdateSheetFragment)?.view != null })
        return activity.supportFragmentManager.findFragmentByTag("UPDATE") as UpdateSheetFragment
    }

    // Job 23: no sheet for the installed version; an optional update can be ignored, a required one only downloaded.
    @Test
    fun updateSheetOptionalAndRequired() {
        val rig = MapRig()
        val installed = rig.openMap()
        rig.waitForGps()
        // The server offers nothing newer than the installed version, so no sheet appears.
        assertNull(installed.supportFragmentManager.findFragmentByTag("UPDATE"))
        try {
            // The server offers a newer version, optional then required; each map opened asks it
            TestHost.call("POST", "/test/update", JSONObject().put("version", "9.9.9"))
            // Each openMap launches a new MainActivity, which asks the server again.
            val activity = rig.openMap()
            val optional = updateSheet(activity)
            assertEquals(View.VISIBLE, optional.requireView().findViewById<View>(R.id.buttonIgnore).visibility)
            optional.requireView().findViewById<View>(R.id.buttonIgnore).performClick()
            assertTrue(waitUntil { activity.supportFragmentManager.findFragmentByTag("UPDATE") == null })

            TestHost.call("POST", "/test/update", JSONObject().put("version", "9.9.9").put("required", true))
            val forced = rig.openMap()
            val required = updateSheet(forced)
            // A required update hides the ignore button, leaving only the download button.
            assertEquals(View.GONE, required.requireView().findViewById<View>(R.id.buttonIgnore).visibility)
            required.requireView().findViewById<View>(R.id.buttonDownload).performClick()
            // Download opens the store page for the app's own package name.
            assertEquals("market://details?id=${forced.packageName}", shadowOf(forced).nextStartedActivity.dataString)
        } finally {
            TestHost.call("POST", "/test/update", JSONObject())
        }
    }

    // An update sheet rebuilt by a rotation or process restore still answers its buttons.
    @Test
    fun updateSheetSurvivesRecreation() {
        MapRig().openMap()
        try {
            TestHost.call("POST", "/test/update", JSONObject().put("version", "9.9.9"))
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            updateSheet(controller.get())
            // Only the sheet shown before is restored; the recreated map finds no newer version
            TestHost.call("POST", "/test/update", JSONObject())
            controller.recreate()
            val sheet = updateSheet(controller.get())
            sheet.requireView().findViewById<View>(R.id.buttonIgnore).performClick()
            assertTrue(waitUntil { controller.get().supportFragmentManager.findFragmentByTag("UPDATE") == null })
        } finally {
            TestHost.call("POST", "/test/update", JSONObject())
        }
    }

    // Job 23: with the update check unanswered (no connection), the map still starts GPS.
    @Test
    fun gpsStartsWhenTheUpdateCheckCannotReachTheServer() {
        val rig = MapRig()
        // With no active network the update check gets no answer, yet GPS must still start.
        shadowOf(rig.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        rig.openMap()
        rig.waitForGps()
    }

    // Job 24: the battery prompt, not shown again once "remember" is ticked.
    @Test
    fun batteryPromptRemembered() {
        // The battery preference is left out, so the prompt is shown.
        val rig = MapRig(mapOf(Constant.PREFERENCE_WALKTHROUGH to true, Constant.PREFERENCE_ECTS to true))
        val activity = rig.openMap()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is DialogBattery })
        val dialog = TestHost.latestDialog<DialogBattery>()!!
        dialog.checkRemember.isChecked = true
        dialog.buttonOk.performClick()
        // Ticking remember before OK stores PREFERENCE_BATTERY as true.
        assertEquals(true, Injection.injectPreferences().readBoolean(Constant.PREFERENCE_BATTERY))
        rig.waitForGps()

        // A beat stopped while its task sleeps gives no thump after the stop, which shows the disabled circle
        val ects = rig.map(activity).ectsIndicator
        // activate, a 100 ms pause, deactivate, then a 1 s wait: the circle must still show the
        // disabled background after that wait.
        ects.activate()
        waitUntil(100) { false }
        ects.deactivate()
        waitUntil(1000) { false }
        assertEquals(R.drawable.ects_background_transition_disabled, shadowOf(ects.ui.circle.background).createdFromResId)
    }

    // Job 53: the bell opens the inbox; "locate" there puts the point on the map.
    @Test
    fun bellOpensInboxAndLocateComesBackToMap() {
        val rig = MapRig()
        val activity = rig.openMap()
        rig.map(activity).buttonNotifications.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NotificationsActivity::class.java.name, started.intent.component!!.className)

        // Plays the inbox's answer with a location; a map marker within 1e-6 degrees of that
        // latitude shows the point was put on the map.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("latitude", 43.26).putExtra("longitude", -2.93))
        assertTrue(waitUntil { MapboxUtils.mainMap!!.markers.any { Math.abs(it.position!!.latitude - 43.26) < 1e-6 } })
    }

    // Started again after a stop, the battery service tells its new listener the current level.
    @Test
    fun batteryLevelReachesEachNewListener() {
        val app = RuntimeEnvironment.getApplication()
        // A sticky broadcast stays available to receivers registered later, so each start() can
        // learn the level of 70 at once.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 70))
        val battery = BatteryService(app)
        val levels = mutableListOf<String>()
        battery.start(object : IBatteryService.BatteryChangeListener { override fun onBatteryChange(level: Int) { levels += "first $level" } })
        waitUntil(300) { false }
        battery.stop()
        battery.start(object : IBatteryService.BatteryChangeListener { override fun onBatteryChange(level: Int) { levels += "second $level" } })
        waitUntil(300) { false }
        battery.stop()
        // Exactly one report per listener, each with 70, and none reach the first listener after
        // its stop.
        assertEquals(listOf("first 70", "second 70"), levels)
    }
}
