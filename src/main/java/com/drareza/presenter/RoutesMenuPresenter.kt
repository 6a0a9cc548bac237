/*
 * Handles the routes menu: switching between the my-routes, planned and shared tabs, the add
 * options (new route, QR scan, typed code), and looking up a route by code. Tab clicks act only on
 * a real change, and they tell the view whether the target tab's constant is above the current
 * one. A typed code goes to the interactor's searchRoute with this presenter as listener, and a
 * success opens the found route.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.RoutesMenuContract
import com.drareza.model.entity.Route
import com.drareza.model.interactor.RouteInteractor
import com.drareza.service.MixPanelAnalyticsService
import timber.log.Timber

class RoutesMenuPresenter(val view: RoutesMenuContract.IView, val routeInteractor: RouteInteractor): RoutesMenuContract.IPresenter, RouteInteractor.OnSearchRouteListener {

    /**
     * Starts on my-routes, which is the tab init shows.
     */
    private var currentTab = Constant.TAB_MYROUTES

    override fun init() {
        view.showMyRoutes(true)
    }

    override fun onMyRoutesClick() {
        if (currentTab != Constant.TAB_MYROUTES) {
            // The flag is true when moving to a tab whose constant is higher than the current one
            // and false when moving to a lower one; clicking the tab already shown does nothing.
            if (currentTab < Constant.TAB_MYROUTES) {
                view.showMyRoutes(true)
            } else {
                view.showMyRoutes(false)
            }
            currentTab = Constant.TAB_MYROUTES
        }
    }

    override fun onRoutesPlannedClick() {
        if (currentTab != Constant.TAB_PLANNED) {
            if (currentTab < Constant.TAB_PLANNED) {
                view.showPlannedRoutes(true)
            } else {
                view.showPlannedRoutes(false)
            }
            currentTab = Constant.TAB_PLANNED
        }
    }

    override fun onRoutesSharedClick() {
        if (currentTab != Constant.TAB_SHARED) {
            if (currentTab < Constant.TAB_SHARED) {
                view.showSharedRoutes(true)
            } else {
                view.showSharedRoutes(false)
            }
            currentTab = Constant.TAB_SHARED
        }
    }

    override fun onAddClick() {
        view.showAddOptionsDialog()
    }

    override fun onNewRouteClick() {
        Timber.i("[RoutesMenuPresenter::onNewRouteClick]")
        view.navToRouteGenerator()
    }

    override fun onScanQrClick() {
        Timber.i("[RoutesMenuPresenter::onScanQrClick]")
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_QR_ROUTE_CODE.value)
        // The event is tracked before the permission request; the scanner itself is opened only
        // from onScanQr.
        view.requestCameraPermissions()
    }

    override fun onTypeCodeClick() {
        Timber.i("[RoutesMenuPresenter::onTypeCodeClick]")
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_TYPE_ROUTE_CODE.value)
        view.showSearchTravelDialog()
    }

    override fun onSearchTextChanged(text: String) {
        view.filterResults(text)
    }

    override fun onSearchRoute(code: String) {
        // The result comes back through this presenter's onRouteSuccess, onError or
        // onNotReachable.
        routeInteractor.searchRoute(code, this)
    }

    override fun onError(message: String) {
        view.showError(message)
    }

    override fun onNotReachable() {
        view.showNotReachableError()
    }

    override fun onRouteSuccess(route: Route) {
        Timber.i("[RoutesMenuPresenter::onRouteSuccess]")
        view.navToRoute(route)
    }

    override fun onScanQr() {
        view.navToQRScanner()
    }
}
