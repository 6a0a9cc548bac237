package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.RouteGeneratorContract
import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.interactor.NavigationInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UserInteractor
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.directions.v5.models.DirectionsWaypoint
import com.mapbox.core.constants.Constants
import com.mapbox.geojson.utils.PolylineUtils
import timber.log.Timber

/**
 * Plans a route on the map. While editing, route.points holds the route points in order (the first
 * is the start, the last the end) and route.stops only the named stops and gas stations; the start
 * and end stops and the waypoints are built from the points when saving.
 *
 * routeId > 0 edits that planned route; startLocation, when given, becomes the first point.
 */
class RouteGeneratorPresenter(
    private val view: RouteGeneratorContract.IView,
    private val routeInteractor: RouteInteractor,
    private val navigationInteractor: NavigationInteractor,
    private val routeId: Int,
    private val startLocation: Location?
) : RouteGeneratorContract.IPresenter, RouteInteractor.GenerateRouteListener, NavigationInteractor.CalculateRouteListener {

    /**
     * Selects what a long click adds and what undo removes.
     */
    private enum class Tool { POINT, STOP, STATION }

    // Every point is sent to the Directions API, which takes at most 25 coordinates per request.
    private val MAX_POINTS = 25
    // Stops and stations are not routed through, so their limits only separate free from premium.
    private val FREE_STOPS = 2
    private val FREE_STATIONS = 2
    private val PREMIUM_STOPS = 10
    private val PREMIUM_STATIONS = 10

    private var route = Route(typeTrack = Route.TypeTrack.PLANNED)
    private var tool = Tool.POINT
    private var avoidHighway = false
    /**
     * True while there are changes the server has not got; exiting then asks first.
     */
    private var unsaved = false

    /**
     * Without a cached user the free limits apply.
     */
    private val isPremium: Boolean
        get() = UserInteractor.Cache.getUser()?.isPremium() == true

    private val stopsLimit: Int
        get() = if (isPremium) PREMIUM_STOPS else FREE_STOPS

    private val stationsLimit: Int
        get() = if (isPremium) PREMIUM_STATIONS else FREE_STATIONS

    override fun onMapReady() {
        Timber.i("[RouteGeneratorPresenter::onMapReady]: routeId = $routeId")
        // The planned route was loaded with its points by the route screen that opened this one.
        val edited = if (routeId > 0) routeInteractor.findRouteById(routeId, Constant.TAB_PLANNED) else null

        if (edited != null) {
            // Start, waypoints and end are joined back into one ordered list; a missing start or
            // end is just left out.
            val points = ArrayList<Point>()
            edited.startPoint?.let { points.add(it) }
            points.addAll(edited.waypoints)
            edited.endPoint?.let { points.add(it) }
            // The copy keeps id, name, type and comment, so saving replaces the same route.
            route = edited.copy(
                points = ArrayList(points.map { Point(latitude = it.latitude, longitude = it.longitude, type = MarkerType.WAYPOINT) }),
                stops = ArrayList(edited.stops.filter { it.type == MarkerType.STOP || it.type == MarkerType.STATION }),
                waypoints = ArrayList(),
                polyline = ArrayList()
            )
        } else if (startLocation != null) {
            // The camera goes to this first point when its marker is drawn below.
            route.points.add(Point(latitude = startLocation.latitude, longitude = startLocation.longitude, type = MarkerType.WAYPOINT))
            // A route begun from a location is new, so leaving asks before it is lost.
            unsaved = true
        } else {
            view.showUserLocation()
        }

        route.points.forEach { view.addMapWaypoint(it, false) }
        route.stops.forEach {
            if (it.type == MarkerType.STATION) view.addMapStation(it, false) else view.addMapStop(it, false)
        }

        // E.g. an edited route with 5 points shows 20 left.
        view.updateLeftPoints(MAX_POINTS - route.points.size)
        updateLeftStops()
        updateLeftStations()
        onToolPointClick()
        // The line of a loaded route is not kept, so it is calculated again; with fewer than two
        // points this only clears it.
        calculateRoute()
    }

    override fun onMapLongClick(location: Location) {
        when (tool) {
            Tool.POINT -> {
                // With 25 points the next one is refused.
                if (route.points.size >= MAX_POINTS) {
                    view.showNoPointsWarning(MAX_POINTS)
                    return
                }
                val point = Point(latitude = location.latitude, longitude = location.longitude, type = MarkerType.WAYPOINT)
                route.points.add(point)
                unsaved = true
                view.addMapWaypoint(point)
                view.updateLeftPoints(MAX_POINTS - route.points.size)
                calculateRoute()
            }
            Tool.STOP -> {
                if (route.countStops >= stopsLimit) {
                    // Free users are offered premium; premium users have reached the hard limit.
                    if (isPremium) view.showNoStopsWarning(stopsLimit) else view.showPremiumDialog()
                    return
                }
                // The stop is added once it has a name (onSelectStopName).
                view.showNameDialog(location)
            }
            Tool.STATION -> {
                if (route.countStations >= stationsLimit) {
                    if (isPremium) view.showNoStationsWarning(stationsLimit) else view.showPremiumDialog()
                    return
                }
                val station = Point(latitude = location.latitude, longitude = location.longitude, type = MarkerType.STATION)
                // Stations need no name, so unlike stops they are added at once.
                route.stops.add(station)
                unsaved = true
                view.addMapStation(station)
                updateLeftStations()
            }
        }
    }

    override fun onSelectStopName(name: String, location: Location) {
        val stop = Point(latitude = location.latitude, longitude = location.longitude, type = MarkerType.STOP, title = name)
        route.stops.add(stop)
        unsaved = true
        view.addMapStop(stop)
        updateLeftStops()
    }

    override fun onSaveClick() {
        // A route needs at least a start and an end.
        if (route.points.size < 2) {
            view.showNotEnoughPointsWarning()
            return
        }
        // Without a calculated line there is nothing to save; the error offers a retry.
        if (route.polyline.isEmpty()) {
            view.showCalculatingRouteError()
            return
        }

        // The first and last points become the start and end stops, the ones between the
        // waypoints.
        val stops = ArrayList<Point>()
        // copy keeps the coordinates; only the type changes.
        stops.add(route.points.first().copy(type = MarkerType.START))
        stops.addAll(route.stops)
        stops.add(route.points.last().copy(type = MarkerType.END))
        // E.g. 5 points give 3 waypoints; with exactly 2 points the list is empty. ArrayList
        // copies the range, so later edits to points do not change it.
        val waypoints = ArrayList(route.points.subList(1, route.points.size - 1))

        view.showProgress()
        // route itself keeps only the named stops and stations, so editing can go on after saving.
        routeInteractor.generateRoute(route.copy(stops = stops, waypoints = waypoints), this)
    }

    override fun onRouteGenerated(route: Route) {
        Timber.i("[RouteGeneratorPresenter::onRouteGenerated]: id = ${route.id}")
        view.hideProgress()
        // A later save edits this route instead of creating another one.
        this.route.id = route.id
        unsaved = false
        // The edit sheet opened with routeId 0 reads the route from here to name it.
        RouteInteractor.Cache.generatedRoute = route
        view.showGeneratedRouteMessage()
        view.showEditRouteSheet(route)
    }

    override fun onError(message: String) {
        view.hideProgress()
        view.showError(message)
    }

    override fun onNotReachable() {
        view.hideProgress()
        view.showNotReachableError()
    }

    override fun onToolPointClick() {
        tool = Tool.POINT
        view.selectAddPointTool()
        view.showAddPointInstructions()
    }

    override fun onToolStopClick() {
        tool = Tool.STOP
        view.selectAddStopTool()
        view.showAddStopInstructions()
    }

    override fun onToolStationClick() {
        tool = Tool.STATION
        view.selectAddStationTool()
        view.showAddGasStationInstructions()
    }

    /**
     * Removes the last element the selected tool added.
     */
    override fun onUndoClick() {
        when (tool) {
            Tool.POINT -> {
                val point = route.points.lastOrNull() ?: return
                // Removing by index takes the last entry even when an equal point appears earlier.
                route.points.removeAt(route.points.size - 1)
                unsaved = true
                view.removeMapWaypoint(point)
                view.updateLeftPoints(MAX_POINTS - route.points.size)
                calculateRoute()
            }
            Tool.STOP -> {
                val stop = route.getLastStopByType(MarkerType.STOP) ?: return
                route.removeLastStopByType(MarkerType.STOP)
                unsaved = true
                // Stops and stations leave the map through the same call as waypoints.
                view.removeMapWaypoint(stop)
                updateLeftStops()
            }
            Tool.STATION -> {
                val station = route.getLastStopByType(MarkerType.STATION) ?: return
                route.removeLastStopByType(MarkerType.STATION)
                unsaved = true
                view.removeMapWaypoint(station)
                updateLeftStations()
            }
        }
    }

    override fun onShowToolsClick() {
        view.toggleToolBox()
    }

    override fun onExitWithoutSavingClick() {
        if (unsaved) view.showExitQuestion() else view.exit()
    }

    override fun onConfirmExitWithoutSavingClick() {
        view.exit()
    }

    override fun onRemovePointClick(marker: MarkerType, location: Location) {
        if (marker == MarkerType.WAYPOINT) {
            // The returned index removes the matched entry itself, not an earlier equal one.
            val (point, index) = route.findWaypointByLocation(location) ?: return
            route.points.removeAt(index)
            unsaved = true
            view.removeMapWaypoint(point)
            view.updateLeftPoints(MAX_POINTS - route.points.size)
            calculateRoute()
        } else {
            val (stop, _) = route.findStopByLocation(location) ?: return
            route.removeStop(stop)
            unsaved = true
            view.removeMapWaypoint(stop)
            // The removed stop may be of either kind, so both counters are refreshed.
            updateLeftStops()
            updateLeftStations()
        }
    }

    override fun onAvoidHighwayChecked(value: Boolean) {
        avoidHighway = value
        unsaved = true
        calculateRoute()
    }

    override fun onRetryCalculateRouteClick() {
        calculateRoute()
    }

    private fun updateLeftStops() {
        // E.g. a free user with 1 stop sees 1 left of 2.
        view.updateLeftStops(stopsLimit - route.countStops, stopsLimit)
    }

    private fun updateLeftStations() {
        view.updateLeftStations(stationsLimit - route.countStations, stationsLimit)
    }

    /**
     * Routes through the points in order; fewer than two points leave no line.
     */
    private fun calculateRoute() {
        // The old line is dropped first, so a save during the calculation finds an empty polyline
        // and is refused.
        route.polyline = ArrayList()
        view.clearPolyline()
        if (route.points.size < 2) {
            // No route means zero distance and zero duration.
            view.updateRouteInformation(0.0, 0.0)
            return
        }
        view.showProgress()
        // The answer comes back in onRoute or onError.
        navigationInteractor.calculateRoute(avoidHighway, route.points, this)
    }

    override fun onRoute(route: DirectionsRoute, waypointList: List<DirectionsWaypoint>?) {
        // A route without geometry counts as a failed calculation; onError also hides the
        // progress.
        val geometry = route.geometry() ?: return onError()
        view.hideProgress()
        // The Directions geometry is a polyline with 6 decimals.
        this.route.polyline = ArrayList(PolylineUtils.decode(geometry, Constants.PRECISION_6).map { Location(it.latitude(), it.longitude()) })
        this.route.distance = route.distance()
        // Seconds are truncated, e.g. 125.9 becomes 125.
        this.route.durationInt = route.duration().toInt()
        view.showPolyline(this.route.polyline)
        view.updateRouteInformation(route.distance(), route.duration())
    }

    override fun onError() {
        Timber.e("[RouteGeneratorPresenter::onError]: route not calculated")
        view.hideProgress()
        view.showCalculatingRouteError()
    }
}
