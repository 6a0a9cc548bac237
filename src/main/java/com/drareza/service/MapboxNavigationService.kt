/*
 * Turns an ordered list of locations into one driving-directions request: the first entry is the
 * origin, the last is the destination, and the rest are intermediate stops, with optional motorway
 * and toll exclusions. Results come back asynchronously through two callbacks: the first returned
 * route and the waypoints on success, or an integer code on error. createInstance must run before
 * getInstance, and it also initializes the Mapbox SDK with the same token.
 */
package com.drareza.service

import android.content.Context

import com.drareza.R
import com.drareza.model.entity.Location
import com.mapbox.api.directions.v5.DirectionsCriteria
import com.mapbox.api.directions.v5.models.DirectionsResponse
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.api.directions.v5.models.DirectionsWaypoint
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute

import java.util.ArrayList
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Calculates driving routes through the given waypoints with the Mapbox Directions API.
 */
class MapboxNavigationService private constructor(private val context: Context) {

    /**
     * Codes passed to errorCallback: 0 for fewer than two waypoints, 1 for an unsuccessful,
     * bodiless or routeless response, and 2 when the request itself fails.
     */
    var NAVIGATION_SERVICE_ERROR_NOT_ENOUGH_WAYPOINTS = 0
        private set
    val NAVIGATION_SERVICE_ERROR_NO_ROUTE_FOUND = 1
    val NAVIGATION_SERVICE_ERROR_REQUEST = 2

    /**
     * Returns at once while the request runs asynchronously, and exactly one callback fires; it
     * fires synchronously only when there are too few waypoints.
     */
    fun calculateRoute(avoidHighway: Boolean, avoidTolls: Boolean, waypoints: List<Location>, successCallback: (DirectionsRoute, List<DirectionsWaypoint>) -> Unit, errorCallback: (Int) -> Unit) {
        Timber.i("[MapboxNavigationService::calculateRoute]")
        val puntos = ArrayList<Point>()
        // A single waypoint is both origin and destination, so one point also yields the
        // not-enough-waypoints error; first() and last() are read only past this check, so an
        // empty list gets the same error.
        if (waypoints.size >= 2) {
            puntos.add(Point.fromLngLat(waypoints.first().longitude, waypoints.first().latitude))
            puntos.add(Point.fromLngLat(waypoints.last().longitude, waypoints.last().latitude))
            // Uses the driving profile, and the instruction language follows the device's default
            // locale.
            val builder = NavigationRoute.builder(context)
                    .accessToken(context.getString(R.string.key_mapbox))
                    .origin(Point.fromLngLat(waypoints.first().longitude, waypoints.first().latitude))
                    .destination(Point.fromLngLat(waypoints.last().longitude, waypoints.last().latitude))
                    .profile(DirectionsCriteria.PROFILE_DRIVING)
                    .language(Locale.getDefault())
            ;
            // Each enabled flag adds one exclude call, and with both false nothing is excluded.
            if (avoidHighway) {
                builder.exclude("motorway");
            }
            if (avoidTolls) {
                builder.exclude("toll")
            }
            Timber.i("[MapboxNavigationService::calculateRoute]: Waypoint #primero (${waypoints.size} = ${waypoints.first().latitude}, ${waypoints.first().longitude}");
            // Only indices strictly between the first and the last become stops, in order: with
            // four locations, indices 1 and 2 are added, and with two, none are.
            waypoints.forEachIndexed { index, it ->
                if (index > 0 && index < waypoints.size - 1) {
                    puntos.add(Point.fromLngLat(it.longitude, it.latitude))
                    builder.addWaypoint(Point.fromLngLat(it.longitude, it.latitude))
                    Timber.i("[MapboxNavigationService::calculateRoute]: Waypoint #$index(${waypoints.size} = ${it.latitude}, ${it.longitude}");
                }
            }
            Timber.i("[MapboxNavigationService::calculateRoute]: Waypoint #último (${waypoints.size} = ${waypoints.last().latitude}, ${waypoints.last().longitude}");

            builder
                    .build()
                    .getRoute(object : Callback<DirectionsResponse> {
                        // Transport-level failures, such as no connectivity, give code 2.
                        override fun onFailure(call: Call<DirectionsResponse>, t: Throwable) {
                            Timber.e("[MapboxNavigationService::onResponse]: On failure")
                            errorCallback(NAVIGATION_SERVICE_ERROR_REQUEST)
                        }

                        override fun onResponse(call: Call<DirectionsResponse>, response: Response<DirectionsResponse>) {
                            // Any non-2xx HTTP status counts as no route found, code 1.
                            if (!response.isSuccessful) {
                                Timber.e("[MapboxNavigationService::onResponse]: Not successful: Code = ${response.code()}");
                                return errorCallback(NAVIGATION_SERVICE_ERROR_NO_ROUTE_FOUND)
                            }
                            // proceso la respuesta. Si ha ido bien tendré data
                            if (response.body() == null) {
                                Timber.e("[MapboxNavigationService::onResponse]: No response");
                                return errorCallback(NAVIGATION_SERVICE_ERROR_NO_ROUTE_FOUND)
                            } else if (response.body()!!.routes().size < 1) {
                                Timber.e("[MapboxNavigationService::onResponse]: No route was found");
                                return errorCallback(NAVIGATION_SERVICE_ERROR_NO_ROUTE_FOUND)
                            }
                            Timber.i("RUTAS: ${response.body()!!.routes().size}")
                            // Only the first route is used, and a null waypoint list becomes an
                            // empty list, so the callback never gets null.
                            val currentRoute = response.body()!!.routes().get(0)
                            successCallback(currentRoute, response.body()!!.waypoints() ?: emptyList())
                        }
                    })
        } else {
            Timber.e("[MapboxNavigationService::calculateRoute]")
            errorCallback(NAVIGATION_SERVICE_ERROR_NOT_ENOUGH_WAYPOINTS)
        }
    }

    companion object {
        /**
         * Set by createInstance; reading it earlier throws UninitializedPropertyAccessException,
         * and calling createInstance again replaces it.
         */
        lateinit var navigationService: MapboxNavigationService

        fun createInstance(context: Context) {
            navigationService = MapboxNavigationService(context)
            Mapbox.getInstance(context, context.getString(R.string.key_mapbox))
        }

        fun getInstance(): MapboxNavigationService {
            return navigationService
        }
    }

}
