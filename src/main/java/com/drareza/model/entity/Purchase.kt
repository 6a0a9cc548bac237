/*
 * Holds a purchase id and client secret mapped from JSON keys.
 */
package com.drareza.model.entity

import com.google.gson.annotations.SerializedName

class Purchase {
    @SerializedName("client_secret")
    var clientSecret: String? = null

    @SerializedName("id")
    var id: String = ""
}
