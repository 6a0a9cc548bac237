/*
 * Describes one user purchase read from JSON, with start and end dates arriving as strings;
 * dateStart and dateEnd have no @SerializedName, so Gson fills them only from keys with those
 * exact names.
 */
package com.drareza.model.entity

import com.google.gson.annotations.SerializedName
import java.util.Date

data class UserPurchase(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("name") var name: String = "",
    @SerializedName("date_start") var dateStartString: String = "",
    @SerializedName("date_end") var dateEndString: String = "",
    @SerializedName("months") var months: Int = 0,
    @SerializedName("price") var price: Double = 0.0,
    @SerializedName("observations") var observations: String? = null,
    @SerializedName("status") var status: String = "",
    @SerializedName("auto_renewal") var autoRenewal: Boolean = false,
    @SerializedName("type_purchase") var type: String = "",
    var dateStart: Date? = null,
    var dateEnd: Date? = null
) {
    fun hasObservations(): Boolean {
        // Null, empty and whitespace-only text all count as no observations, so "  " gives false.
        return !observations.isNullOrBlank()
    }
}
