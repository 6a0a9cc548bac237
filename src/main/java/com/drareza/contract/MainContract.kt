/*
 * Defines the contract for the main screen. The presenter handles lifecycle, push notifications,
 * deep links, orientation changes, beacon changes and the bottom tabs (menu, beacon, tracks,
 * groups, map). The view switches tabs, locks orientation, shows a walkthrough by step, shows each
 * notification kind and the countdown sheet, and goes to linked groups and routes. It also starts
 * location updates and keeps the screen on.
 */
package com.drareza.contract

import com.drareza.model.entity.Group
import com.drareza.model.entity.Notification
import com.drareza.model.entity.Route
import com.drareza.view.dialog.DialogFinishTravel

interface MainContract {

    interface IView {
        fun keepScreenOn()

        /**
         * The walkthrough is shown by an Int step index. onWalkthroughEnded reports when it is
         * done.
         */
        fun showWalkthrough(step: Int)

        fun navBack()

        /**
         * The listener comes from DialogFinishTravel and is handed to the view, which shows the
         * dialog.
         */
        fun showFinishTravelDialog(listener: DialogFinishTravel.DialogFinishTravelListener)

        fun importRoute()

        fun setLandscapeMode()

        fun setPortraitMode()

        fun showMap()

        fun showMenu()

        fun showGroups()

        fun showRoutes()

        fun showBeacon()

        fun navToLinkGroup(group: Group)

        fun navToLinkRoute(route: Route)

        fun navToRoute(route: Route)

        fun showError(message: String)

        fun showNotReachableError()

        fun showNotification(notification: Notification)

        fun showGroupNotification(notification: Notification)

        fun showMarketingNotification(notification: Notification)

        /**
         * restartTimer is passed through to the sheet, whose contract's init takes the same flag.
         */
        fun showEctsSheet(restartTimer: Boolean)

        fun showNotificationPushIdError()

        fun showBeaconEnabled()

        fun showBeaconDisabled()

        fun startLocation()

        fun startWalkthrough()
    }

    interface IPresenter {

        fun init()

        /**
         * onDestroy lets the presenter release what init set up when the screen is destroyed.
         */
        fun onDestroy()

        fun onBackgroundNotificationReceived()

        fun initNotificationPush()

        fun onNotificationReceived()

        fun onOpenNotification(notification: Notification)

        fun onWalkthroughEnded()

        fun onMenuClick()

        fun onBeaconClick()

        fun onTracksClick()

        fun onGroupClick()

        fun onMapClick()

        fun onOrientationLandscapeChanged()

        fun onOrientationPortraitChanged()

        fun onDeeplinkReceived()

        fun onBeaconChanged()

        fun onViewReady()
    }
}
