/*
 * Declares the map screen's two sides as nested interfaces: IView lists the drawing, dialog and
 * navigation commands a screen can be given, and IPresenter lists the lifecycle calls and user
 * events fed to the logic behind it. Every member is abstract and nothing here holds state or
 * fixes a call order, so any ordering lives in the implementations. Because they are nested, IView
 * and IPresenter are independent types, and a class can implement either one without implementing
 * MapContract.
 */
package com.drareza.contract

import com.drareza.model.entity.GroupAlertType
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.Notification
import com.drareza.model.entity.Route
import com.drareza.model.entity.Update
import com.drareza.view.dialog.DialogFinishTravel

interface MapContract {

    interface IView {
        fun showProgress()
        fun hideProgress()
        fun showError(msg: String)
        fun showNotReachableError()
        fun setFollowMode()
        fun setFreeMode()
        /**
         * Callers that omit routeGenerator get true. Under Kotlin rules, an overriding
         * implementation inherits this default and may not declare its own.
         */
        fun createNavigationMarker(location: Location, routeGenerator: Boolean = true)
        fun showUserLocation()
        fun showStartNavigationOptionsDialog()
        fun showStartNavigationDialog()
        /**
         * location may be null. fromBeginning and fromNearest are independent Booleans, so the
         * signature alone allows both to be true, or both false, at once.
         */
        fun startNavigation(
            avoidHighway: Boolean,
            avoidTolls: Boolean,
            fromBeginning: Boolean,
            fromNearest: Boolean,
            location: Location?
        )

        fun onForcesChanged(x: Double, y: Double, z: Double)
        /**
         * Takes the same x, y and z arguments as onForcesChanged, plus g.
         */
        fun onGMaxForceChanged(x: Double, y: Double, z: Double, g: Double)
        fun hideNavigationButton()
        fun showSpeedometer()
        fun hideSpeedometer()
        fun updateSpeed(speed: Float)
        fun startLocation()
        fun changeButtonRouteForStart()
        fun changeButtonRouteForPause()
        fun changeButtonRouteForStop()
        fun clearRoute()
        fun showTrashButton()
        fun hideTrashButton()
        fun clearGroupMembers()
        fun showGroupMembers(members: List<GroupMember>)
        fun moveGroupMember(member: GroupMember)
        fun connectGroupMember(member: GroupMember)
        fun disconnectGroupMember(member: GroupMember)
        fun setNightMode()
        fun setDayMode()
        fun navToStore()
        fun showNotificationsBadge(number: Int)
        fun hideNotificationsBadge()
        fun navToNotifications()
        fun openNotification(notification: Notification)
        fun openSettings()
        fun showDialogAlerts()
        fun hideDialogAlerts()
        fun hideAlertsButton()
        /**
         * Both coordinates default to null, so a call with no arguments compiles. The presenter's
         * onRouteGeneratorClick has the same defaults.
         */
        fun navToRouteGenerator(latitude: Double? = null, longitude: Double? = null)
        fun showMessageLocationDisabled()
        fun showMessageLocationPermissionDisabled()
        fun openAutocompletePlaces()
        fun openBatterySettings()
        fun showPictureGroup(image: String?)
        fun notifyBeaconChanged()
        fun initNotificationPush()
        fun navToRoute(route: Route)
        fun processDeeplink()
        fun importRoute()
        /**
         * Overloads the parameterless importRoute. Kotlin picks this version only when a Route
         * argument is passed.
         */
        fun importRoute(route: Route)
        fun startWalkthrough()

        fun hideEctsScreen()
        fun showSaveTravelEdit()

        fun initEctsIndicator()

        fun activateEctsIndicator()
        fun deactivateEctsIndicator()

        fun pauseEctsIndicator()

        fun onAccidentDetected()
        fun onPossibleAccidentDetected()
        fun onFalsePositive()
        fun showEctsScreen()
        fun showEctsSheet(restartTimer: Boolean)
        fun showEctsSettingsSheet()

        /**
         * The listener is passed on each call, so each dialog shown can report to a different
         * DialogFinishTravelListener.
         */
        fun showFinishTravelDialog(listener: DialogFinishTravel.DialogFinishTravelListener)

        fun showAppUpdate(update: Update)

        fun showEctsNotification()
    }

    /**
     * None of these methods has a default argument except onRouteGeneratorClick.
     */
    interface IPresenter {
        fun init()
        /**
         * This is the only IPresenter member here that returns a value, so the caller can read the
         * Boolean directly from the call.
         */
        fun retrieveMapStyle(): Boolean
        fun resume()
        fun onMapReady()
        fun onLocationPermissionDenied()
        fun onLocationPermissionGranted()
        fun onNavigationStart(avoidHighway: Boolean, avoidTolls: Boolean)

        /**
         * Find the nearest known point of the track to start/continue track
         */
        fun onNearestPointClick()

        /**
         * Start from the beginning of the route track
         */
        fun onBeginningTrackClick()

        /**
         * Continue route from last checkpoint
         */
        fun onContinueRouteClick()
        fun onNavigationClearTrack()
        fun onBackgroundNotificationReceived()
        fun beginNavigate()
        fun onMapLongClick(location: Location)

        /**
         * Locate on user in the current location
         */
        fun onLocateClick()

        /**
         * Follow user in the map adjusting orientation and zoom automatically
         */
        fun onFollowTrackMode()
        fun stop()
        fun onStartRouteClick()
        fun onPauseRouteClick()
        fun onFinishRouteClick()
        fun destroy()
        fun repeatTrack()
        fun onMapStyleChanged()
        fun updateGroupMembers()
        fun updateGroupImage()
        fun removeTrackFollowMode()
        fun groupChanged()
        fun onNotificationsClick()
        fun clearRoute()
        fun importRoute()
        /**
         * Takes latitude and longitude as Doubles, while onMapLongClick and onSearchPlace receive
         * a Location.
         */
        fun onLastKnownLocation(latitude: Double, longitude: Double)

        fun onSearchClick()
        fun onSearchPlace(location: Location)

        fun onRouteGeneratorClick(latitude: Double? = null, longitude: Double? = null)
        fun checkPendingUpdate()
        fun onTouchMap()

        fun onEctsClick()
        fun onCloseEctsClick()

        fun onCloseEctsSettings()
        fun onCreateAlertClick()

        fun onGroupAlertClick(type: GroupAlertType)

        fun onDownloadUpdateClick()
        fun onIgnoreUpdateClick()

        /**
         * isRememberChecked comes with the accept event, so the presenter receives both in a
         * single call.
         */
        fun onBatteryAcceptClick(isRememberChecked: Boolean)
        fun onBatterySettingsClick()
    }
}
