package com.drareza.model.entity

import com.drareza.util.toRadians
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plain coordinate pair of the app (not android.location.Location), used for waypoints, polylines
 * and websocket position throttling.
 */
data class Location(var latitude: Double = 0.0, var longitude: Double = 0.0) {

    /**
     * Great-circle (haversine) distance in metres, compared against thresholds such as
     * updateMeters.
     */
    fun distance(other: Location): Double {
        // Example: two points 0.001° of latitude apart are about 111 m apart (6371000 × 0.001 ×
        // π/180 ≈ 111.2).
        val dLat = (other.latitude - latitude).toRadians()
        val dLng = (other.longitude - longitude).toRadians()
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(latitude.toRadians()) * cos(other.latitude.toRadians()) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(a))
    }

    companion object {
        /**
         * Mean Earth radius in metres, which is why distance() returns metres.
         */
        private const val EARTH_RADIUS = 6371000.0
    }
}
