/*
 * Models a route whose plain fields are mapped by Gson annotations, with computed properties that
 * turn speed, distance and track type into display strings. Start and end points come from two
 * different lists depending on typeTrack: marker-typed stops for planned routes, the ordered
 * points list for made ones. Lookup, count and removal helpers work on stops by coordinates or
 * MarkerType. fromJson parses the JSON with Gson first, then sets date, typeTrack and typeTour by
 * hand, because Gson skips the transient date and the track and tour types need values the default
 * mapping does not give.
 */
package com.drareza.model.entity

import com.drareza.util.Dater
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Modifier

data class Route(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("duration")
    var duration: String = "0h 0min 0sec",

    @SerializedName("duration_int")
    var durationInt: Int? = null,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("distance")
    var distance: Double = 0.0,

    @SerializedName("active")
    var active: Boolean = false,

    @SerializedName("deleted")
    var deleted: Boolean = false,

    @SerializedName("createdAt")
    var createdAt: String? = null,

    @SerializedName("updatedAt")
    var updatedAt: String = "",

    @SerializedName("group")
    var group: Group? = null,

    var typeTour: TypeTour? = TypeTour.ROAD,

    var typeTrack: TypeTrack = TypeTrack.MADE,

    @SerializedName("route")
    var gpx: String? = null,

    @SerializedName("average_speed")
    var speed: Int = 0,

    @SerializedName("preview")
    var preview: String? = null,

    @SerializedName("date")
    @Transient
    var date: Int = 0,

    @SerializedName("comment")
    var comment: String? = null,

    @SerializedName("public")
    var isPublic: Boolean = false,

    var points: ArrayList<Point> = ArrayList(),
    var stops: ArrayList<Point> = ArrayList(),
    var waypoints: ArrayList<Point> = ArrayList(),
    var polyline: ArrayList<Location> = ArrayList(),
) {


    val typeTrackFormatted: String
        get() = when (typeTrack) {
            TypeTrack.MADE -> "made"
            TypeTrack.PLANNED -> "planned"
            else -> ""
        }


    val speedFormatted: String
        get() {
            // Zero stands for no speed and shows "-"; for example, 25 shows "25Km/h".
            return if (speed == 0) "-" else "${speed}Km/h"
        }

    /**
     * Above 1000 the value is divided by 1000 and shown as Km, so 1500.0 shows "1.50Km" and
     * exactly 1000.0 shows "1000.00m". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    val distanceFormatted: String
        get() = if (distance > 1000) {
            String.format("%.2fKm", distance / 1000.0f)
        } else {
            String.format("%.2fm", distance)
        }

    /**
     * For a planned route this returns the first START marker in stops. For a made route it
     * returns the first recorded point, but only when at least two points exist. Otherwise it
     * returns null.
     */
    val startPoint: Point?
        get () {
            if (typeTrack == TypeTrack.PLANNED) {
                for (stop in stops) {
                    if (stop.type == MarkerType.START) {
                        return stop
                    }
                }
            } else {
                if (points.size >= 2) {
                    return points.first()
                }
            }

            return null
        }

    /**
     * Same rule as startPoint, but with the first END marker in stops or the last recorded point.
     */
    val endPoint: Point?
        get () {
            if (typeTrack == TypeTrack.PLANNED) {
                for (stop in stops) {
                    if (stop.type == MarkerType.END) {
                        return stop
                    }
                }
            } else {
                if (points.size >= 2) {
                    return points.last()
                }
            }

            return null
        }


    /**
     * Coordinates must be exactly equal as doubles, with no tolerance. The first match is returned
     * together with its index in stops.
     */
    fun findStopByLocation(location: Location): Pair<Point, Int>? {
        stops.forEachIndexed { index, stop ->
            if (stop.latitude == location.latitude && stop.longitude == location.longitude) {
                return Pair(stop, index)
            }
        }

        return null
    }

    /**
     * This searches the points list, not waypoints, using the same exact-equality match.
     */
    fun findWaypointByLocation(location: Location): Pair<Point, Int>? {
        points.forEachIndexed { index, waypoint ->
            if (waypoint.latitude == location.latitude && waypoint.longitude == location.longitude) {
                return Pair(waypoint, index)
            }
        }

        return null
    }

    /**
     * findLast gives the most recently added stop of that type, or null if there is none.
     */
    fun getLastStopByType(type: MarkerType): Point? {
        return stops.findLast { it.type == type }
    }

    fun removeLastStopByType(type: MarkerType) {
        val stop = stops.findLast { it.type == type }

        if (stop != null) {
            stops.remove(stop)
        }
    }

    fun removeStop(stop: Point) {
        stops.remove(stop)
    }

    val countStations: Int
        get () {
            return stops.count { it.type == MarkerType.STATION }
        }

    val countStops: Int
        get () {
            return stops.count { it.type == MarkerType.STOP }
        }

    fun isShareable(): Boolean {
        return true
    }

    enum class TypeTrack(val value: Int) {
        MADE(0),
        PLANNED(1);

        companion object {
            private val values = values()
            fun getByValue(value: Int): TypeTrack? = values.firstOrNull { it.value == value }
        }
    }

    enum class TypeTour(val value: Int) {
        MIXED(1),
        ROAD(0),
        CIRCUIT(2);

        companion object {
            private val values = values()
            fun getByValue(value: Int): TypeTour? = values.firstOrNull { it.value == value }
        }
    }

    companion object Builder{
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Route {
            // transient fields (date) are read from the JSON by hand below; static ones stay excluded,
            // as by default (java.io.File of Group.localImage holds a static Unsafe on the JVM)
            val gson = GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
                .create()

            val route = gson.fromJson(json.toString(), Route::class.java)

            // When date holds something other than an int, it falls back to createdAt converted by
            // Dater.toTimestamp, or 0 when createdAt is null.
            if (json.has("date")) {
                try {
                    route.date = json.getInt("date")
                } catch (e: JSONException) {
                    route.date = if (route.createdAt != null) Dater.toTimestamp(route.createdAt!!) else 0
                }
            }

            // Only the presence of the "route" key matters here, so the track becomes PLANNED even
            // when that key holds JSON null.
            route.typeTrack = TypeTrack.MADE
            if (json.has("route")) {
                route.typeTrack = TypeTrack.PLANNED
            }

            // org.json's getString turns JSON null into the text "null", which this test skips. A
            // non-numeric value makes parseInt throw NumberFormatException, not JSONException. An
            // id matching no enum value leaves typeTour as Gson left it.
            if (json.has("type_tour") && json.getString("type_tour") != "null") {
                val typeId = Integer.parseInt(json.getString("type_tour"))

                when (typeId) {
                    TypeTour.CIRCUIT.value -> route.typeTour = TypeTour.CIRCUIT
                    TypeTour.ROAD.value -> route.typeTour = TypeTour.ROAD
                    TypeTour.MIXED.value -> route.typeTour = TypeTour.MIXED
                }
            }

            return route
        }
    }
}
