/*
 * Holds a driver's licence, technical revision and insurance details, plus two notification flags,
 * under the snake_case JSON keys that Gson reads and writes. The companion factory fills one
 * instance by copying each field from the first bike of a user.
 */
package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

data class ChestInformation (

    @SerializedName("driver_license_type")
    var licenseType : String? = null,

    @SerializedName("driver_licence_date")
    var licenseDate : String? = null,

    @SerializedName("last_technical_revision_date")
    var lastTechnicalRevisionDate : String? = null,

    @SerializedName("assurance_expires_date")
    var assuranceExpirationDate : String? = null,

    @SerializedName("assurance_brand")
    var assuranceBrand : String? = null,
    @SerializedName("notify_technical_revision")
    var notifyTechnicalRevision : Boolean = false,

    @SerializedName("notify_assurance_expires")
    var notifyAssuranceExpires : Boolean = false

) {
    companion object
    {
        // Returns null when the user has no bikes. Otherwise it reads only userbikes[0], so a user
        // with three bikes gets the first bike's data and the other two are ignored.
        fun createFromUser(user: User) : ChestInformation?
        {
            val information = ChestInformation()
            // This check must come before any indexing, because userbikes[0] on an empty list
            // throws an IndexOutOfBoundsException.
            if (user.userbikes.isEmpty()) {
                return null
            }
            information.licenseType = user.userbikes[0].driver_licence_type
            information.licenseDate = user.userbikes[0].driver_licence_date
            information.lastTechnicalRevisionDate = user.userbikes[0].last_technical_revision_date
            information.assuranceBrand = user.userbikes[0].assurance_brand
            information.assuranceExpirationDate = user.userbikes[0].assurance_expires_date
            information.notifyTechnicalRevision = user.userbikes[0].notify_technical_revision
            information.notifyAssuranceExpires = user.userbikes[0].notify_assurance_expires
            return information
        }
    }
}
