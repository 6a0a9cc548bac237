/*
 * Builds each route and travel request from URL constants and ids and sends it through IApiService
 * inside the shared request helper. The "data" field is parsed into Route, Point or ShareRouteLink
 * objects, or into plain true for calls with nothing to read. KML files skip that helper: they are
 * downloaded raw after the same connectivity check, and their errors are still decoded by
 * onApiError. Planned routes are written through generateRoute, using JSON bodies built from
 * stops, waypoints and the polyline. Recorded travels go through openTravel, which returns an
 * integer id, then sendPoints, with closeTravel and generatePreview taking a travelId.
 */
package com.drareza.model.repository.api

import com.drareza.Constant
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.entity.TravelPoint
import com.drareza.model.repository.IRouteRepository
import com.drareza.service.IApiService
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes and travels over the API: planned routes (generated, stored as KML on the resources
 * host), made travels (open, points, close, preview) and sharing/following.
 */
class ApiRouteRepository(apiService: IApiService) : ApiRepository(apiService), IRouteRepository {

    /**
     * URL_PUBLIC and URL_DRAREZA end in a slash because the hash is appended directly, giving a
     * path such as /travels/public/abc?type=x.
     */
    private val URL_TRAVELS = "/travels"
    private val URL_GENERATE = "/travels/generate"
    private val URL_GENERATED = "/travels/generated"
    private val URL_FOLLOWING = "/travels/following"
    private val URL_OPEN = "/travels/open"
    private val URL_POINTS = "/travels/points"
    private val URL_PUBLIC = "/travels/public/"
    private val URL_DRAREZA = "/travels/drareza/"
    private val URL_SEARCH = "/travels/search"
    private val URL_FOLLOW = "/travels/follow"

    override fun getKml(
        url: String,
        successListener: (kml: ByteArray) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Repeats the connectivity check that request performs, since this download does not go
        // through request.
        if (!apiService.checkConnectivity()) {
            errorListener(Constant.ERROR_NOT_REACHABLE, "No connection")
            return
        }
        // The KML lives on the resources host, not under the API, so it is downloaded raw.
        apiService.downloadFile(url, successListener, { _, error -> onApiError(error, errorListener) }, false)
    }

    override fun generateRoute(
        route: Route,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // org.json's put removes the key when the value is null, so a route without typeTour sends
        // no type_tour field.
        val body = JSONObject()
            .put("name", route.name)
            .put("type_tour", route.typeTour?.value)
            .put("comment", route.comment)
            .put("public", route.isPublic)
            .put("distance", route.distance)
            .put("duration_int", route.durationInt)
            .put("stops", pointsToJson(route.stops))
            .put("waypoints", pointsToJson(route.waypoints))
            .put("polyline", JSONArray(route.polyline.map {
                // Only latitude and longitude are sent for each polyline point.
                JSONObject().put("latitude", it.latitude).put("longitude", it.longitude)
            }))
        // A route that already has an id is an edit of that planned route.
        if (route.id != 0) {
            // Without this key, the server receives the route as new.
            body.put("id", route.id)
        }
        // The answer is parsed into a new Route rather than updating the route that was passed in.
        request("generateRoute", { s, e -> apiService.post(URL_GENERATE, body, null, s, e) },
            { Route.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun generatePreview(
        travelId: Int,
        points: List<TravelPoint>,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Each point is serialized by toJsonPreview, not by the toJson that sendPoints uses.
        val body = JSONObject().put("points", JSONArray(points.map { it.toJsonPreview() }))
        // The parser ignores data and yields true, so the listener only gets true after a success
        // state; every failure goes to errorListener.
        request("generatePreview", { s, e -> apiService.post("$URL_TRAVELS/$travelId/preview", body, null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun openTravel(
        successListener: (id: Int) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // data must be an integer. getInt also accepts a numeric string, and anything else becomes
        // ERROR_PARSE.
        request("openTravel", { s, e -> apiService.post(URL_OPEN, null, null, s, e) },
            { it.getInt("data") }, successListener, errorListener)
    }

    override fun sendPoints(
        points: List<TravelPoint>,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Each point carries its own travelId, so one block may hold points of several travels.
        val body = JSONObject().put("points", JSONArray(points.map { it.toJson() }))
        request("sendPoints", { s, e -> apiService.post(URL_POINTS, body, null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun closeTravel(
        travelId: Int,
        duration: Int,
        distance: Int,
        speed: Int,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Every value goes as a string, and the speed is posted under the key average_speed.
        val params = mapOf(
            "duration" to duration.toString(),
            "distance" to distance.toString(),
            "average_speed" to speed.toString()
        )
        request("closeTravel", { s, e -> apiService.post("$URL_TRAVELS/$travelId/close", params, null, s, e) },
            { Route.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun getGeneratedRoutes(
        successListener: (travels: List<Route>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("getGeneratedRoutes", { s, e -> apiService.get(URL_GENERATED, null, null, s, e) },
            ::parseRoutes, successListener, errorListener)
    }

    override fun getMyRoutes(
        page: Int,
        successListener: (travels: List<Route>?) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The page number goes in the query. The listener type allows null, but parseRoutes always
        // returns a list.
        request("getMyRoutes", { s, e -> apiService.get("$URL_TRAVELS?page=$page", null, null, s, e) },
            ::parseRoutes, successListener, errorListener)
    }

    override fun getFollowingRoutes(
        successListener: (travels: List<Route>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("getFollowingRoutes", { s, e -> apiService.get(URL_FOLLOWING, null, null, s, e) },
            ::parseRoutes, successListener, errorListener)
    }

    override fun editRoute(
        routeId: Int,
        name: String,
        type: Int,
        track: String,
        description: String,
        isPublic: Boolean,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The numeric tour type and the public flag are sent as text, for example "3" and "true".
        val params = mapOf(
            "name" to name,
            "type_tour" to type.toString(),
            "track" to track,
            "comment" to description,
            "public" to isPublic.toString()
        )
        request("editRoute", { s, e -> apiService.post("$URL_TRAVELS/$routeId", params, null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun getPublicTravel(
        hash: String,
        type: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The type goes in the query beside the hash, and the answer is a single Route.
        request("getPublicTravel", { s, e -> apiService.get("$URL_PUBLIC$hash?type=$type", null, null, s, e) },
            { Route.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun getDrarezaTravel(
        hash: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("getDrarezaTravel", { s, e -> apiService.get("$URL_DRAREZA$hash", null, null, s, e) },
            { Route.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun searchRoute(
        code: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The search code goes in the query string, and data must be a single route object.
        request("searchRoute", { s, e -> apiService.get("$URL_SEARCH?code=$code", null, null, s, e) },
            { Route.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun shareRoute(
        routeId: Int,
        type: String,
        successListener: (shareRouteLink: ShareRouteLink) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The share type is posted as a form field, and data is parsed into a ShareRouteLink.
        request("shareRoute", { s, e -> apiService.post("$URL_TRAVELS/$routeId/share", mapOf("type" to type), null, s, e) },
            { ShareRouteLink.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun followRoute(
        hash: String,
        successListener: (travel: Route) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The hash is posted as a form field, and the followed route comes back in data.
        request("followRoute", { s, e -> apiService.post(URL_FOLLOW, mapOf("hash" to hash), null, s, e) },
            { Route.fromJson(it.getJSONObject("data")) }, successListener, errorListener)
    }

    override fun removeSharedRoute(
        routeId: Int,
        type: String,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // DELETE carries no body, so the type goes in the query.
        request("removeSharedRoute", { s, e -> apiService.delete("$URL_TRAVELS/$routeId/follow?type=$type", null, null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun getPoints(
        routeId: Int,
        successListener: (points: List<Point>) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // Each element of data becomes a Point; one bad element fails the whole call as
        // ERROR_PARSE.
        request("getPoints", { s, e -> apiService.get("$URL_TRAVELS/$routeId/points", null, null, s, e) },
            { json ->
                val data = json.getJSONArray("data")
                (0 until data.length()).map { Point.fromJson(data.getJSONObject(it)) }
            }, successListener, errorListener)
    }

    override fun removePlannedRoute(
        routeId: Int,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        // The two removals differ only in path: planned routes live under URL_GENERATED and made
        // travels under URL_TRAVELS.
        request("removePlannedRoute", { s, e -> apiService.delete("$URL_GENERATED/$routeId", null, null, s, e) },
            { true }, successListener, errorListener)
    }

    override fun removeMadeRoute(
        routeId: Int,
        successListener: (finished: Boolean) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    ) {
        request("removeMadeRoute", { s, e -> apiService.delete("$URL_TRAVELS/$routeId", null, null, s, e) },
            { true }, successListener, errorListener)
    }

    /**
     * Used by the three list calls. A missing data array or a bad element throws, and request
     * turns that into ERROR_PARSE.
     */
    private fun parseRoutes(json: JSONObject): List<Route> {
        val data = json.getJSONArray("data")
        return (0 until data.length()).map { Route.fromJson(data.getJSONObject(it)) }
    }

    /**
     * Serializes stops and waypoints the same way. A point without a type omits the type key,
     * because put drops null values.
     */
    private fun pointsToJson(points: List<Point>) = JSONArray(points.map {
        JSONObject()
            .put("latitude", it.latitude)
            .put("longitude", it.longitude)
            .put("type", it.type?.value)
            .put("title", it.title)
    })
}
