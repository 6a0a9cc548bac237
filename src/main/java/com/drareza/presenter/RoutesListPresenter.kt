/*
 * Loads and pages the route list for one tab (my routes, planned or shared), chosen in init, and
 * handles removal and sharing from that list. onLoadNextPage drives loading: it calls the tab's
 * interactor method with this presenter as listener, and each success callback funnels into
 * onRetrievedRoutes, which shows the routes, shows the tab's empty state or ends paging. Only
 * my-routes is paged, tracked by currentPage, which becomes -1 once a later page comes back empty
 * and then stops further my-routes requests. refreshList resets paging and clears the tab's entry
 * in the shared RouteInteractor.Cache, and the next onLoadNextPage starts again from page 0.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.RoutesListContract
import com.drareza.model.entity.Route
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.interactor.RouteInteractor
import timber.log.Timber

class RoutesListPresenter(val view: RoutesListContract.IView, val routeInteractor: RouteInteractor): RoutesListContract.IPresenter,
    RouteInteractor.OnGetMyRoutesListener, RouteInteractor.OnGetPlannedRoutesListener, RouteInteractor.OnGetFollowingRoutesListener,
    RouteInteractor.OnRemoveRouteListener {

    /**
     * Compared against the Constant tab ids; an id that matches none of them loads, clears and
     * shows nothing.
     */
    private var tabId: Int = 0
    /**
     * The next page to request for my-routes; -1 means the last page has been reached.
     */
    private var currentPage: Int = 0
    /**
     * A running count of routes received, reset only after a successful removal and not by
     * refreshList.
     */
    private var totalRoutes: Int = 0

    override fun init(tabId: Int) {
        Timber.i("[RoutesListPresenter::init]: tabId = $tabId")
        this.tabId = tabId
        clearCache()
    }

    private fun clearCache() {
        Timber.i("[RoutesListPresenter::clearCache]")
        // Only this tab's list in the shared cache is cleared; the other tabs' lists are kept.
        when (tabId) {
            Constant.TAB_MYROUTES -> {
                RouteInteractor.Cache.myRoutes.clear()
            }
            Constant.TAB_SHARED -> {
                RouteInteractor.Cache.sharedRoutes.clear()
            }
            Constant.TAB_PLANNED -> {
                RouteInteractor.Cache.plannedRoutes.clear()
            }
        }
    }

    private fun getRoutes() {
        Timber.i("[RoutesListPresenter::getRoutes]: $tabId")
        when (tabId) {
            Constant.TAB_MYROUTES -> {
                getMyRoutes()
            }
            Constant.TAB_PLANNED -> {
                getPlannedRoutes()
            }
            Constant.TAB_SHARED -> {
                getFollowingRoutes()
            }
        }
    }

    override fun onRouteClick(route: Route) {
        Timber.i("[RouteListPresenter::onRouteClick]: Route clicked ${route.name}")
        view.navToRouteDetails(route)
    }

    override fun onPlanClick() {
        Timber.i("[RoutesListPresenter::onPlanClick]")
        view.navToRouteGenerator()
    }

    private fun getMyRoutes() {
        Timber.i("[RoutesListPresenter::getMyRoutes]: $tabId")
        // The page is passed before onLoadNextPage increments it, so the first call asks for page
        // 0 and leaves currentPage at 1.
        routeInteractor.getMyRoutes(currentPage, this)
    }

    private fun getPlannedRoutes() {
        Timber.i("[RoutesListPresenter::getPlannedRoutes]: $tabId")
        routeInteractor.getPlannedRoutes(this)
    }

    private fun getFollowingRoutes() {
        Timber.i("[RoutesListPresenter::getFollowingRoutes]: $tabId")
        routeInteractor.getFollowingRoutes(this)
    }

    override fun onError(message: String) {
        view.showError(message)
    }

    override fun onNotReachable() {
        view.showNotReachableError()
    }

    private fun onEmptyList() {
        Timber.i("[RouteslistPresenter::onEmptyList]: $tabId")
        when (tabId) {
            Constant.TAB_PLANNED -> view.showEmptyPlan()
            Constant.TAB_SHARED -> view.showEmptyShared()
            Constant.TAB_MYROUTES -> view.showEmptyRoutes()
        }
    }

    private fun onRetrievedRoutes(routes: List<Route>) {
        // The count is added before the checks, so an empty first response leaves totalRoutes at 0
        // and shows the empty state.
        totalRoutes += routes.size
        Timber.i("[RouteslistPresenter::onRetrievedRoutes]: ${routes.size}")
        if (routes.isEmpty()) {
            if (totalRoutes == 0) {
                onEmptyList()
            } else if (currentPage != 0) {
                currentPage = -1
                view.setNoMoreRoutes()
            } else {
                onEmptyList()
            }
        } else {
            view.showRoutes(routes)
        }
        // Loading is switched off on every success path, whether or not any routes came back.
        view.showLoading(false)
    }

    override fun onFollowingRoutesSuccess(routes: List<Route>) {
        Timber.i("[RouteslistPresenter::onFollowingRoutesSuccess]: ${routes.size}")
        onRetrievedRoutes(routes)
    }

    override fun onMyRoutesSuccess(routes: List<Route>) {
        Timber.i("[RouteslistPresenter::onMyRoutesSuccess]: ${routes.size}")
        onRetrievedRoutes(routes)
    }

    override fun onPlannedRoutesSuccess(routes: List<Route>) {
        Timber.i("[RouteslistPresenter::onPlannedRoutesSuccess]: ${routes.size}")
        onRetrievedRoutes(routes)
    }

    override fun onLoadNextPage() {
        Timber.i("[RoutesListPresenter::onLoadNextPage]: currentPage = $currentPage; tabId = $tabId")
        // Example: on my-routes with currentPage 2, page 2 is requested and currentPage moves to
        // 3; at -1 the else branch runs instead.
        if (currentPage >= 0 && tabId == Constant.TAB_MYROUTES) {
            view.showLoading(true)
            getRoutes()
            currentPage++
        } else {
            Timber.i("[RoutesListPresenter::onLoadNextPage]: tabId = $tabId")
            // Unpaged tabs load everything in one call, so the view is told straight away that
            // there is no more. My-routes only gets here after its last page (currentPage -1), so
            // it asks for nothing more.
            if (tabId != Constant.TAB_MYROUTES) getRoutes()
            view.setNoMoreRoutes()
        }
    }

    private fun determineRouteFollowing(): Boolean {
        // True only on the shared tab; removeRoute passes it to the interactor along with the
        // route.
        return tabId == Constant.TAB_SHARED
    }

    override fun onRemoveRouteClick(route: Route) {
        Timber.i("[RoutesListPresenter::onRemoveRouteClick]: ${route.id}")
        view.showRemoveDialog(route)
    }

    override fun onShareRouteClick(route: Route) {
        Timber.i("[RoutesListPresenter::onShareRouteClick]: ${route.id}")
        routeInteractor.shareRoute(route, object : RouteInteractor.OnShareRouteListener{
            override fun onError(message: String) {
                // Share failures reuse the list's own error handlers, so they look the same as
                // loading failures.
                this@RoutesListPresenter.onError(message)
            }

            override fun onNotReachable() {
                this@RoutesListPresenter.onNotReachable()
            }

            override fun onShareSuccess(shareRouteLink: ShareRouteLink) {
                if (shareRouteLink.url != null) {
                    view.shareRoute(route.name, shareRouteLink.url!!)
                } else {
                    Timber.e("[RoutesListPresenter::onShareSuccess]: URL was not found")
                }
            }
        })
    }

    override fun refreshList() {
        Timber.i("[RoutesListPresenter::refreshList]")
        // Clears the view and the cache but fetches nothing itself; the next onLoadNextPage starts
        // again from page 0.
        currentPage = 0
        clearCache()
        view.clearList()
    }

    override fun onCancelRemove(route: Route) {
        Timber.i("[RoutesListPresenter::onCancelRemove]")
    }

    override fun removeRoute(route: Route) {
        Timber.i("[RoutesListPresenter::removeRoute]")
        routeInteractor.removeRoute(route, determineRouteFollowing(), this)
    }

    override fun onRemoveSuccess() {
        // Zeroing the count means an empty reload after a removal shows the empty state rather
        // than the end-of-list signal, whatever currentPage is when that result arrives.
        totalRoutes = 0
        refreshList()
    }

    override fun onImportRoute() {
        view.importRoute()
    }

}
