/*
 * Exercises crash detection on top of MapRig. In the end-to-end tests, a ride is started, followed
 * by fast locations, a hard accelerometer reading and a stop. From there the app is followed
 * through the countdown sheet tagged "ECTS" to what it writes to the test server: messages,
 * beacons and ride points, read back per user with mine. The remaining tests drive ECTSProcessor,
 * ECTSAccidentView, EctsService and AccidentInteractor directly. Shared state such as
 * AccidentInteractor.Instance and the processor is put back in finally blocks, and MapRig clears
 * it again when it is built.
 */
package com.drareza.map

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.animation.Transformation
import com.drareza.Constant
import com.drareza.TestHost.waitUntil
import com.drareza.libects.ECTSAccidentView
import com.drareza.libects.ECTSListener
import com.drareza.libects.ECTSProcessor
import com.drareza.map.MapRig.Companion.mine
import com.drareza.model.entity.User
import com.drareza.model.interactor.AccidentInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.model.repository.IEctsRepository
import com.drareza.service.Injection
import com.drareza.service.ects.EctsService
import com.drareza.view.activity.MainActivity
import com.drareza.view.fragment.EctsSheetFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccidentTest {

    /**
     * Null before the sheet is shown and again once it has been dismissed.
     */
    private fun sheet(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("ECTS") as? EctsSheetFragment

    /** Rides at 40 km/h, hits [g] and stops: the processor waits 5 s, then averages the speed for 5 s. */
    private fun crash(rig: MapRig, g: Double = 9.0) {
        // Three locations at 40 km/h put the ride above the processor's minimum speed before the
        // hit.
        repeat(3) { rig.fix(40.0) }
        rig.shake(g)
        // This stop and the two after the pause are all at 0 km/h and only 1 m apart, so whatever
        // lands in the averaging window shows a rider who has stopped.
        rig.fix(0.0, 1.0)
        // The condition is never true: this sleeps 6 s, past the 5 s wait, so the next two
        // locations fall inside the averaging phase.
        waitUntil(6_000) { false }
        rig.fix(0.0, 1.0)
        rig.fix(0.0, 1.0)
    }

    /**
     * Waits for the ECTS service to listen to GPS, starts a route, and takes the pause button
     * turning visible as the sign that the ride is under way.
     */
    private fun ride(rig: MapRig, activity: MainActivity) {
        rig.waitForGps()
        val route = rig.map(activity).buttonRoute.ui
        route.layoutStart.performClick()
        assertTrue(waitUntil { route.layoutPause.visibility == View.VISIBLE })
    }

    // Jobs 42 and 43: detection while riding, the 60 s countdown with alarm, then contacts alerted.
    @Test
    fun crashCountsDownThenAlertsContacts() {
        val rig = MapRig()
        val activity = rig.openMap()
        ride(rig, activity)
        crash(rig)

        // 20 s are allowed because crash() alone takes over 6 s, and the sheet only appears after
        // the processor reports the accident.
        assertTrue("countdown shown", waitUntil(20_000) { sheet(activity)?.view != null })
        val sheet = sheet(activity)!!
        // "(5" matches labels from (59) down to (50), so the countdown has started from its full
        // value.
        assertTrue(waitUntil { sheet.buttonCall.text.contains("(5") })
        assertTrue("8 h beacon at detection", waitUntil { mine("beacons", rig.user).any { it.getBoolean("enabled") && it.getInt("minutes") == 480 } })
        // Nothing is sent to contacts while the countdown is still running.
        assertTrue("nothing sent yet", mine("messages", rig.user).isEmpty())

        // Time runs on to the last second.
        AccidentInteractor.Instance.countdown = 1
        assertTrue("message to contacts", waitUntil(5_000) {
            // The alert is recognised by its ACCIDENT_AUTO type and the chat value this test
            // expects.
            mine("messages", rig.user).any { it.getString("type") == Constant.ACCIDENT_AUTO && it.getString("chat") == "6246" }
        })
        // The ride points are uploaded with "accident" as the status of their first point.
        assertTrue("ride points", waitUntil { mine("ects", rig.user).any { it.getJSONArray("points").getJSONObject(0).getString("status") == "accident" } })
        // Once the alert is sent, the sheet hides its button bar to show the after-view.
        assertTrue("after-view", waitUntil { sheet.buttonBar.visibility == View.GONE })
    }

    // Job 44: cancelling the countdown sends nothing to contacts, only the points as "possible".
    @Test
    fun cancelledAlarmAlertsNobody() {
        val rig = MapRig()
        val activity = rig.openMap()
        ride(rig, activity)
        crash(rig)

        assertTrue(waitUntil(20_000) { sheet(activity)?.view != null })
        sheet(activity)!!.buttonCancel.performClick()
        // Cancelling must close the sheet and still upload the ride points, this time marked
        // "possible".
        assertTrue("closed", waitUntil { sheet(activity) == null })
        assertTrue(waitUntil { mine("ects", rig.user).any { it.getJSONArray("points").getJSONObject(0).getString("status") == "possible" } })
        // The condition is never true, so this waits 1.5 s to give any wrongly sent alert time to
        // reach the store before checking that none did.
        waitUntil(1_500) { false }
        assertTrue(mine("messages", rig.user).isEmpty())
        assertFalse(AccidentInteractor.Instance.isOnAccident)
    }

    // Job 45: in the background the countdown runs with a notification; back in the app it shows the same countdown.
    @Test
    fun crashInBackgroundKeepsCountingAndReopens() {
        val rig = MapRig()
        // The activity is built by hand rather than through openMap, so the test holds the
        // controller that can stop and later restart it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(waitUntil { rig.map(activity).buttonRoute.isAttachedToWindow })
        ride(rig, activity)
        // Stopping before crash() puts the whole accident in the background, where no sheet can be
        // shown.
        controller.pause().stop()
        crash(rig)

        val notifications = shadowOf(rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue("notification", waitUntil(20_000) {
            notifications.allNotifications.any { it.channelId == Constant.CHANNEL_NOTIFICATION_ACCIDENT_DETECTED }
        })
        // The countdown keeps ticking below its start even though no sheet exists.
        assertTrue(waitUntil { AccidentInteractor.Instance.countdown < 59 })
        assertEquals(null, sheet(activity))

        controller.restart().resume()
        assertTrue("reopened", waitUntil { sheet(activity)?.view != null })
        val left = AccidentInteractor.Instance.countdown
        // Ticks may pass between reading left and checking the label, so a value one or two below
        // it is accepted.
        assertTrue(waitUntil { sheet(activity)!!.buttonCall.text.contains("(${left - 1})") || sheet(activity)!!.buttonCall.text.contains("(${left - 2})") })
        sheet(activity)!!.buttonCancel.performClick()
        // Cancelling from the reopened sheet ends the accident, so isOnAccident goes back to
        // false.
        assertTrue(waitUntil { !AccidentInteractor.Instance.isOnAccident })
    }

    // Rule: the processor's thresholds (speed, g) and its two outcomes.
    @Test
    fun processorNeedsSpeedAndForceAndTellsAccidentFromFalsePositive() {
        val events = mutableListOf<String>()
        // The 300 ms intervals stand in for the app's own, so each detection cycle ends well
        // within the 5 s waits below.
        val processor = ECTSProcessor.createInstance().minSpeed(15f).gForce(0.8f).speedAccident(5f)
            .possibleAccidentInterval(300).avgSpeedInterval(300)
            .listener(object : ECTSListener {
                override fun onGMaxForceChanged(x: Double, y: Double, z: Double, g: Double) {}
                override fun onPossibleAccidentDetected() { events += "possible" }
                override fun onAccidentDetected() { events += "accident" }
                override fun onFalsePositive(result: Int) { events += "false$result" }
            })
        // Counts live threads named ECTSTimer; the count taken before the test keeps leftovers
        // from other tests out of the final check.
        val timers = { Thread.getAllStackTraces().keys.count { it.name == "ECTSTimer" && it.isAlive } }
        val before = timers()
        try {
            processor.reset()
            // Too slow, then too soft: nothing.
            processor.addLocation(14f, 40.0, -3.7)
            // At 14, below minSpeed 15, even the 9.0 reading is ignored; the 7.9 reading at 40 is
            // too soft to trigger detection.
            processor.addForces(0.0, 0.0, 9.0)
            processor.addLocation(40f, 40.0, -3.7)
            processor.addForces(0.0, 0.0, 7.9)
            assertEquals(emptyList<String>(), events)

            // Hard hit, then riding on: a false positive.
            processor.addForces(0.0, 0.0, 9.0)
            assertEquals(listOf("possible"), events)
            // 30 km/h locations are fed on each poll, so the average stays above speedAccident 5
            // and the cycle ends with FALSEPOSITIVE_SPEED.
            assertTrue(waitUntil(5_000) { processor.addLocation(30f, 40.0, -3.7); events.size == 2 })
            assertEquals("false${ECTSProcessor.FALSEPOSITIVE_SPEED}", events[1])

            // Hard hit, then stopped: an accident.
            processor.reset()
            processor.addLocation(40f, 40.0, -3.7)
            processor.addForces(0.0, 0.0, 9.0)
            // The 2 km/h locations keep the average below 5, so this cycle ends as an accident.
            assertTrue(waitUntil(5_000) { processor.addLocation(2f, 40.0, -3.7); events.size == 4 })
            assertEquals(listOf("possible", "accident"), events.drop(2))
            assertTrue(processor.pointsBefore.all { it.mode == "wait" })

            // Hard hit, then no fix at all while averaging: no records, not an accident.
            processor.reset()
            processor.addLocation(40f, 40.0, -3.7)
            processor.addForces(0.0, 0.0, 9.0)
            // No locations are fed after the hit, so averaging has nothing to work on and the
            // cycle ends with FALSEPOSITIVE_NOSPEEDRECORDS.
            assertTrue(waitUntil(5_000) { events.size == 6 })
            assertEquals(listOf("possible", "false${ECTSProcessor.FALSEPOSITIVE_NOSPEEDRECORDS}"), events.drop(4))
            // Each cycle's timer thread ends with it.
            assertTrue(waitUntil(3_000) { timers() <= before })
        } finally {
            processor.reset()
            // Restores the app's interval constants in place of the 300 ms test values, whether or
            // not the assertions passed.
            processor.possibleAccidentInterval(Constant.ECTS_POSSIBLE_ACCIDENT_INTERVAL).avgSpeedInterval(Constant.ECTS_AVG_INTERVAL)
        }
    }

    // The countdown overlay: taps before start(), two views apart, the arc animating to a new angle.
    @Test
    fun accidentViewTapsAnimatesAndKeepsToItsOwnChildren() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A second view is built first, so hiding it shows that view's lookups find its own "no"
        // button, not another copy.
        val first = ECTSAccidentView(activity, null)
        val view = ECTSAccidentView(activity, null)
        val taps = mutableListOf<String>()
        view.setListener(object : ECTSAccidentView.AccidentListener {
            override fun onYesClick() { taps += "yes" }
            override fun onNoClick() { taps += "no" }
            override fun onElapsedTime() {}
        })
        // A tap before start() still reaches the listener.
        view.findViewById<View>(com.drareza.libects.R.id.yes).performClick()
        first.visibility = View.GONE
        assertEquals(View.VISIBLE, view.findViewById<View>(com.drareza.libects.R.id.no).visibility)

        view.start(activity, 60)
        view.findViewById<View>(com.drareza.libects.R.id.no).performClick()
        assertEquals(listOf("yes", "no"), taps)
        // setAngle animates from the current angle of 0 to 180: at 0 ms the angle is still 0, at
        // 1000 ms it has reached 180, and the view keeps the same animation object.
        view.setAngle(180f)
        val arc = view.animation
        arc.getTransformation(0, Transformation())
        assertEquals(0f, view.angle, 0.01f)
        arc.getTransformation(1_000, Transformation())
        assertEquals(180f, view.angle, 0.01f)
        assertSame(arc, view.animation)
    }

    // The ECTS service takes its location and sensor listeners with it when it goes.
    @Test
    fun destroyedEctsServiceHearsNoMoreFixesOrForces() {
        val rig = MapRig()
        var heard = 0
        rig.service.listener = object : EctsService.EctsListener {
            override fun onLocationChanged(speed: Float, latitude: Double, longitude: Double) { heard++ }
            override fun onSensorChanged(x: Double, y: Double, z: Double) { heard++ }
            override fun onStartForeground() {}
        }
        rig.service.startLocation()
        rig.service.startSensor()
        // The listeners are started and the service is destroyed at once; the location and shake
        // sent after that must reach neither callback.
        rig.service.onDestroy()
        rig.fix(40.0)
        rig.shake(2.0)
        assertEquals(0, heard)
    }

    // Rule: an alert message that fails is reported, not taken as sent, and the next accident counts down in full.
    @Test
    fun failedAlertIsReportedAndNextCountdownStartsInFull() {
        val real = Injection.injectEctsRepository()
        // Delegates everything to the real repository except sendMessage, which always fails with
        // code 500.
        val ects = object : IEctsRepository by real {
            override fun sendMessage(messageId: String, deviceId: String, chatId: String?, time: Long, type: String, text: String,
                latitude: Double, longitude: Double, successListener: (String) -> Unit, errorListener: (Int, String) -> Unit) =
                errorListener(500, "Server error")
        }
        ECTSProcessor.createInstance().reset()
        // The accident runs on a reset processor, with an empty User in UserInteractor.Cache.
        UserInteractor.Cache.user = User()
        val events = mutableListOf<String>()
        val steps = mutableListOf<Int>()
        val complete = object : AccidentInteractor.AccidentCompleteListener {
            override fun onPossibleAccidentSent() {}
            override fun onAccidentSent() { events += "sent" }
            override fun onMessageError(code: Int, message: String) { events += "error $code" }
            override fun onNotReachable() { events += "unreachable" }
        }
        val countdown = object : AccidentInteractor.CountdownListener {
            override fun onCountdownStep(countdown: Int) { steps += countdown }
        }
        val interactor = AccidentInteractor("device", ects)
        try {
            // The countdown runs on to its last second and the alert fails
            interactor.onAccident(countdown, complete)
            AccidentInteractor.Instance.countdown = 1
            assertTrue(waitUntil(5_000) { events.isNotEmpty() })
            // The failure arrives as exactly one error event: the alert is neither reported as
            // sent nor as unreachable.
            assertEquals(listOf("error 500"), events)

            interactor.onAccident(countdown, complete)
            // steps[0] comes from the first accident; the second accident's first step is
            // ECTS_COUNTDOWN - 1, so its countdown started from the full value, not from where the
            // failed one stopped.
            assertTrue(waitUntil(5_000) { steps.size == 2 })
            assertEquals(Constant.ECTS_COUNTDOWN - 1, steps[1])
        } finally {
            // Stops the shared countdown timer and resets the interactor, so no countdown runs on
            // into later tests.
            AccidentInteractor.Instance.timer.cancel()
            interactor.reset()
        }
    }
}
