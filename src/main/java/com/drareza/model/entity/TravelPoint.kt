/*
 * Realm-stored route point with position, speed, three force components and a send status that
 * starts as READY. toJson builds the upload form with rounded values. toJsonPreview keeps
 * coordinates and time but writes a fixed 1 for travelId, forces and speed.
 */
package com.drareza.model.entity

import com.drareza.util.round

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import org.json.JSONObject

/**
 * Point in route.
 */

open class TravelPoint : RealmObject() {
    @PrimaryKey
    var id: Int? = null

    var travelId: Int = 0
    var time: Int = 0

    var latitude = 0.0
    var longitude = 0.0
    var speed = 0F
    var type: String? = null
    var name: String? = null

    var forceX: Double = 0.0
    var forceY: Double = 0.0
    var forceZ: Double = 0.0

    var status: Int = 0

    init {
        status = TravelPointStatus.READY.value
    }

    fun toJson(): JSONObject {
        val definition = JSONObject()
        // Output keys differ from field names, and forceX, forceY and forceZ go out as forceGx,
        // forceGy and forceGz.
        definition.put("travelId", this.travelId)
        definition.put("latitude", this.latitude.round(6))
        definition.put("longitude", this.longitude.round(6))
        definition.put("forceGx", this.forceX.round(3))
        definition.put("forceGy", this.forceY.round(3))
        definition.put("forceGz", this.forceZ.round(3))
        // Math.round on a Float gives an Int, so speed goes out as a whole number, for example
        // 12.5F becomes 13.
        definition.put("speed", Math.round(this.speed))
        definition.put("time", this.time)
        return definition
    }

    fun toJsonPreview(): JSONObject {
        val definition = JSONObject()
        definition.put("travelId", 1)
        definition.put("latitude", this.latitude.round(6))
        definition.put("longitude", this.longitude.round(6))
        definition.put("forceGx", 1)
        definition.put("forceGy", 1)
        definition.put("forceGz", 1)
        definition.put("speed", 1)
        definition.put("time", this.time)
        return definition
    }
}
