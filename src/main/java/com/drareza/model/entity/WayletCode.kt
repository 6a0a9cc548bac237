package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

/**
 * The user's gas-station code (User.gasStationCode, Gson key "gas_station_code").
 */
data class WayletCode(
    @SerializedName("identifier") var identifier: String? = null
)
