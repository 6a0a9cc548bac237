/*
 * Defines the contract between the beacon screen's presenter and its view. The presenter takes
 * user actions: enabling for a number of hours, disabling, copying the link and sharing. The view
 * offers calls for showing the beacon state, locking the layout, showing a premium dialog and
 * reporting errors. Load results come back through callbacks rather than return values.
 */
package com.drareza.contract

import com.drareza.model.entity.Beacon

interface BeaconContract {
    interface IPresenter {

        fun init()

        /**
         * Two callbacks report the result: the first gets the Beacon when one is enabled, and the
         * second takes no argument for the disabled case.
         */
        fun loadBeacon(enabledBeaconListener: (beacon: Beacon) -> Unit,
                       disabledBeaconListener: () -> Unit)

        fun onBeaconChanged()

        /**
         * The chosen duration arrives as a whole number of hours.
         */
        fun onBeaconClick(hours: Int)

        fun onDisableBeaconClick()

        fun onLinkClick()

        fun onShareClick()
    }

    interface IView {
        fun copyToClipboard(url: String)

        fun hidePremiumDialog()

        fun lockLayout()

        fun notifyBeaconChanged()

        fun share(url: String)

        fun showDisabledBeacon()

        /**
         * Only the enabled state carries a URL, which is the same kind of string passed to
         * copyToClipboard and share.
         */
        fun showEnabledBeacon(url: String)

        fun showError(message: String)

        fun showNotReachableError()

        fun showParseError()

        fun showPremiumDialog()

        fun unlockLayout()
    }
}
