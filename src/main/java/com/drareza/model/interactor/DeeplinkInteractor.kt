/*
 * Holds at most one deeplink in a companion field shared by all instances, filled from the JSON
 * the referral service hands back after init. An error or empty result from the service clears the
 * stored deeplink. A received JSON is turned into a Deeplink, kept only if it has a resource,
 * registered as a KPI event for two of its types, and forwarded to the listener. Callers check
 * hasDeeplink before reading link.
 */
package com.drareza.model.interactor

import com.drareza.model.entity.Deeplink
import com.drareza.model.entity.DeeplinkType
import com.drareza.model.entity.KpiActionType
import com.drareza.service.IReferralService

import org.json.JSONObject

import timber.log.Timber

class DeeplinkInteractor(
    val referralService: IReferralService
) {

    /**
     * Lives in the companion, so every instance reads and clears the same deeplink.
     */
    companion object {
        var deeplink: Deeplink? = null
    }

    /**
     * The getter throws a NullPointerException when no deeplink is stored, so callers check
     * hasDeeplink first.
     */
    var link: Deeplink
        get() = deeplink!!
        set(value) {
            deeplink = value
        }

    /**
     * A stored deeplink of type NONE reports false but stays stored until clearDeeplink or a later
     * init result replaces it.
     */
    fun hasDeeplink(): Boolean {
        return if (deeplink == null) false else deeplink!!.deeplinkType != DeeplinkType.NONE
    }

    fun clearDeeplink() {
        deeplink = null
    }

    interface OnDeeplinkListener {
        fun onDeeplinkEmpty(reinit: Boolean)
        fun onDeeplinkFound(deeplink: Deeplink, reinit: Boolean)
        fun onDeeplinkError(reinit: Boolean)
    }

    /**
     * The reinit flag is passed to the referral service and echoed back unchanged in whichever
     * listener callback fires; with a null listener only the stored deeplink changes.
     */
    fun init(reinit: Boolean, listener: OnDeeplinkListener?) {
        Timber.i("[DeeplinkInteractor::init]: $reinit")
        referralService.init(reinit, object : IReferralService.ReferralListener {
            override fun onReferralError(reinit: Boolean) {
                Timber.i("[DeeplinkInteractor::onReferralError]: $reinit")
                clearDeeplink()
                listener?.onDeeplinkError(reinit)
            }

            override fun onReferralEmpty(reinit: Boolean) {
                Timber.i("[DeeplinkInteractor::onReferralEmpty]: $reinit")
                clearDeeplink()
                listener?.onDeeplinkEmpty(reinit)
            }

            override fun onReferralInit(json: JSONObject, reinit: Boolean) {
                Timber.i("[DeeplinkInteractor::onReferralInit]: $json, $reinit")
                // Assigned before validation; a deeplink without a resource is cleared again before
                // the error callback, so it is not held.
                deeplink = Deeplink.fromJson(json)

                if (deeplink == null || deeplink!!.resource == null) {
                    clearDeeplink()
                    listener?.onDeeplinkError(reinit)
                } else {
                    // DRAREZA and PUBLIC links register the same event; any other type registers
                    // none but is still reported as found.
                    if (deeplink!!.deeplinkType == DeeplinkType.DRAREZA)
                        KpiActionInteractor.registerEvent(
                            KpiActionType.KPI_ACTION_OPEN_DRAREZA_TRAVEL,
                            deeplink!!.resource
                        )
                    else if (deeplink!!.deeplinkType == DeeplinkType.PUBLIC)
                        KpiActionInteractor.registerEvent(
                            KpiActionType.KPI_ACTION_OPEN_DRAREZA_TRAVEL,
                            deeplink!!.resource
                        )

                    listener?.onDeeplinkFound(deeplink!!, reinit)
                }
            }
        })
    }

}
