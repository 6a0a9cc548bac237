/*
 * Describes the route generator's editing loop. The presenter receives map long-clicks, tool
 * selections, undo, save and exit choices. The view draws waypoints, stops, stations and the
 * computed polyline, and reports remaining allowances, distance and duration. Warnings about too
 * few points, stops or stations each carry a point count.
 */
package com.drareza.contract

import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route

interface RouteGeneratorContract {

    interface IView {
        fun showProgress()
        fun hideProgress()
        fun showError(message: String)
        fun showWarning(message: String)
        fun exit()
        fun toggleToolBox()
        fun showNameDialog(location: Location)
        fun showPremiumDialog()
        fun hidePremiumDialog()
        fun showNoStopsWarning(points: Int)
        fun showNoStationsWarning(points: Int)
        fun showNoPointsWarning(points: Int)
        fun showNotReachableError()
        fun updateRouteInformation(distance: Double, duration: Double)
        fun clearPolyline()
        fun showPolyline(points: List<Location>)
        /**
         * vibrate defaults to true here and on addMapStop and addMapStation, while
         * removeMapWaypoint takes no such flag. Implementations inherit these defaults and cannot
         * redeclare them.
         */
        fun addMapWaypoint(point: Point, vibrate: Boolean = true)
        fun removeMapWaypoint(point: Point)
        fun addMapStop(point: Point, vibrate: Boolean = true)
        fun addMapStation(point: Point, vibrate: Boolean = true)
        fun showNotEnoughPointsWarning()
        fun showUserLocation()
        fun showAddPointInstructions()
        fun selectAddPointTool()
        fun selectAddStopTool()
        fun showAddStopInstructions()
        fun selectAddStationTool()
        fun showAddGasStationInstructions()
        /**
         * Only the remaining count is passed here, whereas updateLeftStations and updateLeftStops
         * also receive a limit.
         */
        fun updateLeftPoints(leftPoints: Int)
        fun updateLeftStations(leftStations: Int, limit: Int)
        fun updateLeftStops(leftStops: Int, limit: Int)
        fun showExitQuestion()
        fun showEditRouteSheet(route: Route)
        fun showGeneratedRouteMessage()
        fun showCalculatingRouteError()
    }

    interface IPresenter {
        fun onMapReady()
        fun onMapLongClick(location: Location)
        fun onSaveClick()
        fun onToolPointClick()
        fun onToolStopClick()
        fun onToolStationClick()
        fun onUndoClick()
        fun onShowToolsClick()
        fun onExitWithoutSavingClick()
        fun onConfirmExitWithoutSavingClick()
        /**
         * One handler receives both the MarkerType and the Location, so the kind of point arrives
         * together with its position.
         */
        fun onRemovePointClick(marker: MarkerType, location: Location)
        fun onSelectStopName(name: String, location: Location)
        fun onAvoidHighwayChecked(value: Boolean)
        fun onRetryCalculateRouteClick()

    }
}
