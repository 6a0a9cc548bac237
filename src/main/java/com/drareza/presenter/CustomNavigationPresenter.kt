/*
 * Turns navigation options from a string map into a route request, then drives the view as route
 * results arrive. `init` must run before `onNavigationReady`, because the flags and start location
 * it parses are what `calculateRoute` receives. `onLocationChanged` keeps that location current
 * for later recalculations. `onRoute` stores the returned waypoints, and `skipWaypoint` trims them
 * using the count that `onRouteProgress` updates, returning what is left for `recalculateRoute`.
 * This presenter is the listener for every route calculation, so `onRoute` and `onError` answer
 * both first and recalculated requests.
 */
package com.drareza.presenter

import com.drareza.contract.CustomNavigationContract
import com.drareza.model.entity.Location
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.NavigationInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UserInteractor
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.directions.v5.models.DirectionsWaypoint
import timber.log.Timber

/**
 * Navigation concrete Presenter class, extending IPresenter interface from
 * CustomNavigationContract class.
 */
class CustomNavigationPresenter(
    private val view: CustomNavigationContract.IView,
    private val navigationInteractor: NavigationInteractor,
    private val appSettingsInteractor: AppSettingsInteractor
)
    :
    CustomNavigationContract.IPresenter,
    NavigationInteractor.CalculateRouteListener {

    private var avoidHighway = false
    private var avoidTolls = false
    private var fromBeginning = true
    private var fromNearestPoint = false
    private var location: Location? = null
    private var remainingWaypoints: Int = 0
    private var waypoints: MutableList<DirectionsWaypoint>? = null

    override fun init(map: Map<String, String>?) {
        if(map != null) {
            // A missing key falls back to "false", and `toBoolean` gives true only for "true" in
            // any case. This means `fromBeginning`, true by default, becomes false whenever a
            // non-null map lacks "fromBeginning".
            avoidHighway = (map["avoidHighway"]?:"false").toBoolean()
            avoidTolls = (map["avoidTolls"]?:"false").toBoolean()
            fromBeginning = (map["fromBeginning"]?:"false").toBoolean()
            fromNearestPoint = (map["fromNearest"]?:"false").toBoolean()
            if(map.containsKey("latitude") && map.containsKey("longitude")) {
                val longitude = map["longitude"]?.toDouble()
                val latitude = map["latitude"]?.toDouble()
                location = Location(latitude!!, longitude!!)
            }
        }
    }

    override fun onError() {
        Timber.e("[NavigationPresenter::calculateRoute@onError]: Error calculating route.")
        view.showCalculateRouteError()
    }

    override fun onRoute(route: DirectionsRoute, waypointList: List<DirectionsWaypoint>?) {
        Timber.i("[NavigationPresenter::calculateRoute@onRoute]: Route success (${route.distance()} Km")
        Timber.i("[NavigationPresenter::calculateRoute@onRoute]: Route success (${waypointList?.size} waypoints")
        if(waypointList != null) {
            this.waypoints?.clear()
            Timber.i("[NavigationPresenter::calculatRoute@onRoute]: Location = ${location?.latitude}, ${this.location?.longitude}")
            this.waypoints = waypointList.toMutableList()
            waypointList.forEach {
                Timber.i("[NavigationPresenter::calculateRoute@onRoute]: Point ${it.location()!!.latitude()}, ${it.location()!!.longitude()}")
            }
            // The remaining count starts at the list size minus one, e.g. 4 waypoints give 3;
            // `onRouteProgress` later overwrites it.
            remainingWaypoints = this.waypoints?.size!! - 1
            determineSkipButtonVisibility()
        }
        // Navigation starts for every route, including one delivered without a waypoint list.
        view.startNavigation(route)
        val importRoute = RouteInteractor.Cache.importRoute
        if(importRoute != null) { // show the stops of an imported route
            view.showStops(importRoute)
        }
    }

    override fun determineSkipButtonVisibility() {
        // Throws if called before `onRoute` has stored a list; the skip button needs at least
        // three waypoints.
        if(waypoints!!.size > 2)
            view.showSkipButton()
        else
            view.hideSkipButton()
    }

    override fun onNavigationReady() {
        Timber.i("[CustomNavigationPresenter::onNavigationReady]: Avoid Highway = $avoidHighway; Avoid Tolls = $avoidTolls; From Nearest Point = $fromNearestPoint; From Beginning = $fromBeginning")
        navigationInteractor
            .calculateRoute(
                avoidHighway,
                avoidTolls,
                fromBeginning,
                fromNearestPoint,
                location,
                this)
    }

    override fun recalculateRoute(waypoints: List<Location>) {
        // Without a cached user nothing is requested and no listener callback follows.
        val user = UserInteractor.Cache.user
        if(user != null) {
            navigationInteractor.calculateRouteByWaypoints(location, waypoints, this)
        }
    }

    override fun skipWaypoint(): List<Location> {
        val wps = mutableListOf<Location>()
        Timber.i("[CustomNavigationPresenter::skipWaypoint]: Current waypoints = ${waypoints?.size}")
        Timber.i("[CustomNavigationPresenter::skipWaypoint]: Remaining waypoints = $remainingWaypoints")
        if(waypoints != null && waypoints?.size!! > 2) {
            // Drops the already passed entries from the front of the stored list, e.g. 5 waypoints
            // with 3 remaining removes 5-3+1 = 3 and returns 2. The stored list is shortened in
            // place, so a later call works from what is left. With two or fewer waypoints an empty
            // list is returned.
            val size = waypoints?.size!! - remainingWaypoints + 1
            for(i in 0 until size) {
                waypoints?.removeAt(0)
            }
            for (waypoint in waypoints!!) {
                val point = waypoint.location()
                // Entries without a location are left out of the result but stay in the stored
                // list.
                if(point == null)
                    continue
                val location = Location(point.latitude(), point.longitude())
                wps.add(location)
            }
        }
        Timber.i("[CustomNavigationPresenter::skipWaypoint]: After waypoints = ${wps.size}")
        return wps
    }

    override fun onLocationChanged(location: Location) {
        // This location becomes the start point passed to `calculateRouteByWaypoints`.
        this.location = location
    }

    override fun onRouteProgress(remainingWaypoints: Int) {
        this.remainingWaypoints = remainingWaypoints
    }
}
