/*
 * Runs the routes features end to end under Robolectric. It covers recorded and planned routes in
 * the routes tab, the route generator's map, renaming, sharing and deleting on the route screen,
 * following a shared route, opening a route by its code, and the community page in the menu.
 * RouteKit seeds data such as rides and plans with stops, opens the routes tab and waits for list
 * rows; its caches are reset before each test. Tests act on screens or on interactor listeners and
 * wait for asynchronous results with waitUntil. Listener failures throw, so a broken call ends in
 * a timed-out wait or a failed assertion.
 */
package com.drareza.routes

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.TestHost.waitUntil
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Route
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.routes.RouteKit.plan
import com.drareza.routes.RouteKit.stop
import com.drareza.view.activity.CreateRouteActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.RouteActivity
import com.drareza.view.activity.RouteGeneratorActivity
import com.drareza.view.adapter.RouteAdapter
import com.drareza.view.fragment.EditRouteSheetFragment
import com.drareza.view.fragment.WebviewFullscreenSheetFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** One test per routes job (jobs.md area D and 20), through the screens against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class RouteJobsTest {
    /**
     * Start point of the recorded rides, as a latitude to longitude pair.
     */
    private val madrid = 40.4168 to -3.7038

    @Before
    fun setUp() = RouteKit.resetCaches()

    /**
     * getMapAsync delivers the map later, so this waits until both the map and its style are
     * present before the test draws on it or clicks it.
     */
    private fun mapOf(activity: Activity): MapboxMap {
        var map: MapboxMap? = null
        activity.findViewById<MapView>(R.id.map).getMapAsync { map = it }
        assertTrue("map", waitUntil { map != null && map!!.style != null })
        return map!!
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Follows the activity that main just started, then waits until its map has at least one
     * polyline, so the route is drawn before any assertion.
     */
    private fun openRoute(main: Activity): RouteActivity {
        val route = TestHost.follow(main) as RouteActivity
        assertTrue("route drawn", waitUntil { route.mapboxMap?.polylines?.isNotEmpty() == true })
        return route
    }

    /**
     * Stores a planned route of four stops: start, a stop titled Coffee, a station and the end.
     * Tests compare the drawn track and the marker titles against these values.
     */
    private fun madridPlan(name: String) = plan(name,
        stop(MarkerType.START, 40.4168, -3.7038), stop(MarkerType.STOP, 40.60, -3.80, "Coffee"),
        stop(MarkerType.STATION, 40.70, -3.90), stop(MarkerType.END, 40.95, -4.12))

    // Job 26
    @Test
    fun myRoutesShowARecordedRideWithItsDistanceAndTypingFiltersIt() {
        Accounts.signUp()
        // Records a ride over three points. The test relies only on its distance exceeding 500 and
        // on the row showing the ride's own formatted distance.
        val ride = RouteKit.ride(madrid, 40.4200 to -3.7000, 40.4250 to -3.6950)
        val (_, tab) = RouteKit.routesTab()
        val row = RouteKit.rows(tab.myRoutesListFragment!!, 1).single()
        assertTrue(ride.distance > 500)
        assertEquals(ride.distanceFormatted, row.findViewById<TextView>(R.id.textDistance).text.toString())
        val list = tab.myRoutesListFragment!!

        // Filtering, on a worker thread in the app (here run inline), leaves the shown list alone
        ReflectionHelpers.callInstanceMethod<Any>(list.adapter!!.filter, "performFiltering", ClassParameter.from(CharSequence::class.java, "coast"))
        assertEquals(1, list.adapter!!.itemCount)
        // Typing in the search box filters for real; the recorded ride does not match, so the list
        // waits for zero rows.
        tab.view!!.findViewById<EditText>(R.id.textSearch).setText("coast")
        RouteKit.rows(list, 0)
        // A next page that comes in while filtering shows its matching routes
        list.showRoutes(listOf(Route(name = "Coast road")))
        RouteKit.rows(list, 1)
        // A row bound again for a route without a preview drops the picture it showed
        val holder = list.list.findViewHolderForAdapterPosition(0) as RouteAdapter.ViewHolder
        // A red drawable is set by hand. Rebinding position 0, the Coast road route that has no
        // preview, must replace it.
        holder.image.setImageDrawable(ColorDrawable(Color.RED))
        list.adapter!!.bindViewHolder(holder, 0)
        assertFalse(holder.image.drawable is ColorDrawable)

        // Each refresh (as on coming back from a route's screen) builds a new pager; only it listens to the list
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        repeat(2) { list.updateList() }
        assertEquals(1, (listeners.get(list.list) as List<*>).size)
    }

    // Job 27
    @Test
    fun generatorSavesAPlannedRouteWithItsStations() {
        Accounts.signUp()
        val generator = TestHost.launch(RouteGeneratorActivity::class.java)
        val map = mapOf(generator)
        // Two long clicks set the start and the end. After avoid-highway is toggled, a single
        // polyline shows that the route was computed.
        map.performLongClick(LatLng(40.41, -3.70))
        map.performLongClick(LatLng(40.60, -3.90))
        generator.findViewById<View>(R.id.checkAvoidHighway).performClick()
        assertTrue("line", waitUntil { map.polylines.size == 1 })

        // The station tool turns the following long clicks into stations; two are placed 0.01°
        // apart in longitude.
        generator.findViewById<View>(R.id.buttonToolStation).performClick()
        (0..1).forEach { map.performLongClick(LatLng(40.5, -3.8 + it * 0.01)) }

        generator.findViewById<View>(R.id.buttonSave).performClick()
        // Saving stores the route in RouteInteractor.Cache and opens the name sheet tagged TAG.
        // withPoints loads the route's points so the station count and the end points can be
        // checked.
        assertTrue("saved", waitUntil { RouteInteractor.Cache.generatedRoute != null })
        assertTrue("name sheet", generator.supportFragmentManager.findFragmentByTag("TAG") is EditRouteSheetFragment)
        val saved = RouteKit.withPoints(RouteInteractor.Cache.generatedRoute!!)
        assertEquals(2, saved.countStations)
        assertEquals(40.41, saved.startPoint!!.latitude, 1e-6)
        assertEquals(40.60, saved.endPoint!!.latitude, 1e-6)
    }

    // Job 20
    @Test
    fun generatorStartsAtTheMapPointItWasOpenedFor() {
        Accounts.signUp()
        // The generator is opened with latitude and longitude extras. One long click then draws a
        // line whose first point is that opening location, not the clicked point.
        val intent = Intent(RuntimeEnvironment.getApplication(), RouteGeneratorActivity::class.java)
            .putExtra("latitude", 41.38).putExtra("longitude", 2.17)
        val generator = TestHost.launch(RouteGeneratorActivity::class.java, intent)
        val map = mapOf(generator)
        map.performLongClick(LatLng(41.50, 2.30))
        assertTrue("line", waitUntil { map.polylines.size == 1 })
        val first = map.polylines.single().points.first()
        assertEquals(41.38, first.latitude, 1e-5)
        assertEquals(2.17, first.longitude, 1e-5)
    }

    // Job 28
    @Test
    fun webGeneratorClosesAndThePlannedListReloads() {
        Accounts.signUp()
        val (main, tab) = RouteKit.routesTab()
        tab.view!!.findViewById<View>(R.id.tabPlanned).performClick()
        // Waits until the planned list has a view, has been laid out through RouteKit.layOut, and
        // shows the plan button of its empty state.
        assertTrue("empty plan", waitUntil { tab.plannedListFragment?.theView?.let { RouteKit.layOut(tab.plannedListFragment!!) } != null && tab.plannedListFragment!!.buttonPlan.isShown })
        tab.plannedListFragment!!.buttonPlan.performClick()
        // The pending request is peeked before follow, so its intent can be matched when the
        // result is delivered by hand below.
        val request = shadowOf(main).peekNextStartedActivityForResult()
        val web = TestHost.follow(main) as CreateRouteActivity
        // What the web page stores while it is open
        madridPlan("From the web")
        web.findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(web.isFinishing)
        // Delivers the web screen's result to main as the platform would; the planned list then
        // reloads and shows the new plan.
        shadowOf(main).receiveResult(request.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        val row = RouteKit.rows(tab.plannedListFragment!!, 1).single()
        assertEquals("From the web", row.findViewById<TextView>(R.id.textTitle).text.toString())
    }

    // Job 29
    @Test
    fun aPlannedRoutesKmlDrawsItsTrackAndStopsOnTheRouteScreen() {
        Accounts.signUp()
        madridPlan("Sierra")
        val (main, tab) = RouteKit.routesTab()
        tab.view!!.findViewById<View>(R.id.tabPlanned).performClick()
        waitUntil { tab.plannedListFragment?.theView != null }
        RouteKit.rows(tab.plannedListFragment!!, 1).single().performClick()
        val route = openRoute(main)
        // The drawn track has the plan's four stop latitudes in order, and its first longitude
        // matches the start.
        val line = route.mapboxMap!!.polylines.single().points
        assertEquals(listOf(40.4168, 40.60, 40.70, 40.95), line.map { it.latitude })
        assertEquals(-3.7038, line.first().longitude, 1e-9)
        assertEquals("Sierra", text(route, R.id.textTitle))
        assertEquals(4, route.stopsMarkers.size)
        // Stops without a title keep none (not the KML style id)
        assertEquals(listOf("", "Coffee", "", ""), route.stopsMarkers.map { it.title })
        // A planned route offers the import button.
        assertTrue(route.buttonImport.isShown)
    }

    // Job 30
    @Test
    fun aRecordedRouteIsRenamedThenDeletedFromItsScreen() {
        Accounts.signUp()
        RouteKit.ride(madrid, 40.4200 to -3.7000, 40.4250 to -3.6950)
        val (main, tab) = RouteKit.routesTab()
        RouteKit.rows(tab.myRoutesListFragment!!, 1).single().performClick()
        // The start intent is only peeked, so openRoute can still follow it and a second
        // RouteActivity can be built from the same intent.
        val opened = shadowOf(main).peekNextStartedActivity()
        val route = openRoute(main)
        assertEquals(3, route.mapboxMap!!.polylines.single().points.size)
        // A route screen left and come back to holds its receivers once (this one and a second)
        Robolectric.buildActivity(RouteActivity::class.java, opened).setup().pause().resume()
        assertEquals(2, shadowOf(route.application).registeredReceivers.count { it.intentFilter.hasAction(Constant.BROADCAST_ROUTE_REMOVED) })

        var sheet = editSheet(route)
        sheet.editName.setText("Morning loop")
        sheet.buttonSave.performClick()
        assertTrue("renamed", waitUntil { text(route, R.id.textTitle) == "Morning loop" })
        // Sharing now offers the new name
        route.buttonShare.performClick()
        var chooser: Intent? = null
        assertTrue("chooser", waitUntil { shadowOf(route).nextStartedActivity?.also { chooser = it } != null })
        // The chooser wraps the share intent in EXTRA_INTENT; its text contains the new name
        // between ": " and a space.
        assertTrue(chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(": Morning loop "))

        sheet = editSheet(route)
        sheet.buttonDelete.performClick()
        // Deleting asks for confirmation. After yes, the screen finishes with refresh set to true,
        // and fetching page 0 of my routes from the server returns no routes.
        TestHost.latestDialog<android.app.AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue("closed", waitUntil { route.isFinishing })
        assertTrue(shadowOf(route).resultIntent.getBooleanExtra("refresh", false))
        var mine: List<Route>? = null
        RouteKit.interactor().getMyRoutes(0, object : RouteInteractor.OnGetMyRoutesListener {
            override fun onMyRoutesSuccess(routes: List<Route>) { mine = routes }
            override fun onError(message: String) = throw AssertionError(message)
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        assertTrue(waitUntil { mine != null })
        assertEquals(0, mine!!.size)
    }

    /**
     * Taps edit and waits for a sheet that is added and has a view; lastOrNull picks the newest,
     * because a sheet from an earlier edit can still be listed among the fragments.
     */
    private fun editSheet(route: RouteActivity): EditRouteSheetFragment {
        route.buttonEdit.performClick()
        var sheet: EditRouteSheetFragment? = null
        assertTrue("edit sheet", waitUntil {
            sheet = route.supportFragmentManager.fragments.filterIsInstance<EditRouteSheetFragment>().lastOrNull { it.isAdded && it.view != null }
            sheet != null
        })
        return sheet!!
    }

    /**
     * Shares the route through the interactor and waits for the link; any failure callback throws.
     */
    private fun share(route: Route): ShareRouteLink {
        var link: ShareRouteLink? = null
        RouteKit.interactor().shareRoute(route, object : RouteInteractor.OnShareRouteListener {
            override fun onShareSuccess(shareRouteLink: ShareRouteLink) { link = shareRouteLink }
            override fun onError(message: String) = throw AssertionError(message)
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        assertTrue(waitUntil { link != null })
        return link!!
    }

    // Job 31
    @Test
    fun sharingARouteOffersItsLinkInTheShareChooser() {
        Accounts.signUp()
        madridPlan("Coast")
        val (main, tab) = RouteKit.routesTab()
        tab.view!!.findViewById<View>(R.id.tabPlanned).performClick()
        waitUntil { tab.plannedListFragment?.theView != null }
        RouteKit.rows(tab.plannedListFragment!!, 1).single().performClick()
        val route = openRoute(main)
        route.buttonShare.performClick()
        var chooser: Intent? = null
        assertTrue("chooser", waitUntil { shadowOf(route).nextStartedActivity?.also { chooser = it } != null })
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val text = (chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text ends with the route name followed by the page link, whose resource
        // parameter is one or more word characters.
        assertTrue(text, Regex(": Coast http://localhost:3210/pages/travel\\?type=travel_link&resource=\\w+$").containsMatchIn(text))
    }

    // Job 32
    @Test
    fun removingAFollowedRouteFromTheSharedListEmptiesIt() {
        Accounts.signUp()
        // The first account creates and shares the plan. The second signUp switches to a new
        // account, which then follows the route by the resource parameter of the link.
        val link = share(madridPlan("Shared ride"))
        Accounts.signUp()
        var followed: Route? = null
        RouteKit.interactor().followRoute(Uri.parse(link.url).getQueryParameter("resource")!!, object : RouteInteractor.OnFollowRouteListener {
            override fun onFollowRoute(route: Route) { followed = route }
            override fun onError(message: String) = throw AssertionError(message)
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        assertTrue(waitUntil { followed != null })
        val (_, tab) = RouteKit.routesTab()
        tab.view!!.findViewById<View>(R.id.tabShared).performClick()
        waitUntil { tab.sharedListFragment?.theView != null }
        val row = RouteKit.rows(tab.sharedListFragment!!, 1).single()
        // The shared list offers no share button
        assertEquals(View.GONE, row.findViewById<View>(R.id.buttonShare).visibility)
        // Removing asks for confirmation. After yes, the shared list lays out its empty state with
        // the no-shared title.
        row.findViewById<View>(R.id.buttonRemove).performClick()
        TestHost.latestDialog<android.app.AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val shared = tab.sharedListFragment!!
        assertTrue("empty", waitUntil { RouteKit.layOut(shared); shared.layoutEmpty.isShown })
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TravelContainerVC_no_shared_title), shared.textTitle.text.toString())
    }

    /**
     * Opens the add menu and picks its item at position 1. It waits until a new dialog replaces
     * the options, types the code into that dialog's first EditText, and confirms.
     */
    private fun typeCode(tab: com.drareza.view.fragment.RoutesFragment, code: String) {
        tab.view!!.findViewById<View>(R.id.buttonAdd).performClick()
        val options = TestHost.latestDialog<AlertDialog>()!!
        options.listView.performItemClick(null, 1, 1L)
        waitUntil { ShadowDialog.getLatestDialog() !== options }
        val dialog = TestHost.latestDialog<AlertDialog>()!!
        TestHost.find(dialog.window!!.decorView, EditText::class.java)!!.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    // Job 33
    @Test
    fun aRouteFoundByItsCodeOpensAndAnUnknownCodeDoesNot() {
        Accounts.signUp()
        val planned = madridPlan("By code")
        val code = Uri.parse(share(planned).url).getQueryParameter("resource")!!
        val (main, tab) = RouteKit.routesTab()
        // An unknown code shows the not-found message and starts nothing. nextStartedActivity also
        // consumes any pending start, so the next check sees only what the real code starts.
        typeCode(tab, "nonexistent")
        assertTrue("not found", waitUntil { "Travel not found" in TestHost.texts(main.window.decorView) })
        assertTrue(shadowOf(main).nextStartedActivity == null)
        typeCode(tab, code)
        var started: Intent? = null
        assertTrue("opened", waitUntil { shadowOf(main).nextStartedActivity?.also { started = it } != null })
        assertEquals(RouteActivity::class.java.name, started!!.component!!.className)
        // The route screen is started for the search tab; it is then launched with that same
        // intent to check its title.
        assertEquals(Constant.TAB_SEARCH, started!!.getIntExtra("tabId", -1))
        val route = TestHost.launch(RouteActivity::class.java, started!!)
        assertEquals("By code", text(route, R.id.textTitle))
        // Someone else's route can be shared from its screen, not edited.
        assertTrue("share", waitUntil { route.buttonShare.visibility == View.VISIBLE })
        assertEquals(View.GONE, route.buttonEdit.visibility)
    }

    // Job 34
    @Test
    fun theCommunityRoutesPageOpensFromTheMenu() {
        Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        // Selecting the configuration tab shows the menu. Its routes button opens a full-screen
        // web sheet whose WebView must load the community routes URL from resources.
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.configuration
        assertTrue("menu", waitUntil { main.findViewById<View>(R.id.buttonRoutes) != null })
        main.findViewById<View>(R.id.buttonRoutes).performClick()
        var web: WebView? = null
        assertTrue("page", waitUntil {
            val sheet = main.supportFragmentManager.fragments.filterIsInstance<WebviewFullscreenSheetFragment>().firstOrNull()
            web = TestHost.find(sheet?.view, WebView::class.java)
            web != null
        })
        assertEquals(main.getString(R.string.url_community_routes), shadowOf(web!!).lastLoadedUrl)
    }
}
