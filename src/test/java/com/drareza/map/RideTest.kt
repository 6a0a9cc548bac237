/*
 * Tests ride recording on the main map. It covers the live speed, camera and force readouts,
 * starting, pausing and finishing a ride by hand or by itself, recovering a ride left open,
 * sending stored points to the server in blocks, and the local travel store with its schema
 * migration. The screen tests feed fixes and shakes through MapRig and wait for the layouts to
 * switch between start, pause and continue. They then check the server through mine, which returns
 * the user's travels. Point counts asserted on the server match the number of fixes given while
 * the ride was running. The batching test wraps the real route repository so it can record block
 * sizes and cut the connection.
 */
package com.drareza.map

import android.view.View
import com.drareza.Constant
import com.drareza.TestHost
import com.drareza.TestHost.waitUntil
import com.drareza.map.MapRig.Companion.mine
import com.drareza.model.entity.Travel
import com.drareza.model.entity.TravelPoint
import com.drareza.model.entity.TravelPointStatus
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.repository.IRouteRepository
import com.drareza.model.repository.database.DatabaseTravelRepository
import com.drareza.service.Injection
import com.drareza.service.RealmDatabaseMigration
import com.drareza.util.MapboxUtils
import com.drareza.view.activity.MainActivity
import com.drareza.view.dialog.DialogFinishTravel
import io.realm.DynamicRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideTest {

    /**
     * Looked up fresh on each call, since the dialog may not be shown yet when a test first asks.
     */
    private fun finishDialog() = TestHost.latestDialog<DialogFinishTravel>()

    // Job 13: own position, speedometer and g-meter.
    @Test
    fun liveMapFollowsPositionSpeedAndForces() {
        val rig = MapRig()
        val map = rig.map(rig.openMap())
        rig.waitForGps()

        rig.fix(40.0)
        // The 0.5 tolerance allows for rounding between the fix's speed and the speedometer's
        // float.
        assertEquals(40f, map.speedometer.speed, 0.5f)
        assertEquals(rig.latitude, MapboxUtils.mainMap!!.cameraPosition.target.latitude, 1e-6)

        // The g-meter runs with the ride.
        map.buttonRoute.ui.layoutStart.performClick()
        // The pause layout showing means the ride is running, which the g-meter needs.
        assertTrue(waitUntil { map.buttonRoute.ui.layoutPause.visibility == View.VISIBLE })
        rig.shake(1.3)
        // The regex takes a point or a comma as the decimal mark, so 1.30 and 1,30 both pass.
        assertTrue(map.textForces.text.toString(), map.textForces.text.contains(Regex("1[.,]30")))
        // The maximum is shown in the same unit as the current force.
        assertTrue(map.textGMax.text.toString(), map.textGMax.text.contains(Regex("1[.,]30")))
    }

    // Job 15: start, pause, continue and finish by hand; the ride ends up on the server.
    @Test
    fun recordRideByHand() {
        val rig = MapRig()
        val map = rig.map(rig.openMap())
        rig.waitForGps()
        val route = map.buttonRoute.ui

        route.layoutStart.performClick()
        assertTrue(waitUntil { route.layoutPause.visibility == View.VISIBLE })
        // Three fixes now and two after continuing make the five points expected on the server.
        repeat(3) { rig.fix(40.0) }
        route.layoutPause.performClick()
        assertTrue(waitUntil { route.layoutContinue.visibility == View.VISIBLE })
        route.buttonContinue.performClick()
        assertTrue(waitUntil { route.layoutPause.visibility == View.VISIBLE })
        repeat(2) { rig.fix(40.0) }
        route.layoutPause.performClick()
        // Finish is pressed from the paused state and then confirmed in the finish dialog.
        route.buttonFinish.performClick()
        finishDialog()!!.buttonFinish.performClick()

        // Uploading can be slow, hence 15 s. The server copy must be closed, hold all five points
        // and have a preview.
        assertTrue("closed with its points and preview", waitUntil(15_000) {
            mine("travels", rig.user).any { it.getBoolean("closed") && it.getJSONArray("points").length() == 5 && !it.isNull("preview") }
        })
        assertTrue(waitUntil { route.layoutStart.visibility == View.VISIBLE })
        // Once the ride is on the server, no travel is left in the local database.
        assertTrue("local ride removed", Injection.injectDatabase().getTravels().isEmpty())
    }

    // Job 16: a ride left open when the app died is paused and offered for closing on the next start.
    @Test
    fun unfinishedRideIsOfferedAfterRestart() {
        val rig = MapRig()
        // Built by hand rather than through openMap, so the controller can be paused, stopped and
        // destroyed below while the ride is still open.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitUntil { MapboxUtils.mainMap != null })
        rig.waitForGps()
        val firstMap = rig.map(first.get())
        firstMap.buttonRoute.ui.layoutStart.performClick()
        assertTrue(waitUntil { firstMap.buttonRoute.ui.layoutPause.visibility == View.VISIBLE })
        repeat(3) { rig.fix(40.0) }
        first.pause().stop().destroy()
        // Cleared so nothing after this reads the destroyed screen's map.
        MapboxUtils.mainMap = null

        val map = rig.map(rig.openMap())
        // The finish dialog and the paused state must both appear without any user action.
        assertTrue("finish offered", waitUntil { finishDialog()?.isShowing == true })
        assertTrue("paused", waitUntil { map.buttonRoute.ui.layoutContinue.visibility == View.VISIBLE })
        finishDialog()!!.buttonFinish.performClick()
        // Three points, from the three fixes given before the first screen was destroyed.
        assertTrue(waitUntil(15_000) {
            mine("travels", rig.user).any { it.getBoolean("closed") && it.getJSONArray("points").length() == 3 }
        })
    }

    // Rule: more than 3 fixes at >= 15 km/h start a ride; 10 s without a fix pause it.
    @Test
    fun rideStartsAndPausesByItself() {
        val rig = MapRig()
        val route = rig.map(rig.openMap()).buttonRoute.ui
        rig.waitForGps()

        // A fix below 15 km/h does not count toward starting.
        rig.fix(10.0)
        // Exactly three fast fixes is not more than three, so no ride yet.
        repeat(3) { rig.fix(40.0) }
        // Gives the app time to act on the fixes; the condition never holds and the result is
        // ignored.
        TestHost.waitUntil(500) { false }
        assertTrue("not yet", mine("travels", rig.user).isEmpty())
        // The fourth fast fix passes the threshold: the ride starts and one travel appears on the
        // server.
        rig.fix(40.0)
        assertTrue("started", waitUntil { route.layoutPause.visibility == View.VISIBLE && mine("travels", rig.user).size == 1 })
        // No more fixes arrive, so within 13 s the 10 s rule must pause the ride.
        assertTrue("paused", waitUntil(13_000) { route.layoutContinue.visibility == View.VISIBLE })
    }

    // Rule: points go up only from 500 stored, in blocks of 500.
    @Test
    fun pointsAreSentInBlocksOf500() {
        val rig = MapRig()
        val real = Injection.injectRouteRepository()
        val blocks = mutableListOf<Int>()
        var offline = false
        // Delegates every call to the real repository except sendPoints.
        val routes = object : IRouteRepository by real {
            override fun sendPoints(points: List<TravelPoint>, successListener: (Boolean) -> Unit, errorListener: (Int, String) -> Unit) {
                // While offline, reports unreachable without reaching the real repository or
                // recording a block.
                if (offline) return errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
                blocks += points.size
                real.sendPoints(points, successListener, errorListener)
            }
        }
        // Built on the wrapper, so every block the interactor sends passes through it.
        val interactor = LocationInteractor(DatabaseTravelRepository(), routes)
        var result = ""
        val listener = object : LocationInteractor.CheckPointsListener {
            override fun onPointsSent() { result = "sent" }
            override fun onNoEnoughPoints() { result = "wait" }
            override fun onError(message: String) { result = message }
            override fun onNotReachable() { result = "unreachable" }
        }
        interactor.startRoute()
        assertTrue(waitUntil { interactor.isOnRoute })

        // 499 stored points is one short of 500, and the "wait" answer is read straight away, so
        // it comes back synchronously.
        repeat(499) { interactor.locationChanged(40f, 40.0 + it * 1e-4, -3.7) }
        interactor.checkPoints(listener)
        assertEquals("wait", result)
        // 502 more make 1001 points, sent as blocks of 500, 500 and a last block holding the
        // remaining 1.
        repeat(502) { interactor.locationChanged(40f, 41.0 + it * 1e-4, -3.7) }
        interactor.checkPoints(listener)
        assertTrue(waitUntil(15_000) { result == "sent" })
        assertEquals(listOf(500, 500, 1), blocks)
        // Every sent point has left the READY status.
        assertEquals(0, DatabaseTravelRepository().getAllPointsByStatus(TravelPointStatus.READY).size)
        assertEquals(1001, mine("travels", rig.user).single().getJSONArray("points").length())

        // A block that cannot go up is reported, and its point stays to be sent
        offline = true
        // One new point, to be sent while offline.
        interactor.locationChanged(40f, 42.0, -3.7)
        // forceSendPoints tries even a single point, and the unreachable answer is read straight
        // after the call.
        interactor.forceSendPoints(listener)
        assertEquals("unreachable", result)
        // The failed point is still READY, so a later send can pick it up.
        assertEquals(1, DatabaseTravelRepository().getAllPointsByStatus(TravelPointStatus.READY).size)
        // Ends the route started above.
        interactor.pauseRoute()
    }

    // The travel store keeps a travel's fields, and a database two versions old is upgraded in full.
    @Test
    fun travelStoreKeepsTheTravelAndUpgradesOldSchemas() {
        val database = Injection.injectDatabase()
        // The id 9001 picks this travel out of any others in the store.
        database.saveTravel(Travel().apply { id = 9001; time = 1_700_000_000L; distance = 12.5 })
        val stored = database.getTravels().single { it.id == 9001 }
        // Removed right after reading, so other tests do not see it.
        database.removeTravel(9001)
        assertEquals(1_700_000_000L, stored.time)
        assertEquals(12.5, stored.distance, 0.0)

        // A dynamic realm with only a Travel class is the oldest schema, version 0.
        val realm = DynamicRealm().apply { schema.create("Travel") }
        // Migrating from 0 to 2 in one call must apply every step up to 2; PhoneContact existing
        // afterwards shows this.
        RealmDatabaseMigration().migrate(realm, 0, 2)
        assertNotNull(realm.schema["PhoneContact"])
    }
}
