package com.drareza.routes

import android.view.View
import com.drareza.R
import com.drareza.TestHost
import com.drareza.TestHost.waitUntil
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.service.Injection
import com.drareza.view.activity.MainActivity
import com.drareza.view.fragment.RoutesFragment
import com.drareza.view.fragment.RoutesListFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue

/** Routes made through the app's own interactors against stubs/server, and the routes tab of the main screen. */
object RouteKit {
    fun interactor() = RouteInteractor(Injection.injectRouteRepository())

    /**
     * RouteInteractor.Cache is one object for the whole process, so without this one test's routes
     * and travel would leak into the next.
     */
    fun resetCaches() {
        RouteInteractor.Cache.apply {
            myRoutes.clear(); plannedRoutes.clear(); sharedRoutes.clear()
            searchedRoute = null; drarezaTravel = null; travel = null; importRoute = null; generatedRoute = null
        }
    }

    /** A ride recorded and closed through LocationInteractor, as the map records one. */
    fun ride(vararg points: Pair<Double, Double>): Route {
        val travels = Injection.injectTravelRepository()
        val location = LocationInteractor(travels, Injection.injectRouteRepository())
        location.startRoute()
        assertTrue("ride started", waitUntil { location.isOnRoute })
        points.forEach { location.locationChanged(20f, it.first, it.second) }
        // Cleared first so the wait below passes only on the route this stop closes, not on one
        // left from an earlier ride.
        RouteInteractor.Cache.travel = null
        location.stopRoute()
        // Both must hold: the closed route is cached and no travel is still open in the
        // repository.
        assertTrue("ride closed", waitUntil { RouteInteractor.Cache.travel != null && travels.getCurrentTravel() == null })
        return RouteInteractor.Cache.travel!!
    }

    fun stop(type: MarkerType, lat: Double, lng: Double, title: String? = null) =
        Point(latitude = lat, longitude = lng, type = type, title = title)

    /** A planned route stored through RouteInteractor.generateRoute, as the generator saves one. */
    fun plan(name: String, vararg stops: Point): Route {
        var planned: Route? = null
        interactor().generateRoute(Route(name = name, typeTrack = Route.TypeTrack.PLANNED, stops = arrayListOf(*stops)),
            object : RouteInteractor.GenerateRouteListener {
                override fun onRouteGenerated(route: Route) { planned = route }
                override fun onError(message: String) = throw AssertionError(message)
                override fun onNotReachable() = throw AssertionError("not reachable")
            })
        assertTrue("route planned", waitUntil { planned != null })
        return planned!!
    }

    /** The route with its points (made) or its KML track, stops and waypoints (planned) loaded, as the route screen loads them. */
    fun withPoints(route: Route): Route {
        var done = false
        interactor().getPoints(route, object : RouteInteractor.OnGetPointsListener {
            override fun onPointsSuccess(points: List<Point>) { done = true }
            override fun onError(message: String) = throw AssertionError(message)
            override fun onNotReachable() = throw AssertionError("not reachable")
        })
        assertTrue("points", waitUntil { done })
        // The listener's list is dropped: getPoints fills the given route itself, which is what
        // the tests then read.
        return route
    }

    /** The main screen with its tracks tab open. */
    fun routesTab(): Pair<MainActivity, RoutesFragment> {
        val main = TestHost.launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.tracks
        var tab: RoutesFragment? = null
        assertTrue("routes tab", waitUntil {
            // Looked up inside the wait, because the tab's fragment and its list view appear only
            // after the item is selected.
            tab = main.supportFragmentManager.fragments.filterIsInstance<RoutesFragment>().firstOrNull()
            tab?.myRoutesListFragment?.theView != null
        })
        return Pair(main, tab!!)
    }

    /** No frames are drawn here, so the list is laid out by hand as the window would (its pages load on layout). */
    fun layOut(list: RoutesListFragment) {
        // Exactly 480 x 2000 px. rows() counts laid-out children, so every row a test waits for
        // must fit in this height.
        list.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.list.layout(0, 0, 480, 2000)
    }

    /** The rows a list shows, once it shows [count] of them. */
    fun rows(list: RoutesListFragment, count: Int): List<View> {
        val recycler = list.list
        assertTrue("$count rows", waitUntil {
            // Laid out again on every poll, since rows loaded after the last pass are not children
            // until the next layout.
            layOut(list)
            recycler.adapter?.itemCount == count && recycler.childCount == count
        })
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }
}
