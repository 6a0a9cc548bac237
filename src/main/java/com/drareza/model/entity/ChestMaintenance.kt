/*
 * Models a bike's maintenance record whose properties map to snake_case JSON keys through Gson's
 * SerializedName annotations. Kilometers and last oil change default to 0, while the other
 * readings stay null until set. The companion factory fills a record by copying values from the
 * first bike in a User's userbikes list, so the record reflects that bike alone.
 */
package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

/**
 * The reten oil and battery entries are held as strings, while the other change readings are
 * integers.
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

        fun createFromUser(user: User): ChestMaintenance? {

            val maintenance = ChestMaintenance()

            // This check comes before any index access, because reading userbikes[0] on an empty
            // list would throw; a user without bikes gets null rather than an all-default record.
            if (user.userbikes.isEmpty()) return null

            // Only index 0 is read, so any further bikes in the list are ignored.
            maintenance.kilometers = user.userbikes[0].km
            maintenance.lastOilChange = user.userbikes[0].last_oil_change
            maintenance.lastBrandUsed = user.userbikes[0].last_brand_used
            maintenance.lastAirFilterChange = user.userbikes[0].last_air_filter_change
            maintenance.lastTiresChange = user.userbikes[0].last_tires_change
            maintenance.lastTiresBrand = user.userbikes[0].last_tires_brand
            maintenance.lastTransmissionOilChange = user.userbikes[0].last_transmission_oil_change
            maintenance.nextKitChange = user.userbikes[0].next_kit_change
            maintenance.nextPlugsChange = user.userbikes[0].next_plugs_change
            maintenance.nextKitChange = user.userbikes[0].next_kit_change
            maintenance.nextBrakesChange = user.userbikes[0].next_brakes_change
            maintenance.nextPlugsChange = user.userbikes[0].next_plugs_change
            maintenance.lastRetenOilChange = user.userbikes[0].last_reten_oil_change
            maintenance.lastBatteryChange = user.userbikes[0].last_batery_change
            maintenance.nextAntifreezeChange = user.userbikes[0].next_anti_freeze_change

            return maintenance
        }

    }

}
