/*
 * Presenter for the map screen. It turns view events, location, sensor and accident (ECTS)
 * callbacks, and group and beacon websocket events into calls on the interactors and on the view.
 * Startup runs in two stages. First, onMapReady checks for an app update and then goes to
 * continueNormally, which shows either the walkthrough or the view's location start. Second, the
 * permission result leads either to the ECTS settings sheet or to onCloseEctsSettings, which
 * starts ECTS and checks for an unfinished route. init must run first, because it registers this
 * object as the location and ECTS listener. Shared state lives in the cached user, the cached
 * imported route, and the mode, speed and startLocation fields.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.MapContract
import com.drareza.model.entity.GroupAlertType
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.Update
import com.drareza.model.interactor.AccidentInteractor
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.BeaconInteractor
import com.drareza.model.interactor.EctsInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UpdateInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.IBatteryService
import com.drareza.service.IPreferencesService
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.service.websocket.IWebsocketService
import com.drareza.service.websocket.namespaces.BeaconWebSocketNamespace
import com.drareza.service.websocket.namespaces.GroupWebSocketNamespace
import com.drareza.view.App
import com.drareza.view.dialog.DialogFinishTravel
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

/**
 * The presenter implements several listener interfaces so it can pass itself as the callback
 * target to the interactors and to the finish-travel dialog. websocketService and batteryService
 * may be null, and then battery tracking and the socket listeners are simply not set up.
 */
class MapPresenter(
    val view: MapContract.IView,
    val preferencesService: IPreferencesService,
    val userInteractor: UserInteractor,
    val updateInteractor: UpdateInteractor,
    val locationInteractor: LocationInteractor,
    private val ectsInteractor: EctsInteractor,
    private val accidentInteractor: AccidentInteractor,
    private val groupInteractor: GroupInteractor,
    private val appSettingsInteractor: AppSettingsInteractor,
    private val websocketService: IWebsocketService?,
    private val batteryService: IBatteryService?,
    private val beaconInteractor: BeaconInteractor
) : MapContract.IPresenter,
    LocationInteractor.LocationListener,
    EctsInteractor.EctsListener,
    AccidentInteractor.AccidentCompleteListener,
    AccidentInteractor.CountdownListener,
    DialogFinishTravel.DialogFinishTravelListener {

    private val MAP_MODE_FREE: Int = 0
    private val MAP_MODE_FOLLOW_WITH_COURSE: Int = 1

    /**
     * Starts in free mode and is written only through setMapMode.
     */
    private var mode: Int = MAP_MODE_FREE

    /**
     * Used only by the speedometer test counter; real speeds go straight from onLocationChanged to
     * the view.
     */
    private var speed: Float = 0f
    /**
     * Holds the point chosen by the last search or long press. It stays null until then and is
     * handed to onNavigationStart as the navigation location.
     */
    private var startLocation: Location? = null

    /**
     * Returns true when the walkthrough flag is missing or false, so a null read counts as the
     * walkthrough not yet shown.
     */
    private fun determineWalkthroughShowing(): Boolean {
        return !(preferencesService.readBoolean(Constant.PREFERENCE_WALKTHROUGH) ?: false)
    }

    /**
     * Registers the listeners so that later location, ECTS and socket callbacks reach this
     * presenter. When websocketService is null, the safe calls yield null and no namespace
     * listener is set.
     */
    override fun init() {
        locationInteractor.listener = this
        ectsInteractor.listener = this

        // The battery level is only written onto the cached user object, if there is one. Nothing
        // is sent to the view here.
        batteryService?.start(object: IBatteryService.BatteryChangeListener {
            override fun onBatteryChange(level: Int) {
                val user = UserInteractor.Cache.getUser()
                user?.batteryLevel = level

                Timber.i("[MapPresenter::init@batteryService::onBatteryChange]: Level = $level")
            }
        })

        (websocketService?.getNamespace(BeaconWebSocketNamespace.NAMESPACE) as BeaconWebSocketNamespace?)?.listener = object: BeaconWebSocketNamespace.BeaconWebSocketNamespaceListener {
            override fun beacon_enabled() {

            }

            // The beacon is cleared on the cached user before the view is notified, so the view
            // sees the beacon as gone. The beacon namespace is disconnected as well.
            override fun beacon_expired() {
                val user = UserInteractor.Cache.getUser()
                user?.beacon = null

                websocketService?.disconnectNamespace(BeaconWebSocketNamespace.NAMESPACE)

                view.notifyBeaconChanged()
            }
        }

        (websocketService?.getNamespace(GroupWebSocketNamespace.NAMESPACE) as GroupWebSocketNamespace?)?.groupListener = object: GroupWebSocketNamespace.GroupWebSocketNamespaceListener {
            // The whole incoming list is merged into the cached group. The view then gets the
            // incoming list as given, not the merged group list.
            override fun travel_group_connected_users(members: List<GroupMember>) {
                val user = UserInteractor.Cache.getUser()
                user?.group?.let { group ->
                    Timber.i("[MapPresenter::init@travel_group_connected_users]: ${group.members.size} -> ${members.size}")

                    group.mergeMembers(members)

                    onGroupMembersUpdated(members)
                }
            }

            // The view connects a member only when mergeMember returns one, and it receives that
            // returned member rather than the incoming one.
            override fun travel_group_user_connected(member: GroupMember) {
                val user = UserInteractor.Cache.getUser()
                user?.group?.let { group ->
                    Timber.i("[MapPresenter::init@travel_group_user_connected]: ${group.members.size} -> ${member.name}")

                    group.mergeMember(member)?.let { member ->
                        view.connectGroupMember(member)
                    }
                }
            }

            // The view is told to disconnect the incoming member whatever mergeMember returns.
            // Nothing happens if there is no cached user or group.
            override fun travel_group_user_disconnected(member: GroupMember) {
                val user = UserInteractor.Cache.getUser()
                user?.group?.let { group ->
                    Timber.i("[MapPresenter::init@travel_group_user_disconnected]: ${group.members.size} -> ${member.name}")

                    group.mergeMember(member)

                    view.disconnectGroupMember(member)
                }
            }

            // The marker moves only when mergeMember returns a value, but the view is given the
            // incoming member.
            override fun travel_group_user_position_updated(member: GroupMember) {
                val user = UserInteractor.Cache.getUser()
                user?.group?.let { group ->
                    Timber.i("[MapPresenter::init@travel_group_user_position_updated]: ${group.members.size} -> ${member.name}")

                    group.mergeMember(member)?.let {
                        view.moveGroupMember(member)
                    }
                }
            }
        }
    }

    fun onGroupMembersUpdated(members: List<GroupMember>) {
        view.showGroupMembers(members)
    }

    /**
     * Without permission, ECTS and location tracking are not started. Only the deeplink is
     * processed.
     */
    override fun onLocationPermissionDenied() {
        view.showMessageLocationPermissionDisabled()

        processDeeplink()
    }

    /**
     * This path reads the ECTS flag through appSettingsInteractor's preferencesService, which may
     * be null. A null service or a missing flag is not true, so the settings sheet opens.
     */
    override fun onLocationPermissionGranted() {
        Timber.i("[MapFragment::onLocationPermissionGranted]")

        if (appSettingsInteractor.preferencesService?.readBoolean(Constant.PREFERENCE_ECTS) == true) {
            onCloseEctsSettings()
        } else {
            view.showEctsSettingsSheet()
        }
    }

    private fun initNotificationPush() {
        view.initNotificationPush()
    }

    private fun processDeeplink() {
        view.processDeeplink()
    }

    /**
     * Runs on the Timer's own thread. The first run is at 200 ms and then every 20 ms, adding 1
     * each time. Run 301, at 200 + 300 × 20 = 6200 ms, gives 301 > 300, so speed resets to 0, the
     * timer is cancelled, and 0 is still pushed to the view.
     */
    fun startSpeedometerTest() {
        val timer = Timer()
        timer.schedule(object: TimerTask() {
            override fun run() {
                speed += 1

                if (speed > 300) {
                    speed = 0f

                    timer.cancel()
                }

                view.updateSpeed(speed)
            }
        }, 200, 20)
    }

    override fun retrieveMapStyle(): Boolean {
        return appSettingsInteractor.getNightModeOn()
    }

    /**
     * Each update callback hides the progress indicator. Only the three no-update outcomes
     * continue startup directly.
     */
    override fun onMapReady() {
        view.showProgress()

        updateInteractor.checkUpdate(object: UpdateInteractor.CheckUpdateListener {
            // Without an answer about updates the map still carries on as with no update.
            override fun onError(message: String) {
                view.hideProgress()

                continueNormally()
            }

            override fun onNotReachable() {
                view.hideProgress()

                continueNormally()
            }

            override fun onNotUpdateAvailable() {
                view.hideProgress()

                continueNormally()
            }

            // A required update and an optional update both just show the update view. Startup
            // resumes only through onIgnoreUpdateClick; onDownloadUpdateClick goes to the store
            // instead.
            override fun onRequiredUpdate(update: Update) {
                view.hideProgress()

                view.showAppUpdate(update)
            }

            override fun onUpdateAvailable(update: Update) {
                view.hideProgress()

                view.showAppUpdate(update)
            }
        })
    }

    /**
     * The walkthrough flag is stored before the walkthrough starts, so it is shown once. Later
     * runs go straight to the view's location start, not to this presenter's private
     * startLocation.
     */
    private fun continueNormally() {
        if (determineWalkthroughShowing()) {
            preferencesService.putBoolean(Constant.PREFERENCE_WALKTHROUGH, true)

            view.startWalkthrough()
        } else {
            view.startLocation()
        }
    }

    /**
     * The follow mode is chosen from the interactor's route state at the moment of the click.
     */
    override fun onLocateClick() {
        view.showSpeedometer()

        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_CENTER_USER.value)

        checkFollowModes()
    }

    /**
     * Any value other than the two mode constants is stored, but no view mode is set.
     */
    private fun setMapMode(mode: Int) {
        Timber.i("[MapPresenter::setMapMode]: $mode")

        this.mode = mode

        if (mode == MAP_MODE_FREE) {
            view.setFreeMode()
        } else if (mode == MAP_MODE_FOLLOW_WITH_COURSE) {
            view.setFollowMode()
        }
    }

    /**
     * Follow with course while a route is active; free mode otherwise.
     */
    fun checkFollowModes() {
        if (locationInteractor.isOnRoute) {
            setMapMode(MAP_MODE_FOLLOW_WITH_COURSE)
        } else {
            setMapMode(MAP_MODE_FREE)
        }
    }

    override fun onEctsClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_ECTS.value)

        // Show ECTS sheet
        view.showEctsScreen()
    }

    override fun onCloseEctsClick() {
        view.hideEctsScreen()
    }

    override fun onNotificationsClick() {
        view.navToNotifications()
    }

    override fun onDownloadUpdateClick() {
        Timber.i("[MapPresenter::onDownloadUpdateClick]")

        view.navToStore()
    }

    /**
     * Ignoring the update resumes the same path that the no-update outcomes take.
     */
    override fun onIgnoreUpdateClick() {
        Timber.i("[MapPresenter::onIgnoreUpdateClick]")

        continueNormally()
    }

    /**
     * The badge count comes from the notification cache, not from the incoming notification.
     */
    override fun onBackgroundNotificationReceived() {
        view.showNotificationsBadge(NotificationInteractor.Cache.unreadNotifications)
    }

    /**
     * None of the route click handlers change the view themselves. Button and indicator changes
     * happen in onStartRoute, onPauseRoute, onContinueRoute and onStopRoute.
     */
    override fun onStartRouteClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_START_ROUTE.value)

        locationInteractor.startRoute()
    }

    override fun onContinueRouteClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_CONTINUE_ROUTE.value)

        locationInteractor.continueRoute()
    }

    /**
     * The presenter passes itself as the dialog listener, so confirming the dialog reaches
     * onFinish below.
     */
    override fun onFinishRouteClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_FINISH_ROUTE.value)

        // Show save travel form
        view.showFinishTravelDialog(this)
    }

    override fun onPauseRouteClick() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_PAUSE_ROUTE.value)

        locationInteractor.pauseRoute()
    }

    /**
     * Confirming the finish-travel dialog stops the route. The stop then surfaces in onStopRoute.
     */
    override fun onFinish() {
        locationInteractor.stopRoute()
    }

    /**
     * Each update goes to the view, then to the location interactor, then to the user's position.
     * Point checking runs only while a route is active. Not having enough points is only logged,
     * and a successful send is only logged.
     */
    override fun onLocationChanged(speed: Float, latitude: Double, longitude: Double) {
        Timber.i("[MapPresenter::onLocationChanged]: Speed = $speed; Latitude = $latitude; Longitude = $longitude;")

        // Speed
        view.updateSpeed(speed)

        locationInteractor.locationChanged(speed, latitude, longitude)
        userInteractor.onMove(latitude, longitude)

        if (!locationInteractor.isOnRoute) return

        locationInteractor.checkPoints(object: LocationInteractor.CheckPointsListener {
            override fun onError(message: String) {
                view.showError(message)
            }

            override fun onNoEnoughPoints() {
                Timber.i("[MapPresenter::onLocationChanged]: Not enough points yet.")
            }

            override fun onNotReachable() {
                view.showNotReachableError()
            }

            override fun onPointsSent() {
                Timber.i("[MapPresenter::onLocationChanged]: All points sent.")
            }
        })
    }

    /**
     * The interactor receives the forces before the view draws them.
     */
    override fun onSensorChanged(x: Double, y: Double, z: Double) {
        locationInteractor.forcesChanged(x, y, z)
        view.onForcesChanged(x, y, z)
    }

    /**
     * The normal ECTS update distance is restored. In the background, the accident flow starts
     * with this presenter as both the completion and the countdown listener, plus a notification.
     * In the foreground, only the sheet opens, with true. In both cases the beacon is enabled for
     * the configured hours with no callback.
     */
    override fun onAccidentDetected() {
        Timber.i("[MapPresenter::onAccidentDetected]")

        ectsInteractor.setUpdateMeters(Constant.ECTS_UPDATEMETERS)

        if (App.isInBackground) {
            accidentInteractor.onAccident(this, this)

            view.showEctsNotification()
        } else {
            view.showEctsSheet(true)
        }

        beaconInteractor.enableBeacon(Constant.BEACON_HOURS_ON_ACCIDENT, null)

        view.onAccidentDetected()
    }

    /**
     * Restores the normal ECTS update distance set aside by onPossibleAccidentDetected, then
     * reports the false positive with this presenter as listener.
     */
    override fun onFalsePositive(result: Int) {
        Timber.i("[MapPresenter::onFalsePositive]: Result = $result")

        ectsInteractor.setUpdateMeters(Constant.ECTS_UPDATEMETERS)

        accidentInteractor.onFalsePositive(this)

        view.onFalsePositive()
    }

    /**
     * Switches ECTS to its possible-accident update distance. onAccidentDetected and
     * onFalsePositive switch it back.
     */
    override fun onPossibleAccidentDetected() {
        Timber.i("[MapPresenter::onPossibleAccidentDetected]")

        ectsInteractor.setUpdateMeters(Constant.ECTS_UPDATEMETERS_WHILE_POSSIBLE_ACCIDENT)

        view.onPossibleAccidentDetected()
    }

    override fun onGMaxForceChanged(x: Double, y: Double, z: Double, g: Double) {
        Timber.i("[MapPresenter::onGMaxForceChanged]: $x, $y, $z ($g)")

        view.onGMaxForceChanged(x, y, z, g)
    }

    /**
     * At startup, a route that already exists is paused with true and the finish-travel dialog is
     * offered. Otherwise the stored points are reset.
     */
    private fun checkRoute() {
        if (locationInteractor.checkCreatedRoute()) {
            locationInteractor.pauseRoute(true);

            onFinishRouteClick()
        } else {
            locationInteractor.resetPoints()
        }
    }

    /**
     * In Kotlin, this one override serves every implemented listener interface that declares
     * onError(String), so all of them show the error the same way.
     */
    override fun onError(message: String) {
        view.showError(message)
    }

    /**
     * ECTS is paused, not stopped, so onContinueRoute can resume it.
     */
    override fun onPauseRoute() {
        Timber.i("[MapPresenter::onPauseRoute]")

        ectsInteractor.pauseEcts()

        view.changeButtonRouteForStop()

        view.pauseEctsIndicator()
    }

    /**
     * ECTS starts before checkFollowModes reads isOnRoute. The mode therefore reflects the
     * interactor's state at the time this callback runs.
     */
    override fun onStartRoute() {
        Timber.i("[MapPresenter::onStartRoute]")

        ectsInteractor.startEcts()

        checkFollowModes()

        view.showSpeedometer()

        view.changeButtonRouteForPause()

        view.activateEctsIndicator()
    }

    /**
     * Stopping ECTS and the indicator comes before the mode is re-evaluated. The save-travel edit
     * view opens last.
     */
    override fun onStopRoute() {
        Timber.i("[MapPresenter::onStopRoute]")

        ectsInteractor.stopEcts()

        view.deactivateEctsIndicator()

        checkFollowModes()

        view.changeButtonRouteForStart()

        view.showSaveTravelEdit()
    }

    /**
     * Same view steps as onStartRoute, but ECTS is resumed rather than started.
     */
    override fun onContinueRoute() {
        Timber.i("[MapPresenter::onContinueRoute]")

        checkFollowModes()

        view.showSpeedometer()

        ectsInteractor.resumeEcts()

        view.changeButtonRouteForPause()

        view.activateEctsIndicator()
    }

    /**
     * This is separate from view.startLocation; here only ECTS is initialized.
     */
    private fun startLocation() {
        Timber.i("[MapPresenter::startLocation]")

        ectsInteractor.initialize()
    }

    /**
     * Releases ECTS and stops battery tracking. A null batteryService skips the stop.
     */
    override fun destroy() {
        Timber.i("[MapPresenter::destroy]")

        ectsInteractor.release()

        batteryService?.stop()
    }

    /**
     * ECTS returns to the foreground and the day or night style is applied again. On return from
     * the background during an accident, the sheet opens with false, whereas onAccidentDetected
     * opens it with true.
     */
    override fun resume() {
        Timber.i("[MapPresenter::resume]")

        ectsInteractor.startForeground()

        if (appSettingsInteractor.getNightModeOn()) {
            view.setNightMode()
        } else {
            view.setDayMode()
        }

        if (!App.isInBackground && App.fromBackground) {
            Timber.i("[MapPresenter::resume]: isOnAccident = ${AccidentInteractor.Instance.isOnAccident}")

            if (AccidentInteractor.Instance.isOnAccident) {
                view.showEctsSheet(false)
            }
        }

        updateGroupImage()
    }

    /**
     * Shows an update that was cached earlier, if any; with none, nothing happens.
     */
    override fun checkPendingUpdate() {
        UpdateInteractor.Cache.update?.let { update ->
            view.showAppUpdate(update)
        }
    }

    /**
     * Nothing is shown when there is no cached user or the user has no group.
     */
    override fun updateGroupMembers() {
        UserInteractor.Cache.getUser()?.let { user ->
            if (user.group != null) {
                // The user's own entry is left out, as the group socket leaves it out.
                view.showGroupMembers(user.group!!.members.filter { it.id != user.id })
            }
        }
    }

    /**
     * Counterpart of resume: moves ECTS out of the foreground.
     */
    override fun stop() {
        Timber.i("[MapPresenter::stop]")

        ectsInteractor.stopForeground()
    }

    override fun onAccidentSent() {
        Timber.i("[MapPresenter::onAccidentSent]")


    }

    override fun onContinue() {
    }

    /**
     * Countdown values are only logged, not shown.
     */
    override fun onCountdownStep(countdown: Int) {
        Timber.i("[MapPresenter::onCountdownStep]")
    }

    /**
     * The error code is ignored; only the message is shown.
     */
    override fun onMessageError(code: Int, message: String) {
        Timber.i("[MapPresenter::onMessageError]")

        view.showError(message)
    }

    override fun onNotReachable() {
        Timber.i("[MapPresenter::onNotReachable]")

        view.showNotReachableError()
    }

    override fun onPossibleAccidentSent() {
        Timber.i("[MapPresenter::onPossibleAccidentSent]")


    }

    /**
     * The map is cleared and set to free mode before the cached route is drawn. The cache is kept,
     * so beginNavigate later treats the track as imported.
     */
    override fun importRoute() {
        clearRoute()

        RouteInteractor.Cache.importRoute?.let { route ->
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType.ACTION_IMPORT_MAP.value,
                hashMapOf("id" to "${route.id}")
            )

            view.importRoute(route)
        }
    }

    /**
     * The view is put into free mode directly, without setMapMode, so the mode field is left
     * unchanged.
     */
    override fun clearRoute() {
        view.clearRoute()

        view.setFreeMode()
    }

    override fun onMapStyleChanged() {
    }

    override fun onNavigationClearTrack() {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_CLEAR_TRACK.value)

        view.clearRoute()

        view.setFreeMode()
    }

    /**
     * Uses the point from the last search or long press. It is null if neither has happened.
     */
    override fun onNavigationStart(avoidHighway: Boolean, avoidTolls: Boolean) {
        view.startNavigation(
            avoidHighway = avoidHighway,
            avoidTolls = avoidTolls,
            fromBeginning = false,
            fromNearest = false,
            location = startLocation
        )
    }

    /**
     * With an imported track, the start-point options dialog opens. Otherwise the plain
     * start-navigation dialog opens.
     */
    override fun beginNavigate() {
        if (determineImportedTrack()) {
            repeatTrack()
        } else {
            view.showStartNavigationDialog()
        }
    }

    override fun repeatTrack() {
        view.showStartNavigationOptionsDialog()
    }

    /**
     * Starts from the cached user's current position with fromBeginning set. Nothing happens
     * without a cached user.
     */
    override fun onBeginningTrackClick() {
        UserInteractor.Cache.getUser()?.let { user ->
            view.startNavigation(
                avoidHighway = false,
                avoidTolls = false,
                fromBeginning = true,
                fromNearest = false,
                location = Location(user.latitude, user.longitude)
            )
        }
    }

    /**
     * Same as onBeginningTrackClick, except that fromNearest is set instead.
     */
    override fun onNearestPointClick() {
        UserInteractor.Cache.getUser()?.let { user ->
            view.startNavigation(
                avoidHighway = false,
                avoidTolls = false,
                fromBeginning = false,
                fromNearest = true,
                location = Location(user.latitude, user.longitude)
            )
        }
    }

    private fun determineImportedTrack(): Boolean {
        return RouteInteractor.Cache.importRoute != null
    }

    override fun onSearchPlace(location: Location) {
        onNavigateClick(location, false)
    }

    /**
     * Dropping the imported route makes the next beginNavigate use the plain dialog. The route
     * generator flag is true for a long press and false for a search.
     */
    private fun onNavigateClick(location: Location, showRouteGenerator: Boolean) {
        startLocation = location

        clearRoute()

        // Clear import route
        RouteInteractor.Cache.importRoute = null;

        view.createNavigationMarker(location, showRouteGenerator)
    }

    override fun onMapLongClick(location: Location) {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_MAP_POINT.value)

        onNavigateClick(location, true)
    }

    override fun onTouchMap() {
        view.hideSpeedometer()
    }

    override fun onSearchClick() {
        view.openAutocompletePlaces()
    }

    /**
     * An accept without "remember" leaves the battery preference null. onCloseEctsSettings then
     * opens the battery settings again next time.
     */
    override fun onBatteryAcceptClick(isRememberChecked: Boolean) {
        if (isRememberChecked) {
            preferencesService.putBoolean(Constant.PREFERENCE_BATTERY, true)
        }
    }

    override fun onBatterySettingsClick() {
        view.openSettings()
    }

    override fun onCreateAlertClick() {
        view.showDialogAlerts()
    }

    override fun onGroupAlertClick(type: GroupAlertType) {
        groupInteractor.sendGroupAlert(type, object: GroupInteractor.GroupAlertListener {
            override fun onError(error: String) {
                view.showError(error)
            }

            override fun onGroupAlertSuccess() {
            }

            override fun onNotReachable() {
                view.showNotReachableError()
            }

            override fun onParseError() {
            }
        })
    }

    /**
     * Any group shows the alerts button, with its picture or, without one, the placeholder. Only
     * having no group hides the alerts button.
     */
    override fun updateGroupImage() {
        // Nothing changes when there is no cached user.
        UserInteractor.Cache.getUser()?.let { user ->
            if (user.group != null) {
                view.showPictureGroup(user.group!!.image)
            } else {
                view.hideAlertsButton()
            }
        }
    }

    /**
     * Members are only cleared here. They come back through updateGroupMembers or socket events.
     */
    override fun groupChanged() {
        // Clear all group members.
        view.clearGroupMembers()
        updateGroupImage()
    }

    /**
     * Only the user's position is updated; the speed, route and view are not touched.
     */
    override fun onLastKnownLocation(latitude: Double, longitude: Double) {
        userInteractor.onMove(latitude, longitude)
    }

    override fun onRouteGeneratorClick(latitude: Double?, longitude: Double?) {
        view.navToRouteGenerator(latitude, longitude)
    }

    /**
     * The battery settings open while the battery preference is unanswered. ECTS is initialized
     * before checkRoute, so an unfinished route is handled only after ECTS is ready.
     */
    override fun onCloseEctsSettings() {
        if (preferencesService.readBoolean(Constant.PREFERENCE_BATTERY) == null) {
            view.openBatterySettings()
        }

        onLocateClick()

        processDeeplink()

        initNotificationPush()

        startLocation()

        view.initEctsIndicator()

        checkRoute()
    }

    /**
     * The view switches to follow mode without setMapMode, so the mode field is unchanged.
     */
    override fun onFollowTrackMode() {
        view.setFollowMode()

        view.showTrashButton()

        view.hideNavigationButton()
    }

    /**
     * Only the trash button is hidden and the route cleared. The navigation button and map mode
     * are left as they were.
     */
    override fun removeTrackFollowMode() {
        view.hideTrashButton()

        view.clearRoute()
    }

}
