/*
 * Builds ordered lists of Location waypoints and passes them to
 * MapboxNavigationService.calculateRoute, which reports back through a CalculateRouteListener. The
 * waypoints come from picked points, from the user's position, or from the cached imported route.
 * The flagged calculateRoute overload picks one of two paths: a direct trip from the device's last
 * known position, or a trip that joins the cached route at its start or at the route point nearest
 * the user. Route-following lists sample the route's points so that roughly 22 of them are kept,
 * and MADE tracks are thinned again afterwards. The route-joining and waypoint-replacing calls
 * read RouteInteractor.Cache.importRoute, so that cache must be filled first or the listener gets
 * onError.
 */
package com.drareza.model.interactor

import com.drareza.model.entity.Location
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.service.ILocationService
import com.drareza.service.MapboxNavigationService
import com.drareza.util.SortPlaces
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.directions.v5.models.DirectionsWaypoint
import java.util.Collections
import timber.log.Timber

/**
 * Holds no route state of its own: each request goes to navigationService, and the outcome reaches
 * the caller only through the listener passed in.
 */
class NavigationInteractor(
    private val navigationService: MapboxNavigationService,
    private val locationService: ILocationService
) {

    /**
     * onRoute receives the Mapbox route and its waypoint list, which may be null; onError carries
     * no detail about the failure.
     */
    interface CalculateRouteListener {
        fun onRoute(route: DirectionsRoute, waypointList: List<DirectionsWaypoint>?)
        fun onError()
    }

    fun calculateRoute(
        avoidHighway: Boolean,
        waypoints: List<Point>,
        listener: CalculateRouteListener
    ) {
        // Keeps the picked points in order as the full waypoint list; avoidTolls is always sent as
        // false on this path.
        val wp = ArrayList<Location>()
        for (p in waypoints) {
            wp.add(Location(p.latitude, p.longitude))
        }
        navigationService.calculateRoute(
            avoidHighway, false, wp,
            { directions, list -> listener.onRoute(directions, list) }, { listener.onError() }
        )
    }

    /**
     * When both fromBeginning and fromNearest are set, the nearest-point path wins, because
     * calculateRouteToRoute checks fromNearestPoint first.
     */
    fun calculateRoute(
        avoidHighway: Boolean, avoidTolls: Boolean,
        fromBeginning: Boolean, fromNearest: Boolean,
        location: Location?, listener: CalculateRouteListener
    ) {
        Timber.i(
            "[NavigationInteractor::calculateRoute]: " + avoidHighway + ", " + avoidTolls + ", " + fromBeginning + ", " + fromNearest + ", "
                    + location?.latitude + ", " + location?.longitude
        )

        // A null location ends the call with onError before any service request is made.
        if (location == null) {
            Timber.e("[NavigationInteractor::calculateRoute]: User location was not defined.")
            listener.onError()
            return
        }

        // With neither flag set, the route goes from the device's last known position to the location.
        if (!fromBeginning && !fromNearest) {
            // With no last fix, the origin falls back to location itself, so the request goes from
            // location to location.
            val origin = locationService.getLastLocation()?.let { Location(it.latitude, it.longitude) } ?: location
            calculateRouteToPoint(avoidHighway, avoidTolls, origin, location, listener)
        } else {
            // avoidHighway and avoidTolls are not passed on this path; calculateRouteToRoute
            // always sends false for both.
            val route = RouteInteractor.Cache.importRoute
            if (route == null) {
                Timber.e("[NavigationInteractor::calculateRoute]: Route was not found.")
                listener.onError()
                return
            }
            calculateRouteToRoute(location, route, fromBeginning, fromNearest, listener)
        }
    }

    private fun calculateRouteToRoute(
        userLocation: Location,
        route: Route,
        fromBeginning: Boolean,
        fromNearestPoint: Boolean,
        listener: CalculateRouteListener
    ) {
        Timber.i(
            java.lang.String.format(
                "[NavigationInteractor::calculateRouteToRoute]: Origin = %s; %s, %s",
                userLocation,
                fromBeginning.toString(),
                fromNearestPoint.toString()
            )
        )

        val waypoints =
            if (fromNearestPoint) getWaypointsFromNearestPoint(userLocation, route) else getWaypointsFromBeginning(
                userLocation,
                route
            )

        // A route without a start or end point gives no waypoints to follow.
        if (waypoints.isEmpty()) {
            listener.onError()
            return
        }

        val wp = ArrayList<Location>()

        // For MADE tracks it keeps the first and last waypoints plus the inner ones at even
        // indices. Example: waypoints 0..5 give i = 1..4, which keeps 2 and 4, so wp = 0, 2, 4, 5.
        if (route.typeTrack == Route.TypeTrack.MADE) {
            wp.add(waypoints.first())
            for (i in 1 until waypoints.size - 1) {
                if (i % 2 == 0) wp.add(waypoints.get(i))
            }
            wp.add(waypoints.last())
        } else {
            wp.addAll(waypoints)
        }



        navigationService.calculateRoute(
            false, false, wp,
            { directions, list -> listener.onRoute(directions, list) }, { listener.onError() }
        )
    }


    private fun calculateRouteToPoint(
        avoidHighway: Boolean, avoidTolls: Boolean, userLocation: Location,
        destination: Location, listener: CalculateRouteListener
    ) {
        Timber.i(
            java.lang.String.format(
                "[NavigationInteractor::calculateRouteToPoint]: Origin = %s; Destination = %s",
                userLocation, destination
            )
        )

        // The request is only origin then destination, with no intermediate points.
        val waypoints = getWaypoints(userLocation, destination)
        navigationService.calculateRoute(
            avoidHighway, avoidTolls, waypoints,
            { directions, list -> listener.onRoute(directions, list) }, { listener.onError() }
        )
    }

    /**
     * Gives the straight-line distance in meters through android.location.Location.distanceTo; the
     * provider strings are only labels.
     */
    private fun calculateDistance(location: Location, dest: Location): Float {
        val loc1 = android.location.Location("l0")
        loc1.latitude = location.latitude
        loc1.longitude = location.longitude
        val loc2 = android.location.Location("l1")
        loc2.latitude = dest.latitude
        loc2.longitude = dest.longitude
        return loc1.distanceTo(loc2)
    }

    /**
     * Builds the location (when non-null), then the given waypoints minus their last entry, then
     * the cached route's end point. Example: L with [A, B, C] gives [L, A, B, end].
     */
    fun calculateRouteByWaypoints(
        location: Location?, waypoints: List<Location>,
        listener: CalculateRouteListener
    ) {
        val route = RouteInteractor.Cache.importRoute
        if (route == null || route.endPoint == null) {
            Timber.e("[NavigationInteractor::calculateRoute]: Route or its end point was not found.")
            listener.onError()
            return
        }
        //calcula ruta desde la posicion actual a un nuevo destino

        val routeWaypoints = ArrayList<Location>()

        if (location != null)
            routeWaypoints.add(location)

        routeWaypoints.addAll(waypoints)
        routeWaypoints.removeAt(routeWaypoints.size - 1) //quito el destino ultimo
        //agrego el destino de la ruta original

        routeWaypoints.add(Location(route.endPoint!!.latitude, route.endPoint!!.longitude))

        navigationService.calculateRoute(
            false, false,
            routeWaypoints, { route, list -> listener.onRoute(route, list) },
            { listener.onError() }
        )
    }


    /**
     * Bubble-sorts a copy of the points, swapping a pair when the current point is closer to
     * location than the next one. The result therefore runs from farthest to nearest. Passes
     * repeat until one pass makes no swap.
     */
    private fun sortPoints(points: ArrayList<Point>, location: Location): ArrayList<Point> {
        Timber.i("[NavigationInteractor::sortPoints]")
        val sortedPoints = ArrayList<Point>()
        sortedPoints.addAll(points)
        var sorted = false

        while (!sorted) {
            Timber.i("[NavigationInteractor::sortPoints]: sorted = $sorted")
            sorted = true
            val end = sortedPoints.size - 1
            var i = 0
            while (i < end) {
                Timber.i("[NavigationInteractor::sortPoint]: checking $i with ${i + 1}")
                val currentLocation = Location(sortedPoints[i].latitude, sortedPoints[i].longitude)
                val nextLocation = Location(sortedPoints[i + 1].latitude, sortedPoints[i + 1].longitude)
                if (calculateDistance(currentLocation, location) < calculateDistance(nextLocation, location)) {
                    val p = sortedPoints[i]
                    sortedPoints[i] = sortedPoints[i + 1]
                    sortedPoints[i + 1] = p
                    sorted = false
                    Timber.i("[NavigationInteractor::sortPoint]: exchanging $i with ${i + 1}")
                }
                i++
            }
        }

        return sortedPoints
    }

    /*
        gets the waypoints from nearest point using the currentlocation
     */
    private fun getWaypointsFromNearestPoint(
        currentLocation: Location,
        route: Route
    ): java.util.ArrayList<Location> {
        val waypoints = java.util.ArrayList<Location>()
        val startPoint = route.startPoint
        val endPoint = route.endPoint

        // An empty result makes calculateRouteToRoute report onError.
        if (startPoint == null || endPoint == null)
            return waypoints

        val routePoints = arrayListOf<Point>()

        // Explicit route waypoints are preferred; the raw track points are used only when the
        // route has none.
        if (route.waypoints.isEmpty())
            routePoints.addAll(route.points)
        else
            routePoints.addAll(route.waypoints)

        //aca mando orden los puntos por cercano segun ubicacion actual
        val sortedPoints = arrayListOf<Point>()
        sortedPoints.addAll(routePoints)
        // The first element after sorting with SortPlaces relative to currentLocation is taken as
        // the nearest point.
        Collections.sort(sortedPoints, SortPlaces(currentLocation))

        //tomo el primer punto cercano despues de ordenar
        val nearestPoint = sortedPoints.first()

        //busco el indice del punto en los puntos de la ruta
        val indexpoints = ArrayList<IndexPoint>()
        var i = 0
        var add = false
        // Starting at the first element equal to nearestPoint, collects it and every later point
        // in route order, each with its index.
        for (p in routePoints) {
            if (nearestPoint == p) add = true
            if (add) {
                indexpoints.add(IndexPoint(p, i))
            }
            i++
        }

        val rpoints = ArrayList<Point>()
        // The nearest point's own index is the lower bound, so only points after it are kept.
        // Example: collected indices 3..7 give rpoints from indices 4..7.
        val index = indexpoints.first()?.index ?: -1
        for (ip in indexpoints) {
            if (ip.index > index && ip.point != null) {
                val point = ip.point as Point
                rpoints.add(point)
            }
        }

        waypoints.add(Location(currentLocation.latitude, currentLocation.longitude)) //el primero es el origen
        Timber.i("[NavigationInteractor::getWaypointsFromNearestPoint]: ${currentLocation.latitude}, ${currentLocation.longitude}")

        // The point right after the nearest one is added unconditionally, so sampling below starts
        // at the next stride.
        if(!rpoints.isEmpty()) {
            waypoints.add(Location(rpoints.first().latitude, rpoints.first().longitude))
            Timber.i("[NavigationInteractor::getWaypointsFromNearestPoint]: ${rpoints.first().latitude}, ${rpoints.first().longitude}")
        }


        //agrego un waypoint cada ceil(n / 22) puntos
        val skip = Math.ceil(rpoints.size / 22.toDouble()).toInt()

        // Adds rpoints at k = skip, 2·skip, and so on. Example: 50 points give skip = ceil(50/22)
        // = 3, so k = 3, 6, …, 48 adds 16 points. When rpoints is empty there is no iteration.
        i = skip
        for ((k, p) in rpoints.withIndex()) {
            if (k == i) {
                waypoints.add(Location(p.latitude, p.longitude))
                i += skip
            }
        }

        //agrego el ultimo punto
        waypoints.add(Location(endPoint.latitude, endPoint.longitude))
        Timber.i("[NavigationInteractor::getWaypointsFromNearestPoint]: ${endPoint.latitude}, ${endPoint.longitude}")

        return waypoints
    }

    private fun getWaypointsFromBeginning(
        currentLocation: Location,
        route: Route
    ): java.util.ArrayList<Location> {
        // Order: user position, route start, intermediate points, then route end.
        val waypoints = java.util.ArrayList<Location>()
        val startPoint = route.startPoint
        val endPoint = route.endPoint

        if (startPoint == null || endPoint == null)
            return waypoints

        waypoints.add(Location(currentLocation.latitude, currentLocation.longitude)) //el primero es el origen
        waypoints.add(Location(startPoint.latitude, startPoint.longitude)) //luego el inicio de la ruta

        //sin waypoints, agrego un punto cada ceil(n / 22) puntos de la ruta
        val skip = Math.ceil(route.points.size / 22.toDouble()).toInt()

        // Without explicit waypoints, samples route.points at k = skip, 2·skip, and so on.
        // Example: 100 points give skip 5, so k = 5 … 95 adds 19 points, making 22 with origin,
        // start and end.
        if (route.waypoints.isEmpty()) {
            var i = skip
            for ((k, p) in route.points.withIndex()) {
                if (k == i) {
                    waypoints.add(Location(p.latitude, p.longitude))

                    i += skip
                }
            }
        } else {
            // Explicit route waypoints are all used unthinned, and skip is ignored.
            for (p in route.waypoints) {
                waypoints.add(Location(p.latitude, p.longitude))
            }
        }

        //agrego el ultimo punto
        waypoints.add(Location(endPoint.latitude, endPoint.longitude))
        Timber.i("[NavigationInteractor::getWaypointsFromBeginning]: waypoints: ${waypoints.size}")

        return waypoints
    }


    private fun getWaypoints(currentLocation: Location, destination: Location): ArrayList<Location> {
        Timber.i("[NavigationInteractor::getWaypoints]")
        val waypoints = ArrayList<Location>()

        waypoints.add(currentLocation)
        waypoints.add(destination)

        return waypoints
    }

    /**
     * Pairs a route point with its position in routePoints, so points after the nearest one can be
     * picked by index.
     */
    inner class IndexPoint(var point: Point?, var index: Int)
}
