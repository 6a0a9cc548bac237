/*
 * Describes one travel group member with position and battery level, and converts it to and from
 * JSON. createFromUser copies a User into this form, serialize passes that to toJson, and fromJson
 * reads the same keys back. Every value is written as a string, so fromJson parses each present
 * key from a string.
 */
package com.drareza.model.entity

import com.drareza.util.round

import org.json.JSONObject

data class TravelGroupUser(

        var id: Int = 0,
        var groupId: Int = 0,

        var name: String? = null,
        var latitude: Double = 0.0,
        var longitude: Double = 0.0,
        var batteryLevel: Int = 0
) {
    companion object Builder {

        fun serialize(user: User): JSONObject {
            return toJson(createFromUser(user))
        }

        fun createFromUser(user: User) = TravelGroupUser().apply {
            this.id = user.id
            // groupId stays 0 when the user has no group.
            user.group?.let { this.groupId = it.id }
            this.name = user.name
            this.latitude = user.latitude
            this.longitude = user.longitude
            this.batteryLevel = user.batteryLevel
        }

        fun fromJson(json: JSONObject) = TravelGroupUser().apply {
            // Absent keys keep their defaults, and a present value that is not a valid number
            // throws NumberFormatException.
            if (json.has("id")) {
                this.id = json.getString("id").toInt()
            }

            if (json.has("travel_group_id")) {
                this.groupId = json.getString("travel_group_id").toInt()
            }

            if (json.has("name")) {
                this.name = json.getString("name")
            }

            if (json.has("latitude")) {
                this.latitude = json.getString("latitude").toDouble()
            }

            if (json.has("longitude")) {
                this.longitude = json.getString("longitude").toDouble()
            }

            if (json.has("battery")) {
                this.batteryLevel = json.getString("battery").toInt()
            }
        }

        fun toJson(groupUser: TravelGroupUser) = JSONObject().apply {
            this.put("id", groupUser.id.toString())
            this.put("travel_group_id", groupUser.groupId.toString())
            // A null name makes put drop the "name" key, so fromJson leaves name null.
            this.put("name", groupUser.name)
            this.put("latitude", groupUser.latitude.round(6).toString())
            this.put("longitude", groupUser.longitude.round(6).toString())

            this.put("battery", groupUser.batteryLevel.toString())
        }
    }
}
