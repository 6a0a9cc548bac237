/*
 * Gson fills the Stripe ephemeral key fields from their JSON names, while raw keeps a JSON string
 * that toJson parses back.
 */
package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

import org.json.JSONObject

data class StripeEphemeralKey(
        @SerializedName("id")
        var id: String = "",

        @SerializedName("object")
        var objectType: String = "",

        @SerializedName("created")
        var created: Int = 0,

        @SerializedName("expires")
        var expires: Int = 0,

        @SerializedName("livemode")
        var livemode: Boolean = false,

        @SerializedName("secret")
        var secret: String = "",

        var raw: String = ""
) {

    /**
     * Parses raw again on every call and throws JSONException if raw is not a JSON object.
     */
    fun toJson() = JSONObject(raw)
}
