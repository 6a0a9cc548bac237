/*
 * Links the route detail view to its presenter. init is given a routeId and a tabId, the view
 * shows route data and the edit, import and share buttons, and the presenter receives those clicks
 * plus route change and removal events.
 */
package com.drareza.contract

import com.drareza.model.entity.Route

interface RouteContract {

    interface IView {
        fun showProgress()
        fun hideProgress()
        fun showError(message: String)
        fun showNotReachableError()
        fun navBack(refresh: Boolean)
        fun showRoute(route: Route)
        /**
         * routeName may be null but url may not. RoutesListContract's shareRoute has the same
         * shape.
         */
        fun shareRoute(routeName: String?, url: String)

        fun importRoute()

        fun navToEditRoute(route: Route)

        fun navToEditRouteGenerator(route: Route)

        fun showData(route: Route)

        fun showEditButton()

        fun showImportButton()

        fun showShareButton()
    }

    interface IPresenter {
        fun init(routeId: Int, tabId: Int)
        fun onShareClick()
        fun onEditClick()
        fun onImportClick()

        fun onBackPressed()
        fun onRouteChanged()
        fun onRouteTrackChanged()
        fun onRouteRemoved()

        fun onMapReady()
    }
}
