/*
 * Maps an error's state code and message from the JSON keys "state" and "msg" through Gson, and
 * writes them back out under "state" and "message".
 */
package com.drareza.model.entity

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ApiError {
    @SerializedName("state")
    var state: Int = 0

    @SerializedName("msg")
    var message: String = ""

    override fun toString(): String {
        // The message is written as an escaped JSON string literal
        return "{ \"state\":$state, \"message\":${Gson().toJson(message)} }"
    }

    companion object {
        /**
         * Returns only the string form, e.g. create(404, "x") gives { "state":404, "message":"x"
         * }.
         */
        fun create(code: Int, message: String): String {
            return ApiError().apply {
                state = code
                this.message = message
            }.toString()
        }
    }
}
