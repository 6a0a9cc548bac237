/*
 * Drives the beacon screen from the cached user in UserInteractor.Cache. The beacon counts as
 * enabled only when it exists and isActive is true, and then its url is shown. Enable and disable
 * requests go through BeaconInteractor with this presenter as the listener. A success is tracked
 * and re-runs init, which redraws the view and notifies it of the change. Every action returns
 * early and does nothing while no user is cached.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.BeaconContract
import com.drareza.model.entity.Beacon
import com.drareza.model.interactor.BeaconInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService

class BeaconPresenter(private val view: BeaconContract.IView,
                      private val beaconInteractor: BeaconInteractor)
    : BeaconContract.IPresenter,
    BeaconInteractor.BeaconEnableListener,
    BeaconInteractor.BeaconDisableListener {

    override fun init() {
        val enabledBeaconListener = { beacon: Beacon ->
            view.showEnabledBeacon(beacon.url!!)
            view.notifyBeaconChanged()
        }

        val disabledBeaconListener = {
            view.showDisabledBeacon()
            view.notifyBeaconChanged()
        }

        loadBeacon(enabledBeaconListener, disabledBeaconListener)
    }

    /**
     * The passed listeners decide what to draw. That is how init and onBeaconChanged share this
     * check while differing in whether notifyBeaconChanged is called.
     */
    override fun loadBeacon(enabledBeaconListener: (Beacon) -> Unit, disabledBeaconListener: () -> Unit) {
        val user = UserInteractor.Cache.user
        // Without a cached user neither listener runs, and the view keeps its current state.
        if (user == null) return

        if (user.beacon != null && user.beacon!!.isActive) {
            enabledBeaconListener(user.beacon!!)
        } else {
            disabledBeaconListener()
        }
    }

    override fun onBeaconClick(hours: Int) {
        val user = UserInteractor.Cache.user
        if (user == null) return

        // hours is passed through unchecked. The outcome arrives in onBeaconEnableSuccess or in
        // one of the error callbacks.
        beaconInteractor.enableBeacon(hours, this)
    }

    override fun onLinkClick() {
        val user = UserInteractor.Cache.user
        // The click is ignored, and nothing is tracked, unless the beacon and its url both exist.
        if (user == null || user.beacon == null || user.beacon!!.url == null) return

        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_BEACON_COPY.value)
        view.copyToClipboard(user.beacon!!.url!!)
    }

    override fun onShareClick() {
        val user = UserInteractor.Cache.user
        if (user == null || user.beacon == null || user.beacon!!.url == null) return

        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_BEACON_SHARE.value)
        view.share(user.beacon!!.url!!)
    }

    override fun onBeaconDisableSuccess() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_BEACON_DISABLE.value)
        // This re-reads the cached user, so the view shows the new state only if the cached user
        // already reflects the change.
        init()
    }

    override fun onBeaconEnableSuccess() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_BEACON_ENABLE.value)
        init()
    }

    override fun onError(code: Int, message: String) {
        // A payment-required code shows the premium dialog instead of the server message.
        if (code == Constant.ERROR_PAYMENT_REQUIRED) {
            view.showPremiumDialog()
        } else {
            view.showError(message)
        }
    }

    override fun onNotReachable() {
        view.showNotReachableError()
    }

    override fun onParseError() {
        view.showParseError()
    }

    override fun onDisableBeaconClick() {
        if (UserInteractor.Cache.user == null) return
        beaconInteractor.disableBeacon(this)
    }

    /**
     * This redraws without calling notifyBeaconChanged, unlike init, so handling a change here
     * does not send another notification.
     */
    override fun onBeaconChanged() {
        val enabledBeaconListener = { beacon: Beacon ->
            view.showEnabledBeacon(beacon.url!!)
        }

        val disabledBeaconListener = {
            view.showDisabledBeacon()
        }

        loadBeacon(enabledBeaconListener, disabledBeaconListener)
    }

}
