package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

/**
 * An SOS-QR sticker assigned to the user (User.qrs, Gson key "qrs"); only the id is shown.
 */
data class SosQr(
    @SerializedName("id") var id: Int = 0
)
