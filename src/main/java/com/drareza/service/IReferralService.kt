/*
 * Referral setup: the listener receives JSON data, an empty result or an error, each with a reinit
 * flag.
 */
package com.drareza.service

import org.json.JSONObject

interface IReferralService {
    interface ReferralListener {
        fun onReferralInit(json: JSONObject, reinit: Boolean)
        fun onReferralEmpty(reinit: Boolean)
        fun onReferralError(reinit: Boolean)
    }
    fun init(reinit: Boolean, listener: ReferralListener)
}
