/*
 * Holds one recorded travel sample with speed, per-axis force and coordinates, built from JSON by
 * Builder.fromJson; type and title lack @SerializedName, so Gson matches them by name.
 */
package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class Point(
    @SerializedName("travel_id")
    var travelId : Int? = null,
    @SerializedName("created_at")
    var createdAt : String? = null,
    @SerializedName("speed")
    var speed : Double = 0.0,
    @SerializedName("forceGx")
    var forceGx : Double = 0.0,
    @SerializedName("forceGy")
    var forceGy : Double = 0.0,
    @SerializedName("forceGz")
    var forceGz : Double = 0.0,
    @SerializedName("latitude")
    var latitude : Double = 0.0,
    @SerializedName("longitude")
    var longitude : Double = 0.0,
    var type: MarkerType? = null,
    var title: String? = null) {

    /**
     * False when type is null; otherwise true only for MarkerType.START, and isStop does the same
     * for STOP.
     */
    val isStart get() = type?.let{
            return@let type === MarkerType.START
        }?:run {
            return@run false
        }
    val isStop get() = type?.let{
        return@let type === MarkerType.STOP
    }?:run {
        return@run false
    }

    companion object Builder {
        /**
         * Round-trips the JSONObject through its string form for Gson.
         */
        fun fromJson(json : JSONObject) : Point {
            return Gson().fromJson(json.toString(), Point::class.java)
        }
    }
}
