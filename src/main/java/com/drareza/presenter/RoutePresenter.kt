/*
 * Drives the single-route screen: init loads the route synchronously from the interactor for the
 * given tab, and onMapReady then asks for its points asynchronously, with this presenter as the
 * listener whose onPointsSuccess draws the route and offers import. Which of the edit and share
 * buttons appear depends on the tab the route was opened from. The loaded route is held as shared
 * state and replaced after edits, so later edit, share and import act on the latest copy.
 * needRefresh records that anything changed and is handed to the view on the way back. init must
 * run before onMapReady, or route is null and nothing is requested.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.RouteContract
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.interactor.RouteInteractor
import timber.log.Timber

class RoutePresenter(private val view: RouteContract.IView, private val routeInteractor: RouteInteractor) : RouteContract.IPresenter, RouteInteractor.OnGetPointsListener {

    /**
     * -1 means no route was given, so init loads nothing and route stays null.
     */
    private var routeId: Int = -1
    /**
     * Set after a route change, a track change or a removal, and passed to navBack on every way
     * back from this screen.
     */
    private var needRefresh: Boolean = false
    private var tabId: Int = -1
    private var route: Route? = null

    override fun init(routeId: Int, tabId: Int) {
        Timber.d("Initializing RouteContract")
        this.tabId = tabId
        this.routeId = routeId
        if (this.routeId != -1){
            this.route = loadRoute(this.routeId, tabId)
            this.route?.let {
                view.showData(it)
            }
        }
    }

    override fun onMapReady() {
        Timber.i("[RoutePresenter::onMapReady]")
        route?.let {
            routeInteractor.getPoints(it, this)
            if (determineRouteEditable()) view.showEditButton()
            if (determineRouteShareable()) view.showShareButton()
        }
    }

    private fun determineRouteEditable(): Boolean {
        // Editing is offered only when the route was opened from the my-routes or planned tab.
        return route != null && (tabId == Constant.TAB_MYROUTES || tabId == Constant.TAB_PLANNED)
    }

    private fun determineRouteShareable(): Boolean {
        // Every tab can share except the drareza travel tab.
        return route != null && tabId != Constant.TAB_GASBIKERTRAVEL
    }

    private fun loadRoute(routeId: Int, tabId: Int): Route? {
        // Lookup is synchronous and keyed by both id and tab; a miss is logged and returned as
        // null, which init treats as nothing to show and the change handlers treat as keep the
        // current route.
        val result = routeInteractor.findRouteById(routeId, tabId)
        result?.let { return result }
        Timber.e("[RoutePresenter::onMapReady]: route id ${this.routeId} not found")
        return null
    }

    override fun onBackPressed() {
        this.view.navBack(needRefresh)
    }

    override fun onError(message: String) {
        Timber.e("[RoutePresenter::onNotReachable]: Error = $message")
        view.showError(message)
    }

    override fun onNotReachable() {
        Timber.e("[RoutePresenter::onNotReachable]")
        view.showNotReachableError()
    }

    override fun onPointsSuccess(points: List<Point>) {
        view.showRoute(this.route!!)
        view.showImportButton()
    }

    override fun onEditClick() {
        Timber.e("[RoutePresenter::onEditClick]")
        route?.let {
            // Routes of type MADE open the route editor, and every other track type opens the
            // generator-based editor.
            if (it.typeTrack == Route.TypeTrack.MADE) {
                view.navToEditRoute(it)
            } else {
                view.navToEditRouteGenerator(it)
            }
        }
    }

    override fun onShareClick() {
        route?.let {
            // The progress indicator is hidden in all three callbacks; a success without a URL
            // hides it and only logs, so the user sees no message.
            view.showProgress()
            routeInteractor.shareRoute(it, object: RouteInteractor.OnShareRouteListener{
                override fun onError(message: String) {
                    view.hideProgress()
                    view.showError(message)
                }

                override fun onNotReachable() {
                    view.hideProgress()
                    view.showNotReachableError()
                }

                override fun onShareSuccess(shareRouteLink: ShareRouteLink) {
                    view.hideProgress()
                    if (shareRouteLink.url != null) {
                        view.shareRoute(route!!.name, shareRouteLink.url!!)
                    } else {
                        Timber.e("[RoutesListPresenter::onShareSuccess]: URL was not found")
                    }
                }
            })
        }
    }

    /**
     * This reloads and shows the updated route, and keeps it for the later edit, share and import.
     */
    override fun onRouteChanged() {
        route?.let {
            // The route is reloaded by its own id, so a reload that finds nothing leaves both
            // route and needRefresh as they were.
            val updatedRoute = loadRoute(it.id, tabId)
            updatedRoute?.let {
                route = it
                needRefresh = true
                view.showData(it)
            }
        }
    }

    override fun onRouteTrackChanged() {
        route?.let {
            val updatedRoute = loadRoute(it.id, tabId)
            updatedRoute?.let {
                // Kept for the later edit, share and import, like in onRouteChanged.
                route = it
                routeInteractor.getPoints(it, object: RouteInteractor.OnGetPointsListener{
                    override fun onError(message: String) {
                        view.showError(message)
                    }

                    override fun onNotReachable() {
                        view.showNotReachableError()
                    }

                    override fun onPointsSuccess(points: List<Point>) {
                        // needRefresh is set only once the new points arrive, although route was
                        // already replaced above; a failed points request shows the error without
                        // marking a refresh.
                        needRefresh = true
                        view.showRoute(updatedRoute)
                    }
                })
            }
        }
    }

    override fun onRouteRemoved() {
        Timber.i("[RoutePresenter::onRouteRemoved]")
        // The flag is set before going back so that navBack reports the removal.
        needRefresh = true
        onBackPressed()
    }

    override fun onImportClick() {
        // The route is put in the shared cache before the view is told, so the cache already holds
        // it when the view acts.
        RouteInteractor.Cache.importRoute = route
        view.importRoute()
    }

}
