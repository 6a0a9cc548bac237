/*
 * Receives deep links and notification launches and hands each lifecycle step to a presenter built
 * from a referral service and notification preferences. onStart and onNewIntent rebuild the
 * presenter from the current intent, so it works on the latest link data. onCreate only forwards
 * notification extras. The presenter then picks one of three exits: open the splash screen, bring
 * the existing main screen forward, or just finish.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.drareza.R
import com.drareza.contract.DeeplinkContract
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.presenter.DeeplinkPresenter
import com.drareza.service.Injection
import com.drareza.util.toMap

import timber.log.Timber

class DeeplinkActivity : Activity(), DeeplinkContract.IView {

    /**
     * Only onCreate uses this first instance. onStart and onNewIntent each replace it with one
     * built from the intent current at that moment.
     */
    var presenter: DeeplinkContract.IPresenter? = DeeplinkPresenter(this, DeeplinkInteractor(Injection.injectReferralService(this, intent)), NotificationInteractor(Injection.injectPreferences()))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deeplink)
        Timber.i("[DeeplinkActivity::onCreate]: savedInstanceState: ${savedInstanceState}")

        // If this is a push notification
        if(intent.extras != null) {
            // The extras are turned into a map before the presenter gets them. A launch without
            // extras skips this step.
            presenter?.onNotificationFound(intent.extras!!.toMap())
        }

        Timber.i("[DeeplinkActivity::onCreate]: ${intent.extras}")
    }

    override fun onNewIntent(intent: Intent) {
        Timber.i("[DeeplinkActivity::onNewIntent]")
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, including the one in onStart, see this new link
        // rather than the original launch intent.
        setIntent(intent)

        presenter = DeeplinkPresenter(this, DeeplinkInteractor(Injection.injectReferralService(this, intent)), NotificationInteractor(Injection.injectPreferences()))

        presenter?.onReinit()
    }

    override fun onStart() {
        Timber.i("[DeeplinkActivity::onStart]")
        super.onStart()
        intent.putExtra("branch_force_new_session", true) // Makes the referral SDK start a new session with the current link data.

        // The presenter is built after the flag is added, so the injected referral service
        // receives the intent that carries it.
        presenter = DeeplinkPresenter(this, DeeplinkInteractor(Injection.injectReferralService(this, intent)), NotificationInteractor(Injection.injectPreferences()))

        presenter?.onStart()
    }

    override fun navToSplash() {
        Timber.i("[DeeplinkActivity::navToSplash]")
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    override fun sendBroadcastMessage() {
        Timber.i("[DeeplinkActivity::sendBroadcastMessage]")

        val intent = Intent(this, MainActivity::class.java)
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        // startActivityIfNeeded returns without launching when this activity would be the one
        // resolved. finish runs in either case.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivityIfNeeded(intent, 0)

        finish()
    }

    override fun continueAccordingly() {
        Timber.i("[DeeplinkActivity::continueAccordingly]")
        finish()
    }

}
