/*
 * Tests the map screen's navigation flows under Robolectric. A searched place or a long-pressed
 * point becomes the destination, a planned route is imported and then followed, and the routing
 * layers reject routes that have too few points. The screen tests call openMap and fix on MapRig,
 * wait on asynchronous map state with waitUntil, then read the intent started for navigation and
 * open it through TestHost.follow to check the navigation map. Markers, camera and polylines are
 * read from the static maps held by MapboxUtils, so these checks need the screen to have set
 * mainMap or navigationMap first. The last two tests call the service and the interactor directly
 * and capture error callbacks.
 */
package com.drareza.map

import android.view.View
import com.drareza.TestHost
import com.drareza.TestHost.waitUntil
import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Route
import com.drareza.model.interactor.NavigationInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.routes.RouteKit
import com.drareza.service.Injection
import com.drareza.util.MapboxUtils
import com.drareza.view.activity.CustomNavigationActivity
import com.drareza.view.activity.RouteActivity
import com.drareza.view.dialog.DialogNavigationStart
import com.drareza.view.fragment.PlaceAutocompleteSheet
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.directions.v5.models.DirectionsWaypoint
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /**
     * Compares each axis within 1e-6 degrees rather than exactly, so a position that picks up
     * rounding on its way into a marker still matches. It throws if mainMap or a marker position
     * is null.
     */
    private fun markerAt(latitude: Double, longitude: Double) =
        MapboxUtils.mainMap!!.markers.any { Math.abs(it.position!!.latitude - latitude) < 1e-6 && Math.abs(it.position!!.longitude - longitude) < 1e-6 }

    // Job 17: a place picked in the search sheet becomes the destination marker, search after search (a new search box each).
    @Test
    fun searchedPlaceBecomesDestination() {
        val rig = MapRig()
        val activity = rig.openMap()
        val map = rig.map(activity)
        // This is a lambda rather than a value because each search click may put a new
        // AutocompleteSupportFragment under the same id, so the lookup has to be repeated each
        // time.
        val places = { activity.supportFragmentManager.findFragmentById(com.drareza.R.id.autocomplete_fragment) as AutocompleteSupportFragment? }
        // Holds the fragment from the previous round, so the wait below succeeds only once a
        // different fragment has taken its place.
        var earlier: AutocompleteSupportFragment? = null
        // Two rounds with places far apart, so the camera check after the loop can tell which
        // selection the map followed.
        for ((latitude, longitude) in listOf(41.4036 to 2.1744, 43.2630 to -2.9350)) {
            map.buttonSearch.performClick()
            assertTrue(waitUntil { places().let { it != null && it !== earlier } })
            earlier = places()
            // Place wants the Google maps LatLng, not the Mapbox LatLng imported above, and here
            // it carries only a position.
            earlier!!.selectPlace(Place.builder().setLatLng(com.google.android.gms.maps.model.LatLng(latitude, longitude)).build())
            assertTrue("marker", waitUntil { markerAt(latitude, longitude) })
        }
        // The camera ends on the second place's latitude, so the last search wins.
        assertEquals(43.2630, MapboxUtils.mainMap!!.cameraPosition.target.latitude, 1e-6)
        assertTrue(waitUntil { map.buttonRoute.ui.layoutNavigation.visibility == View.VISIBLE })
    }

    // The same search sheet closed and shown again opens as the first time.
    @Test
    fun searchSheetShownAgainAfterClosing() {
        val activity = MapRig().openMap()
        // One sheet instance is shown in both rounds, so the second show depends on dismiss
        // leaving the sheet in a state it can be shown from again.
        val sheet = PlaceAutocompleteSheet.createInstance()
        repeat(2) {
            sheet.show(activity.supportFragmentManager, "PLACES")
            // A view with a parent is attached; the null view waited for after dismiss means it
            // was torn down before the next show.
            assertTrue(waitUntil { sheet.view?.parent != null })
            sheet.dismiss()
            assertTrue(waitUntil { sheet.view == null })
        }
    }

    // Job 18: long-press a point, avoid highways, navigate to it and hear the arrival.
    @Test
    fun longPressedPointIsNavigatedTo() {
        val rig = MapRig()
        val activity = rig.openMap()
        rig.waitForGps()
        rig.fix(0.0)
        // The destination is taken from rig.latitude after the fix, 0.01 degrees further north, at
        // a fixed longitude.
        val destination = LatLng(rig.latitude + 0.01, -3.7038)
        MapboxUtils.mainMap!!.performLongClick(destination)
        // This is checked without waiting, so the marker must already exist when performLongClick
        // returns.
        assertTrue(markerAt(destination.latitude, destination.longitude))
        val map = rig.map(activity)
        assertTrue(waitUntil { map.buttonRoute.ui.layoutNavigation.visibility == View.VISIBLE })

        map.buttonRoute.ui.buttonNavigate.performClick()
        // Only the highway box is ticked, which the extras checked below reflect.
        val dialog = TestHost.latestDialog<DialogNavigationStart>()!!
        dialog.checkHighway.isChecked = true
        dialog.buttonStart.performClick()
        // peekNextStartedActivity reads the intent without removing it from the shadow's queue, so
        // it is still there for the follow call below.
        val started = shadowOf(activity).peekNextStartedActivity()
        // The options travel as the strings "true" and "false", not as booleans.
        assertEquals("true", started.getStringExtra("avoidHighway"))
        assertEquals("false", started.getStringExtra("avoidTolls"))

        val navigation = TestHost.follow(activity) as CustomNavigationActivity
        assertTrue("route drawn", waitUntil { MapboxUtils.navigationMap?.polylines?.isNotEmpty() == true })
        // single fails if more than one polyline is drawn. The one line must end on the
        // destination to within 1e-5 degrees.
        val line = MapboxUtils.navigationMap!!.polylines.single().points
        assertEquals(destination.latitude, line.last().latitude, 1e-5)
        // A route with only a destination shows no skip button. The imported route below, which
        // has a middle stop, does show it.
        assertEquals(View.GONE, navigation.buttonSkipWaypoint.visibility)

        // The second value is derived from the same 0.01 offset used to place the destination.
        rig.fix(30.0, 0.01 * 111_320.0)
        // The expected text comes from the app's own string resource, so the check holds in any
        // locale. There may be no TextToSpeech instance before speech starts, hence the safe call.
        assertTrue("spoken", waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == navigation.getString(com.drareza.R.string.navigation_arrived) })
    }

    // Job 19: a planned route imported from its screen is drawn on the map and followed from its beginning, with a skip-waypoint button.
    @Test
    fun importedRouteIsFollowedFromTheBeginning() {
        val rig = MapRig()
        // Cleared first, so the single planned row picked below is the plan made here.
        RouteKit.resetCaches()
        // Three stops on one meridian, from 40.42 to 40.44, with START, STOP and END types.
        RouteKit.plan("Sierra", RouteKit.stop(MarkerType.START, 40.42, -3.70), RouteKit.stop(MarkerType.STOP, 40.43, -3.70),
            RouteKit.stop(MarkerType.END, 40.44, -3.70))
        val (activity, tab) = RouteKit.routesTab()
        rig.waitForGps()
        rig.fix(0.0)
        tab.view!!.findViewById<View>(com.drareza.R.id.tabPlanned).performClick()
        // The result is not asserted; the row lookup below fails on its own if the list never
        // appeared.
        waitUntil { tab.plannedListFragment?.theView != null }
        RouteKit.rows(tab.plannedListFragment!!, 1).single().performClick()
        // nextStartedActivity removes the intent from the queue. The same request both builds
        // RouteActivity and is matched when its result is delivered.
        val request = shadowOf(activity).nextStartedActivity
        // Robolectric does not start the next activity itself, so RouteActivity is built by hand
        // from the captured intent.
        val route = Robolectric.buildActivity(RouteActivity::class.java, request).setup().get()
        assertTrue("route loaded", waitUntil { route.mapboxMap?.polylines?.isNotEmpty() == true })
        route.buttonImport.performClick()
        // Hands RouteActivity's result code and intent back to the launching activity, which the
        // system would otherwise do when it finishes.
        shadowOf(activity).receiveResult(request, shadowOf(route).resultCode, shadowOf(route).resultIntent)
        // A track of three points, one for each planned stop.
        assertTrue("track drawn", waitUntil { MapboxUtils.mainMap!!.polylines.any { it.points.size == 3 } })

        val map = rig.map(activity)
        assertTrue(waitUntil { map.buttonRoute.ui.layoutNavigation.visibility == View.VISIBLE })
        map.buttonRoute.ui.buttonNavigate.performClick()
        // With an imported route, navigating first asks through a list dialog; item 0 is picked,
        // and the extra checked below shows it means from the beginning.
        TestHost.latestDialog<androidx.appcompat.app.AlertDialog>()!!.listView.performItemClick(null, 0, 0)
        val started = shadowOf(activity).peekNextStartedActivity()
        assertEquals("true", started.getStringExtra("fromBeginning"))

        val navigation = TestHost.follow(activity) as CustomNavigationActivity
        assertTrue(waitUntil { MapboxUtils.navigationMap?.polylines?.isNotEmpty() == true })
        // The line ends at the END stop, 40.44.
        assertEquals(40.44, MapboxUtils.navigationMap!!.polylines.single().points.last().latitude, 1e-5)
        assertEquals(View.VISIBLE, navigation.buttonSkipWaypoint.visibility)
    }

    // A route needs two waypoints; none at all is the same error, not a crash.
    @Test
    fun routeWithoutWaypointsReportsNotEnoughWaypoints() {
        val service = Injection.injectNavigationService()
        var error: Int? = null
        // Both avoid flags are false and the waypoint list is empty. The success callback is
        // ignored and only the error code is kept.
        service.calculateRoute(false, false, emptyList(), { _, _ -> }, { error = it })
        assertEquals(service.NAVIGATION_SERVICE_ERROR_NOT_ENOUGH_WAYPOINTS, error)
    }

    // Rule: an imported ride too short to have a start and an end cannot be followed; that is an error, not a crash.
    @Test
    fun importedRouteWithoutEndsIsAnError() {
        RouteKit.resetCaches()
        // A single COORDINATE point, so the import has no START or END stop.
        RouteInteractor.Cache.importRoute = Route(points = arrayListOf(RouteKit.stop(MarkerType.COORDINATE, 40.42, -3.70)))
        val interactor = NavigationInteractor(Injection.injectNavigationService(), Injection.injectLocationService())
        var errors = 0
        val listener = object : NavigationInteractor.CalculateRouteListener {
            override fun onRoute(route: DirectionsRoute, waypointList: List<DirectionsWaypoint>?) {}
            override fun onError() { errors++ }
        }
        val here = Location(40.41, -3.70)
        // Routes from the cached import with here as the current position; this must call onError.
        interactor.calculateRoute(false, false, true, false, here, listener)
        // here plus one waypoint also has to end in onError. Two errors in total means each call
        // reported once; a throw would fail the test instead.
        interactor.calculateRouteByWaypoints(here, listOf(Location(40.43, -3.70)), listener)
        assertEquals(2, errors)
    }
}
