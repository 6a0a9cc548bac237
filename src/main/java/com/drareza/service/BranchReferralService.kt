/*
 * Wraps the Branch SDK session start in a singleton referral service. createInstance builds the
 * single instance and sets up Branch's automatic instance. getInstance then attaches the current
 * activity and intent, which init reads to build a session. init reports the referring params or
 * an error to the listener, together with a flag telling whether an earlier callback had already
 * finished.
 */
package com.drareza.service

import android.app.Activity
import android.content.Context
import android.content.Intent

import io.branch.referral.Branch
import io.branch.referral.BranchError

import org.json.JSONObject

import timber.log.Timber

class BranchReferralService private constructor (val context: Context) : IReferralService {

    // <editor-fold desc="Variables">

    private var activity: Activity? = null
    private var intent: Intent? = null
    /**
     * False until this instance's first Branch callback completes; it is passed to the listener
     * before being set, so the first result reports false and later ones true.
     */
    private var initialized: Boolean = false

    // </editor-fold>

    // <editor-fold desc="IReferralService">

    override fun init(reinit: Boolean, listener: IReferralService.ReferralListener) {
        Timber.i("[BranchReferralService::init]: $reinit")
        val sessionBuilder = Branch.sessionBuilder(activity).withCallback(object : Branch.BranchReferralInitListener {
            override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
                Timber.i("[BranchReferralService::onInitFinished]: Initialized = $initialized; Referring Params = $referringParams")
                if (referringParams != null) {
                    listener.onReferralInit(referringParams, initialized)
                } else {
                    Timber.e("[BranchReferralService::init]: Error (%s): %s", error?.errorCode, error?.message)
                    // Fall back to the latest referring params for this error code
                    if (error?.errorCode == -118) {
                        val currentReferringParams = Branch.getInstance().latestReferringParams
                        listener.onReferralInit(currentReferringParams, initialized)
                    } else {
                        listener.onReferralError(initialized)
                    }
                }
                initialized = true
            }
        })
        // The data URI of the intent given to getInstance is passed to the session; it is null
        // when no intent was set.
        sessionBuilder.withData(intent?.data)
        // reinit picks the builder's reInit over init; both deliver their result through the
        // callback above.
        if (reinit) {
            Timber.i("[BranchReferralService::init]: reinit")
            sessionBuilder.reInit()
        } else {
            Timber.i("[BranchReferralService::onInitFinished]: init")
            sessionBuilder.init()
        }
    }

    // </editor-fold>

    // <editor-fold desc="Static Methods">

    companion object {

        /**
         * Reuses the single instance and overwrites its activity and intent, so each call rebinds
         * it to the caller; throws if createInstance has not run yet, since the property is
         * lateinit.
         */
        fun getInstance(activity: Activity, intent: Intent?): BranchReferralService {
            Timber.i("[BranchReferralService::getInstance]: $intent")
            referralService.activity = activity
            referralService.intent = intent
            return referralService
        }

        /**
         * Replaces any earlier instance with a fresh one whose initialized flag is false, then
         * prepares Branch's automatic instance for the context.
         */
        fun createInstance(context: Context) {
            referralService = BranchReferralService(context)
            referralService.initialized = false
            Branch.getAutoInstance(context)
        }

        // <editor-fold desc="Variables">

        lateinit var referralService: BranchReferralService

        // </editor-fold>

    }

    // </editor-fold>

}
