/*
 * Defines the contract for turn-by-turn navigation. The presenter takes location updates and route
 * progress, can skip a waypoint and recalculates the route from a waypoint list. The view starts
 * navigation with a Mapbox DirectionsRoute and switches between day and night styles. It also
 * shows, moves, connects and disconnects group members on the map.
 */
package com.drareza.contract

import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.Route
import com.mapbox.api.directions.v5.models.DirectionsRoute

interface CustomNavigationContract {
    interface IPresenter {

        /**
         * The start-up map is nullable, so init must handle being called with no key–value data.
         */
        fun init(map: Map<String, String>?)

        fun onRouteProgress(remainingWaypoints: Int)

        fun onLocationChanged(location: Location)

        /**
         * Returns the remaining waypoints as a List<Location>, the same type recalculateRoute
         * accepts, so the result can be passed straight back in.
         */
        fun skipWaypoint(): List<Location>

        fun recalculateRoute(waypoints: List<Location>)

        fun determineSkipButtonVisibility()

        fun onNavigationReady()
    }

    interface IView {

        fun updateLocation(latitude: Double, longitude: Double)

        fun showSkipButton()

        fun hideSkipButton()

        fun setDayMode()

        fun setNightMode()

        fun showStops(route: Route)

        fun showCalculateRouteError()

        fun moveGroupMember(member: GroupMember)

        fun connectGroupMember(member: GroupMember)

        fun disconnectGroupMember(member: GroupMember)

        fun showError(error: String)

        /**
         * DirectionsRoute is the Mapbox Directions API route model that the navigation session is
         * started with.
         */
        fun startNavigation(route: DirectionsRoute)
    }
}
