/*
 * Describes a shared route link with id, URL, creation and expiration dates, parsed from a
 * JSONObject by fromJson.
 */
package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.util.Date

data class ShareRouteLink(
        @SerializedName("id")
        var id : String? = null,
        @SerializedName("date_creation")
        var dateCreation : Date? = null,
        @SerializedName("date_expiration")
        var dateExpiration : Date? = null,
        @SerializedName("url")
        var url : String? = null
        ) {

    companion object {
        /**
         * A plain Gson with no date format configured parses both Date fields with its defaults.
         */
        fun fromJson(json : JSONObject) : ShareRouteLink {
            return Gson().fromJson(json.toString(), ShareRouteLink::class.java)
        }
    }
}
