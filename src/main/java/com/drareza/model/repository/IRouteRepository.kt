/*
 * Declares the asynchronous route operations: recording a travel on the server, generating and
 * previewing planned routes, and listing, editing, sharing, following and removing routes. It also
 * fetches KML and points. Every method reports through a success callback and an error callback
 * with an integer code and a message. openTravel yields an integer id, and closeTravel and
 * generatePreview each take a travel id.
 */
package com.drareza.model.repository

import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.entity.TravelPoint

interface IRouteRepository {

    /**
     * Downloads the KML at the given url and hands it back as a raw ByteArray.
     */
    fun getKml(
        url: String,
        successListener: (kml: ByteArray) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun generateRoute(
        route: Route,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Sends travel points for a given travel id; success carries only a Boolean.
     */
    fun generatePreview(
        travelId: Int,
        points: List<TravelPoint>,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun openTravel(
        successListener: (id: Int) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Points are sent here without a travel id, unlike generatePreview.
     */
    fun sendPoints(
        points: List<TravelPoint>,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Duration, distance and speed are all integers, and success returns the closed travel as a
     * Route.
     */
    fun closeTravel(
        travelId: Int,
        duration: Int,
        distance: Int,
        speed: Int,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getGeneratedRoutes(
        successListener: (travels: List<Route>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Paged by an integer page; the success list is nullable, unlike the other listings.
     */
    fun getMyRoutes(
        page: Int,
        successListener: (travels: List<Route>?) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getFollowingRoutes(
        successListener: (travels: List<Route>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Track and description are passed as Strings, type as an integer, and visibility as isPublic.
     */
    fun editRoute(
        routeId: Int,
        name: String,
        type: Int,
        track: String,
        description: String,
        isPublic: Boolean,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Public travels are looked up by a hash plus a type String, while getDrarezaTravel and
     * followRoute take only a hash.
     */
    fun getPublicTravel(
        hash: String,
        type: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getDrarezaTravel(
        hash: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Looks up one Route by a String code, which is separate from the integer code of the error
     * callback.
     */
    fun searchRoute(
        code: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun shareRoute(
        routeId: Int,
        type: String,
        successListener: (shareRouteLink: ShareRouteLink) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun followRoute(
        hash: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    /**
     * Removal has three forms: shared routes by id and type, and planned and made routes by id
     * only.
     */
    fun removeSharedRoute(
        routeId: Int,
        type: String,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun getPoints(
        routeId: Int,
        successListener: (points: List<Point>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun removePlannedRoute(
        routeId: Int,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun removeMadeRoute(
        routeId: Int,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
