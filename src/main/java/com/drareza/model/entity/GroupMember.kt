package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * A group member, read both from the REST "chat_members" list and from /travel_group websocket
 * payloads. The websocket sends every value as a string ("12", "40.4"); Gson reads quoted numbers
 * into the numeric fields, so one mapping serves both.
 */
data class GroupMember(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("name") var name: String = "",
    @SerializedName("photo") var photo: String? = null,
    @SerializedName("latitude") var latitude: Double = 0.0,
    @SerializedName("longitude") var longitude: Double = 0.0,
    @SerializedName("phone_number") var phone: String? = null,
    @SerializedName("phone_country_code") var countryCode: Int? = null,
    @SerializedName("motorbike") var motorbike: String? = null,
    @SerializedName("admin") var isAdmin: Boolean = false
) {

    companion object {
        /**
         * Every parameter has a default, so Kotlin emits a no-argument constructor and Gson keeps
         * those defaults for keys a payload leaves out.
         */
        fun fromJson(json: String): GroupMember {
            return Gson().fromJson(json, GroupMember::class.java)
        }

        fun fromJsonArray(json: String): ArrayList<GroupMember> {
            // The anonymous TypeToken keeps the element type, so the list holds GroupMember
            // objects rather than Gson's generic maps.
            return Gson().fromJson(json, object : TypeToken<ArrayList<GroupMember>>() {}.type)
        }
    }
}
