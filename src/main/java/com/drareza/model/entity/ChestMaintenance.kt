package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case JSON keys onto these fields. The defaults give a no-argument
 * constructor, so keys missing from the JSON stay at 0 or null.
 */
data class ChestMaintenance(

    @SerializedName("km")
    var kilometers: Int = 0,

    @SerializedName("last_oil_change")
    var lastOilChange: Int = 0,

    @SerializedName("last_brand_used")
    var lastBrandUsed: String? = null,

    @SerializedName("last_air_filter_change")
    var lastAirFilterChange: Int? = null,

    @SerializedName("last_tires_change")
    var lastTiresChange: Int? = null,

    @SerializedName("last_tires_brand")
    var lastTiresBrand: String? = null,

    @SerializedName("last_transmission_oil_change")
    var lastTransmissionOilChange: Int? = null,

    @SerializedName("next_kit_change")
    var nextKitChange: Int? = null,

    @SerializedName("next_brakes_change")
    var nextBrakesChange: Int? = null,

    @SerializedName("next_plugs_change")
    var nextPlugsChange: Int? = null,

    @SerializedName("last_reten_oil_change")
    var lastRetenOilChange: String? = null,

    @SerializedName("last_batery_change")
    var lastBatteryChange: String? = null,

    @SerializedName("next_anti_freeze_change")
    var nextAntifreezeChange: Int? = null
) {

    companion object {

        /**
         * Copies maintenance data from the user's first bike only. It returns null when the user
         * has no bikes, so callers must handle that case.
         */
        fun createFromUser(user: User): ChestMaintenance? {

            val maintenace = ChestMaintenance()

            // This check must come before any indexing, because userbikes[0] throws on an empty
            // list.
            if (user.userbikes.isEmpty()) return null

            // Each cast throws ClassCastException if the first element is not a User.UserBike.
            maintenace.kilometers = (user.userbikes[0] as User.UserBike).km
            maintenace.lastOilChange = (user.userbikes[0] as User.UserBike).last_oil_change
            maintenace.lastBrandUsed = (user.userbikes[0] as User.UserBike).last_brand_used
            maintenace.lastAirFilterChange = (user.userbikes[0] as User.UserBike).last_air_filter_change
            maintenace.lastTiresChange = (user.userbikes[0] as User.UserBike).last_tires_change
            maintenace.lastTiresBrand = (user.userbikes[0] as User.UserBike).last_tires_brand
            maintenace.lastTransmissionOilChange = (user.userbikes[0] as User.UserBike).last_transmission_oil_change
            maintenace.nextKitChange = (user.userbikes[0] as User.UserBike).next_kit_change
            maintenace.nextPlugsChange = (user.userbikes[0] as User.UserBike).next_plugs_change
            maintenace.nextKitChange = (user.userbikes[0] as User.UserBike).next_kit_change
            maintenace.nextBrakesChange = (user.userbikes[0] as User.UserBike).next_brakes_change
            maintenace.nextPlugsChange = (user.userbikes[0] as User.UserBike).next_plugs_change
            maintenace.lastRetenOilChange = (user.userbikes[0] as User.UserBike).last_reten_oil_change
            maintenace.lastBatteryChange = (user.userbikes[0] as User.UserBike).last_batery_change
            maintenace.nextAntifreezeChange = (user.userbikes[0] as User.UserBike).next_anti_freeze_change

            return maintenace
        }

    }

}
