/*
 * Drives one route list tab, chosen by the tabId passed to init. The presenter handles refresh,
 * loading the next page and per-route clicks, and the view can clear or append routes, toggle
 * loading with a single Boolean, signal the end of paging, and show empty states.
 */
package com.drareza.contract

import com.drareza.model.entity.Route

interface RoutesListContract {

    interface IView {
        fun showError(message: String)
        fun showNotReachableError()
        fun navToRouteDetails(route: Route)
        fun clearList()
        fun showLoading(value: Boolean)
        fun showRoutes(routes: List<Route>)
        fun shareRoute(routeName: String?, url: String)
        fun importRoute()
        fun showEmpty()
        fun showRemoveDialog(route: Route)
        fun showEmptyRoutes()
        fun showEmptyShared()
        fun navToRouteGenerator()
        fun showEmptyPlan()
        fun setNoMoreRoutes()
    }

    interface IPresenter {
        fun init(tabId: Int)
        fun refreshList()
        fun onLoadNextPage()
        fun onRouteClick(route: Route)
        fun onShareRouteClick(route: Route)
        fun onImportRoute()
        fun onRemoveRouteClick(route: Route)
        /**
         * onRemoveRouteClick, onCancelRemove and removeRoute each take the Route itself, the same
         * type showRemoveDialog receives.
         */
        fun onCancelRemove(route: Route)

        fun onPlanClick()
        fun removeRoute(route: Route)
    }
}
