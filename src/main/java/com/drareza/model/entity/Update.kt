/*
 * Holds an app update parsed from JSON by Gson, where the "forced" key fills required, and
 * compares its version with the running app's version kept in the companion.
 */
package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Update(@SerializedName("forced") var required: Boolean = false,
                  @SerializedName("content") var content: String? = null,
                  @SerializedName("version") var version: String? = null,
                  var url: String? = null) {

    companion object {
        fun fromJson(json: String): Update {
            return Gson().fromJson(json, Update::class.java)
        }

        /** The running app's version name, set once at startup. */
        var installedVersion: String? = null
    }

    fun isInstalled(): Boolean {
        // Plain string equality, so this is also true when both are null, as before
        // installedVersion is set.
        return version == installedVersion
    }
}
