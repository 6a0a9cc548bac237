/*
 * Drives the main screen by switching among five sections (menu, routes, map, groups, beacon),
 * subscribing to push topics once a push id arrives, and turning a pending deeplink into a route,
 * travel or group request. Each request's callback then navigates the view or shows an error.
 * Section changes go through currentSection, so a click on the section already shown does nothing.
 * init starts the timed session, shows any cached received notification, opens the map and
 * reflects the beacon state. onDestroy sends an empty location update, closes the route session
 * when one was created, tracks the session event and flushes analytics.
 */
package com.drareza.presenter

import com.drareza.contract.MainContract
import com.drareza.model.entity.DeeplinkType
import com.drareza.model.entity.Group
import com.drareza.model.entity.KpiActionType
import com.drareza.model.entity.Notification
import com.drareza.model.entity.NotificationType
import com.drareza.model.entity.Route
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.KpiActionInteractor
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService

import timber.log.Timber

/**
 * locationInteractor may be null; in that case onDestroy skips the route-session check and only
 * ends the user session.
 */
class MainPresenter(val view: MainContract.IView,
                    val deeplinkInteractor: DeeplinkInteractor,
                    val routeInteractor: RouteInteractor,
                    val pushInteractor: PushInteractor,
                    val notificationInteractor: NotificationInteractor,
                    val userInteractor: UserInteractor,
                    val groupInteractor: GroupInteractor,
                    val locationInteractor: LocationInteractor?) : MainContract.IPresenter, PushInteractor.OnGetIdListener {
    /**
     * Called by pushInteractor after getId fails, because initNotificationPush registers this
     * presenter as the listener.
     */
    override fun onGetIdError() {
        view.showNotificationPushIdError()
    }

    /**
     * The per-id and global topics are subscribed on every successful id, before the optional
     * region and country topics below.
     */
    override fun onGetIdSuccess(id: String) {
        pushInteractor.subscribeToId()
        pushInteractor.subscribeToGlobal()
        // Country and region topics are followed only when the cached user's profile has both.
        val user = UserInteractor.Cache.getUser()
        val province = user?.province
        val country = user?.country
        if (province != null && country != null) pushInteractor.subscribeToRegionAndCountry(province, country)
        // The received id is stored as an analytics user property under the PUSH_ID key.
        MixPanelAnalyticsService.setUserProperties(mapOf(MixPanelAnalyticsService.AnalyticEventProperty.PUSH_ID to id))
    }

    /**
     * The result comes back to this same object through onGetIdSuccess or onGetIdError.
     */
    override fun initNotificationPush() {
        pushInteractor.getId(this)
    }

    /**
     * When no deeplink is pending, only a debug line is logged and the view is left as it is.
     */
    override fun onDeeplinkReceived() {
        if (deeplinkInteractor.hasDeeplink()) {
            Timber.i("[MainPresenter::processDeeplink]: deeplink found")
            // The copy is taken before clearDeeplink, and every request below reads only this
            // local copy; each callback clears the interactor's link again when it finishes.
            val deeplink= deeplinkInteractor.link!!.copy()
            deeplinkInteractor.clearDeeplink()

            // Switches to the map before the request starts, so navigation or errors from the
            // callbacks appear over the map; if the map is already current this call does nothing.
            onMapClick()

            // TRAVEL, DRAREZA, PUBLIC and GROUP all require a non-null resource, which is sent as
            // "id" in the analytics event and used as the request key; PUBLIC also requires
            // typeTravel. Any other type falls to else and is ignored after the deeplink has
            // already been cleared.
            when (deeplink.deeplinkType) {
                DeeplinkType.TRAVEL -> {
                    MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.DEEPLINK_TRAVEL.value,
                            hashMapOf("id" to deeplink.resource!!))
                    // Success uses navToRoute, whereas the DRAREZA and PUBLIC branches open their
                    // result with navToLinkRoute.
                    routeInteractor.followRoute(deeplink.resource!!, object : RouteInteractor.OnFollowRouteListener {
                        override fun onError(message: String) {
                            Timber.i("[MainPresenter::processDeeplink]: follow route error: $message")
                            deeplinkInteractor.clearDeeplink()
                            view.showError(message)
                        }

                        override fun onFollowRoute(route: Route) {
                            Timber.i("[MainPresenter::processDeeplink]: follow route success: ${route.id}")
                            deeplinkInteractor.clearDeeplink()
                            view.navToRoute(route)
                        }

                        override fun onNotReachable() {
                            Timber.i("[MainPresenter::processDeeplink]: not reachable error")
                            deeplinkInteractor.clearDeeplink()
                            view.showNotReachableError()
                        }
                    })
                }
                DeeplinkType.DRAREZA -> {
                    MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.DEEPLINK_DRAREZA.value,
                            hashMapOf("id" to deeplink.resource!!))
                    // Errors report the interactor's message and connectivity failures report the
                    // not-reachable error, the same as in the other branches.
                    routeInteractor.getDrarezaTravel(deeplink.resource!!, object : RouteInteractor.OnGetDrarezaTravelListener {
                        override fun onError(message: String) {
                            Timber.i("[MainPresenter::processDeeplink]: gettravel route error: $message")
                            deeplinkInteractor.clearDeeplink()
                            view.showError(message)
                        }

                        override fun onGetTravel(route: Route) {
                            Timber.i("[MainPresenter::processDeeplink]: gettravel route success: ${route.id}")
                            deeplinkInteractor.clearDeeplink()
                            view.navToLinkRoute(route)
                        }

                        override fun onNotReachable() {
                            Timber.i("[MainPresenter::processDeeplink]: not reachable error")
                            deeplinkInteractor.clearDeeplink()
                            view.showNotReachableError()
                        }
                    })
                }
                DeeplinkType.PUBLIC -> {
                    MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.DEEPLINK_PUBLIC.value,
                            hashMapOf("id" to deeplink.resource!!))
                    // Unlike the other branches, this request also passes the deeplink's
                    // typeTravel.
                    routeInteractor.getPublicTravel(deeplink.resource!!, deeplink.typeTravel!!, object : RouteInteractor.OnGetPublicTravelListener {
                        override fun onError(message: String) {
                            Timber.i("[MainPresenter::processDeeplink]: getPublicTravel route error: $message")
                            deeplinkInteractor.clearDeeplink()
                            view.showError(message)
                        }

                        override fun onGetPublicTravel(route: Route) {
                            Timber.i("[MainPresenter::processDeeplink]: getPublicTravel route success: ${route.id}")
                            deeplinkInteractor.clearDeeplink()
                            view.navToLinkRoute(route)
                        }

                        override fun onNotReachable() {
                            Timber.i("[MainPresenter::processDeeplink]: not reachable error")
                            deeplinkInteractor.clearDeeplink()
                            view.showNotReachableError()
                        }
                    })
                }
                DeeplinkType.GROUP -> {
                    MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.DEEPLINK_GROUP.value,
                            hashMapOf("id" to deeplink.resource!!))
                    // Joining has a fourth outcome, onParseError, besides success, error and not
                    // reachable.
                    groupInteractor.joinGroup(deeplink.resource!!, object : GroupInteractor.JoinGroupListener {
                        override fun onJoinSuccess(group: Group) {
                            Timber.i("[MainPresenter::processDeeplink]: joinGroup group success: ${group.id}")
                            deeplinkInteractor.clearDeeplink()
                            view.navToLinkGroup(group)
                        }

                        override fun onError(message: String) {
                            Timber.i("[MainPresenter::processDeeplink]: joinGroup group error: $message")
                            deeplinkInteractor.clearDeeplink()
                            view.showError(message)
                        }

                        override fun onNotReachable() {
                            Timber.i("[MainPresenter::processDeeplink]: joinGroup not reachable error")
                            deeplinkInteractor.clearDeeplink()
                            view.showNotReachableError()
                        }

                        // A parse failure is shown to the user with the same not-reachable error
                        // as a connectivity failure.
                        override fun onParseError() {
                            deeplinkInteractor.clearDeeplink()
                            view.showNotReachableError()
                        }

                    })
                }
                else -> {}
            }
        } else {
            Timber.d("[MainPresenter::processDeeplink]: no deeplink was found")
        }
    }

    override fun onViewReady() {
    }

    /**
     * The session timer starts first so the ACTION_SESSION event tracked in onDestroy covers the
     * whole session; notifications are loaded before the cached one is shown.
     */
    override fun init() {
        MixPanelAnalyticsService.time(MixPanelAnalyticsService.AnalyticsEventType.ACTION_SESSION.value)
        Timber.i("Sesión de Usuario INICIO")
        notificationInteractor.loadNotifications()
        onNotificationReceived()
        onMapClick()
        onBeaconChanged()
    }

    /**
     * With no cached user the beacon indicator is left unchanged; it shows as enabled only when
     * the user has a beacon and it is active.
     */
    override fun onBeaconChanged() {
        if (UserInteractor.Cache.getUser() != null) {
            val user = UserInteractor.Cache.getUser()!!
            if (user.beacon != null && user.beacon!!.isActive) {
                view.showBeaconEnabled()
            } else {
                view.showBeaconDisabled()
            }
        }
    }

    /**
     * The cached notification is shown once and then set to null, so repeated calls do not show it
     * again.
     */
    override fun onNotificationReceived() {
        if(NotificationInteractor.Cache.receivedNotification != null){
            view.showNotification(NotificationInteractor.Cache.receivedNotification!!)
            NotificationInteractor.Cache.receivedNotification = null
        }
    }

    override fun onBackgroundNotificationReceived() {
        notificationInteractor.setReceiveNotification(null)
    }

    /**
     * The five click handlers share one rule: the section is recorded and the view is updated only
     * when it differs from currentSection.
     */
    override fun onBeaconClick() {
        if (currentSection != SECTION_BEACON) {
            currentSection = SECTION_BEACON
            view.showBeacon()
        }
    }

    override fun onGroupClick() {
        if (currentSection != SECTION_GROUPS) {
            currentSection = SECTION_GROUPS
            view.showGroups()
        }
    }

    override fun onMapClick() {
        if (currentSection != SECTION_MAP) {
            currentSection = SECTION_MAP
            view.showMap()
        }
    }

    override fun onMenuClick() {
        if (currentSection != SECTION_MENU) {
            currentSection = SECTION_MENU
            view.showMenu()
        }
    }

    override fun onTracksClick() {
        if (currentSection != SECTION_ROUTES) {
            currentSection = SECTION_ROUTES
            view.showRoutes()
        }
    }

    override fun onWalkthroughEnded() {
        view.startLocation()
    }

    override fun onOrientationLandscapeChanged() {
        view.setLandscapeMode()
    }

    override fun onOrientationPortraitChanged() {
        view.setPortraitMode()
    }

    /**
     * Cleanup order: location update, optional route-session finish, session event, then flush so
     * the queued events are sent last.
     */
    override fun onDestroy() {
        userInteractor.updateLocation(null, null, false, null)
        if (locationInteractor != null && locationInteractor!!.checkCreatedRoute()) {
            MixPanelAnalyticsService.trackFinishRouteSession()
        }
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_SESSION.value)
        Timber.i("Sesión de Usuario FINAL")
        MixPanelAnalyticsService.flush()
    }

    /**
     * Only GLOBAL and GROUP_MESSAGE are handled; GLOBAL also records a KPI event with the
     * notification id as text, and any other type is ignored.
     */
    override fun onOpenNotification(notification: Notification) {
        if (notification.type == NotificationType.GLOBAL) {
            KpiActionInteractor.registerEvent(KpiActionType.KPI_ACTION_OPEN_GLOBAL_PUSH, notification.id.toString())
            view.showMarketingNotification(notification)
        } else if (notification.type == NotificationType.GROUP_MESSAGE) {
            view.showGroupNotification(notification)
        }
    }


    /**
     * Section ids are only compared for equality against currentSection.
     */
    private companion object {
        const val SECTION_MENU = 0
        const val SECTION_ROUTES = 1
        const val SECTION_MAP = 2
        const val SECTION_GROUPS = 3
        const val SECTION_BEACON = 4
    }

    /**
     * -1 matches no section, so the first click on any section, such as the onMapClick from init,
     * always shows it.
     */
    private var currentSection = -1

}
