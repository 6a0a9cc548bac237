/*
 * Converts notification payloads, as JSON or as a string map, into a Notification and back. Gson
 * fills the plain text fields, while type, the attr payload and the parsed date are handled by
 * hand in fromJson. toJson writes the same shape back, with attr as a JSON string, so its output
 * can be fed to fromJson again. Fields marked transient are skipped by Gson and carry their data
 * only through these manual steps.
 */
package com.drareza.model.entity

import com.drareza.util.Dater
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Modifier
import java.util.Date
import org.json.JSONObject

/**
 * Defaults matter on parse: a missing or unrecognised type stays GLOBAL, a missing or unknown
 * subtype stays PRICK, and absent coordinates stay 0.0.
 */
data class Notification(
    @SerializedName("title") var title: String? = null,
    @SerializedName("body") var content: String? = null,
    @SerializedName("date") var dateString: String? = null,
    @Transient var receivedDate: Date? = null,
    @SerializedName("sender") var sender: String? = null,
    @Transient @SerializedName("type") var type: NotificationType = NotificationType.GLOBAL,
    @Transient @SerializedName("subtype") var subtype: NotificationSubtype = NotificationSubtype.PRICK,
    @Transient @SerializedName("id") var id: Int = 0,
    @Transient @SerializedName("phone") var phone: String? = null,
    @Transient @SerializedName("latitude") var latitude: Double = 0.0,
    @Transient @SerializedName("longitude") var longitude: Double = 0.0,
    @Transient @SerializedName("name") var name: String? = null,
    @Transient @SerializedName("url") var url: String? = null,
    @Transient @SerializedName("image") var image: String? = null
) {

    companion object {

        /**
         * Each map entry becomes a top-level JSON key, so "attr" must hold JSON text for its
         * fields to be read.
         */
        fun fromMap(map: Map<String, String>): Notification? {
            return fromJson(JSONObject(map))
        }

        fun fromJson(json: JSONObject): Notification? {
            // Transient fields are skipped by Gson and read from "type" and "attr" below
            val builder = GsonBuilder()
            // Excluding transient fields keeps Gson from filling the hand-parsed fields, so their
            // SerializedName values are not used by Gson.
            builder.excludeFieldsWithModifiers(Modifier.TRANSIENT)
            val notification = builder.create().fromJson(
                json.toString(),
                Notification::class.java
            )

            // receivedDate is set only when a date string arrived, parsed with the pattern below.
            notification.dateString?.let {
                notification.receivedDate = Dater.createFrom(it, "yyyy-MM-dd HH:mm:ss")
            }

            if (json.has("type")) {
                val type = json.getString("type")
                when (type) {
                    "group_message" -> notification.type = NotificationType.GROUP_MESSAGE
                    "global" -> notification.type = NotificationType.GLOBAL
                }
            }

            if (json.has("attr")) {
                // attr is read as a string and parsed again, matching toJson, which stores it as
                // JSON text rather than a nested object.
                val attributes = JSONObject(json.getString("attr"))
                if (attributes.has("type")) {
                    val subType = attributes.getString("type")
                    when (subType) {
                        "prick" -> notification.subtype = NotificationSubtype.PRICK
                        "lost" -> notification.subtype = NotificationSubtype.LOST
                        "break" -> notification.subtype = NotificationSubtype.BREAK
                        "petrol" -> notification.subtype = NotificationSubtype.PETROL
                        "accident_manual" -> notification.subtype =
                            NotificationSubtype.ACCIDENT_MANUAL
                        "accident_auto" -> notification.subtype =
                            NotificationSubtype.ACCIDENT_AUTO
                    }
                }
                // Each attribute is optional; getInt and getDouble throw JSONException when the
                // value is present but not numeric.
                if (attributes.has("id")) {
                    notification.id = attributes.getInt("id")
                }
                if (attributes.has("name")) {
                    notification.name = attributes.getString("name")
                }
                if (attributes.has("phone")) {
                    notification.phone = attributes.getString("phone")
                }
                if (attributes.has("latitude")) {
                    notification.latitude = attributes.getDouble("latitude")
                }
                if (attributes.has("longitude")) {
                    notification.longitude = attributes.getDouble("longitude")
                }
                if (attributes.has("url")) {
                    notification.url = attributes.getString("url")
                }
                if (attributes.has("image")) {
                    notification.image = attributes.getString("image")
                }
            }

            // Without both title and body the result is null, so callers must handle null even for
            // well-formed JSON.
            return if (notification.title != null && notification.content != null) {
                notification
            } else {
                null
            }
        }

        /**
         * Writes title, body, date and sender through Gson, then adds type and attr by hand;
         * receivedDate is not written, but the date text is, and fromJson parses it again.
         */
        fun toJson(notification: Notification): JSONObject? {
            val builder = GsonBuilder()
            // STATIC too: naming only TRANSIENT drops Gson's default static exclusion, which wrote
            // the Companion object into the stored list and made fromJson fail on reading it back.
            builder.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
            val json = JSONObject(builder.create().toJson(notification, Notification::class.java))

            when (notification.type) {
                NotificationType.GROUP_MESSAGE -> {
                    json.put("type", "group_message")
                }

                NotificationType.GLOBAL -> {
                    json.put("type", "global")
                }
            }

            // Example: subtype LOST, id 7 and no url gives attr text holding type "lost", id 7 and
            // both coordinates, with no url key.
            val attributes = JSONObject()
            when (notification.subtype) {
                NotificationSubtype.BREAK -> attributes.put("type", "break")
                NotificationSubtype.LOST -> attributes.put("type", "lost")
                NotificationSubtype.PRICK -> attributes.put("type", "prick")
                NotificationSubtype.ACCIDENT_MANUAL -> attributes.put("type", "accident_manual")
                NotificationSubtype.ACCIDENT_AUTO -> attributes.put("type", "accident_auto")
                NotificationSubtype.PETROL -> attributes.put("type", "petrol")
            }
            json.put("attr", attributes)

            // org.json's put with a null value removes the key, so a null name, phone, url or
            // image is left out and read back as null.
            attributes.put("name", notification.name)
            attributes.put("phone", notification.phone)
            attributes.put("latitude", notification.latitude)
            attributes.put("longitude", notification.longitude)
            attributes.put("url", notification.url)
            attributes.put("image", notification.image)
            attributes.put("id", notification.id)

            // Replaces the object with its string form, the form fromJson expects when it parses
            // attr.
            json.put("attr", attributes.toString())

            return json
        }

    }
}
