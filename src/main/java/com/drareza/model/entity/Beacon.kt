/*
 * Models a beacon read from JSON with Gson: id, URL, creation and end dates as strings, enabled
 * flag, and minutes under the key "minuts". The Date fields have no serialized name, so Gson fills
 * them only from JSON keys named dateCreation and dateEnd.
 */
package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Date

data class Beacon (
        @SerializedName ("id")
        var id: Int? = 0,
        @SerializedName ("unique_url")
        var url: String?,
        @SerializedName ("date_creation")
        var dateCreationString: String?,
        @SerializedName ("date_end")
        var dateEndString: String?,
        @SerializedName ("enabled")
        var isActive: Boolean = false,
        @SerializedName ("minuts")
        var minutes: Int = 0,
        var dateCreation: Date?,
        var dateEnd: Date?
) {
    companion object {
        /**
         * Gives null instead of throwing when the text is malformed or its values do not fit
         * Beacon's field types.
         */
        fun fromJson(json: String): Beacon? {
            return try {
                Gson().fromJson(json, Beacon::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

}
