/*
 * Represents a deep link read from JSON, with its resource, type and travel type, plus a category
 * derived from the type string.
 */
package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class Deeplink(

    @SerializedName("resource")
    var resource: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("type_travel")
    var typeTravel: String? = null,

    var deeplinkType: DeeplinkType = DeeplinkType.NONE
) {

    companion object {
        /**
         * Gson fills the annotated fields, then the when block always overwrites deeplinkType from
         * type. For example, "group_link" gives GROUP, while a null or unknown type gives NONE.
         */
        fun fromJson(json: JSONObject): Deeplink? {
            val deeplink = Gson().fromJson(json.toString(), Deeplink::class.java)
            when (deeplink.type) {
                "travel_link" -> deeplink.deeplinkType = DeeplinkType.TRAVEL
                "public_travel_link" -> deeplink.deeplinkType = DeeplinkType.PUBLIC
                "group_link" -> deeplink.deeplinkType = DeeplinkType.GROUP
                "drareza_travel_link" -> deeplink.deeplinkType = DeeplinkType.DRAREZA
                else -> deeplink.deeplinkType = DeeplinkType.NONE
            }
            return deeplink
        }
    }

    /**
     * Only resource and type are written, and a null prints as null inside quotes.
     */
    override fun toString(): String {
        return "{ \"resource\" : \"$resource\", \"type\" : \"$type\" }"
    }
}
