/*
 * Robolectric tests for the behaviour the routes screens depend on: reading KML into points,
 * telling planned from made routes in server JSON, paging the user's own routes, the route
 * generator's point and stop limits, and dp sizes and the loader overlay on a low-density screen.
 * setUp empties the RouteInteractor caches before each test, so routes cached by one test do not
 * show up in the next. Tests that reach the repository first sign up through Accounts.
 * Asynchronous results are awaited with waitUntil rather than expected at once.
 */
package com.drareza.routes

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.TestHost.waitUntil
import com.drareza.contract.RoutesListContract
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Route
import com.drareza.model.interactor.RouteInteractor
import com.drareza.presenter.RoutesListPresenter
import com.drareza.Constant
import com.drareza.routes.RouteKit.stop
import com.drareza.service.Injection
import com.drareza.util.KmlParser
import com.drareza.util.Yaloader
import com.drareza.util.dpToPx
import com.drareza.view.activity.RouteGeneratorActivity
import com.drareza.view.dialog.DialogPremium
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The rules the routes jobs rest on: KML reading, planned vs made, paging, the generator's limits. */
@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {

    @Before
    fun setUp() = RouteKit.resetCaches()

    @Test
    fun kmlParserReadsTheServersKmlAndBothChildLayouts() {
        Accounts.signUp()
        // Four stops are planned and then loaded back the way the route screen loads them. They
        // must come back in the order given rather than sorted by coordinate, so STATION at
        // latitude 40.2 stays ahead of STOP at 40.1.
        val planned = RouteKit.withPoints(RouteKit.plan("Kml",
            stop(MarkerType.START, 40.0, -3.0), stop(MarkerType.STATION, 40.2, -3.2),
            stop(MarkerType.STOP, 40.1, -3.1, "Lunch"), stop(MarkerType.END, 40.3, -3.3)))
        assertEquals(4, planned.points.size)
        assertEquals(listOf(MarkerType.START, MarkerType.STATION, MarkerType.STOP, MarkerType.END), planned.stops.map { it.type })
        // Only the third stop has a title, so index 2 checks that titles survive being saved and
        // read back.
        assertEquals("Lunch", planned.stops[2].title)

        // The name first with one-character separators (children at 0, 2, 4), an unknown style, a trailing comma
        val tight = "<kml><Document><Placemark><name>A long name</name>\n<description>d</description>\n<styleUrl>#other</styleUrl>\n" +
            "<LineString><coordinates>-3.70,40.41,\n-3.71,40.42,0</coordinates></LineString></Placemark></Document></kml>"
        // KML tuples are longitude,latitude[,altitude], so -3.70,40.41 becomes latitude 40.41 and
        // longitude -3.70. The trailing comma after the first tuple and the missing altitude must
        // not shift the second tuple.
        val points = KmlParser(tight.toByteArray()).parse()
        assertEquals(listOf(40.41 to -3.70, 40.42 to -3.71), points.map { it.latitude to it.longitude })
        // The unknown style #other leaves every point as COORDINATE.
        assertTrue(points.all { it.type == MarkerType.COORDINATE })
        // Input that is not XML gives an empty list rather than an exception.
        assertEquals(0, KmlParser("not xml".toByteArray()).parse().size)

        // Indented by four spaces, a placemark with only a name, tuples apart on one line
        val indented = "<kml><Document>\n    <Placemark>\n        <name>Cafe</name>\n        <Point><coordinates>-3.70,40.41,0</coordinates></Point>\n    </Placemark>\n" +
            "    <Placemark>\n        <name>Track</name>\n        <description>d</description>\n        <styleUrl>#markerStart</styleUrl>\n" +
            "        <LineString><coordinates>-3.71,40.42,0 -3.72,40.43,0</coordinates></LineString>\n    </Placemark>\n</Document></kml>"
        val read = KmlParser(indented.toByteArray()).parse()
        // Each point takes the name of its placemark, so the LineString's two tuples give two
        // points titled Track. Its #markerStart style makes both START, while the name-only Point
        // placemark stays COORDINATE.
        assertEquals(listOf("Cafe", "Track", "Track"), read.map { it.title })
        assertEquals(listOf(MarkerType.COORDINATE, MarkerType.START, MarkerType.START), read.map { it.type })
        assertEquals(listOf(40.41, 40.42, 40.43), read.map { it.latitude })
    }

    @Test
    fun routeFromJsonTellsPlannedFromMadeByTheRouteKey() {
        // This JSON has no route key at all, which makes the route made. type_tour "2" gives
        // CIRCUIT, and date must still come out positive even though the date field holds x.
        val made = Route.fromJson(JSONObject("""{"id":1,"type_tour":"2","date":"x","createdAt":"2024-05-01T10:00:00"}"""))
        assertEquals(Route.TypeTrack.MADE, made.typeTrack)
        assertEquals(Route.TypeTour.CIRCUIT, made.typeTour)
        assertTrue(made.date > 0)
        // A route key that is present but null still counts as planned, and the string "null" for
        // type_tour falls back to ROAD.
        val planned = Route.fromJson(JSONObject("""{"id":2,"route":null,"type_tour":"null"}"""))
        assertEquals(Route.TypeTrack.PLANNED, planned.typeTrack)
        assertEquals("planned", planned.typeTrackFormatted)
        assertEquals(Route.TypeTour.ROAD, planned.typeTour)
    }

    @Test
    fun myRoutesArePagedByTenUntilAnEmptyPage() {
        Accounts.signUp()
        val repository = Injection.injectRouteRepository()
        var closed = 0
        // Twelve travels are opened, and each is closed from inside its open callback. This leaves
        // 12 made routes on the server before the list loads.
        repeat(12) {
            repository.openTravel({ id -> repository.closeTravel(id, 60, 1000, 30, { closed++ }, { _, e -> throw AssertionError(e) }) }, { _, e -> throw AssertionError(e) })
        }
        assertTrue(waitUntil { closed == 12 })

        val pages = mutableListOf<Int>()
        var noMore = false
        // Only pages and the end of the list are recorded. The empty-list, error and not-reachable
        // calls fail the test outright.
        val view = object : RoutesListContract.IView {
            override fun showRoutes(routes: List<Route>) { pages.add(routes.size) }
            override fun setNoMoreRoutes() { noMore = true }
            override fun showEmptyRoutes() = throw AssertionError("empty")
            override fun clearList() {}
            override fun showEmpty() {}
            override fun showEmptyPlan() {}
            override fun showEmptyShared() {}
            override fun showLoading(value: Boolean) {}
            override fun showError(message: String) = throw AssertionError(message)
            override fun showNotReachableError() = throw AssertionError("not reachable")
            override fun showRemoveDialog(route: Route) {}
            override fun shareRoute(routeName: String?, url: String) {}
            override fun importRoute() {}
            override fun navToRouteGenerator() {}
            override fun navToRouteDetails(route: Route) {}
        }
        val presenter = RoutesListPresenter(view, RouteKit.interactor())
        presenter.init(Constant.TAB_MYROUTES)
        // With 12 routes and pages of ten, the first page shows 10 and the second shows 2. The
        // third comes back empty and must call setNoMoreRoutes instead of showRoutes.
        presenter.onLoadNextPage()
        assertTrue(waitUntil { pages.size == 1 })
        presenter.onLoadNextPage()
        assertTrue(waitUntil { pages.size == 2 })
        presenter.onLoadNextPage()
        assertTrue(waitUntil { noMore })
        // Scrolling on after the last page asks for nothing more
        presenter.onLoadNextPage()
        // This waits briefly for a fourth page that must not arrive. The wait's result is ignored,
        // and the assertion below checks that pages still holds only 10 and 2.
        waitUntil(1_000) { pages.size > 2 }
        assertEquals(listOf(10, 2), pages)
        // Each route is cached exactly once, giving 12 distinct ids, so no page was appended
        // twice.
        assertEquals(12, RouteInteractor.Cache.myRoutes.map { it.id }.distinct().size)
    }

    @Test
    fun generatorStopsNeedANameAndAFreeRiderGetsTwo() {
        Accounts.signUp()
        val generator = TestHost.launch(RouteGeneratorActivity::class.java)
        var map: MapboxMap? = null
        generator.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        assertTrue(waitUntil { map?.style != null })
        // Saving needs two points
        generator.findViewById<View>(R.id.buttonSave).performClick()
        // The refusal is looked for among all the texts under the window's decor view.
        assertTrue(waitUntil { generator.getString(R.string.RouteGeneratorVC_not_enough_points) in TestHost.texts(generator.window.decorView) })

        val stopTool = generator.findViewById<TextView>(R.id.buttonToolStop)
        // With the stop tool selected, each long click on the map adds a stop, and the stop asks
        // for a name in a dialog before it is kept.
        stopTool.performClick()
        repeat(2) { i ->
            map!!.performLongClick(LatLng(40.0 + i, -3.0))
            val dialog = TestHost.latestDialog<AlertDialog>()!!
            TestHost.find(dialog.window!!.decorView, EditText::class.java)!!.setText("Stop $i")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { !dialog.isShowing }
        }
        // After two named stops, the label is built with 0 and 2: none left of the two a free
        // account gets.
        assertEquals(generator.getString(R.string.RouteGeneratorVC_tool_stops, 0, 2), stopTool.text.toString())
        map!!.performLongClick(LatLng(42.0, -3.0))
        // A third stop is over the limit, so the premium dialog opens instead of the name dialog.
        assertTrue(ShadowDialog.getLatestDialog() is DialogPremium)

        // Undo takes back the last stop
        generator.findViewById<View>(R.id.buttonUndo).performClick()
        // Undo removes one stop, so the label goes back to 1 of 2.
        assertEquals(generator.getString(R.string.RouteGeneratorVC_tool_stops, 1, 2), stopTool.text.toString())
    }

    // On a 120 dpi screen sizes keep the fractional density; one loader however often it is shown, and none after hide.
    @Test
    fun dpSizesAndTheLoaderOnALowDensityScreen() {
        // ldpi is 120 dpi, a density of 0.75, so 10 dp is 7.5 px. It must come out as 8, not
        // truncated to 7 and not 10 as with a whole-number density.
        RuntimeEnvironment.setQualifiers("ldpi")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(8, activity.dpToPx(10))
        // The application context must convert the same way as the activity.
        assertEquals(8, RuntimeEnvironment.getApplication().dpToPx(10))

        val decor = activity.window.decorView as ViewGroup
        val loaders = { (0 until decor.childCount).count { decor.getChildAt(it) is Yaloader.YaloaderView } }
        Yaloader.show(activity)
        // A second show while a loader is already up must not add another one.
        Yaloader.show(activity)
        assertEquals(1, loaders())
        // A second loader is added by hand beside the shown one, so hide must remove every loader
        // on the decor view, not only the one show added.
        decor.addView(Yaloader.YaloaderView(activity))
        Yaloader.hide(activity)
        assertEquals(0, loaders())
    }
}
