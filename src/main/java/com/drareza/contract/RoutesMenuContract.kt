/*
 * Connects the routes menu view, which switches between mine, planned and shared tabs, filters by
 * text and opens the add, scan and code dialogs, with a presenter that handles those clicks and
 * the search inputs.
 */
package com.drareza.contract

import com.drareza.model.entity.Route

interface RoutesMenuContract {

    interface IView {
        fun showError(message: String)
        fun showNotReachableError()
        fun showSearchTravelDialog()
        fun showAddOptionsDialog()
        fun requestCameraPermissions()
        fun navToQRScanner()
        fun navToRoute(route: Route)

        /**
         * forwardTransition is passed the same way to showPlannedRoutes and showSharedRoutes.
         */
        fun showMyRoutes(forwardTransition: Boolean)

        fun showPlannedRoutes(forwardTransition: Boolean)
        fun showSharedRoutes(forwardTransition: Boolean)

        fun filterResults(text: String)

        fun navToRouteGenerator()
    }

    interface IPresenter {
        fun init()
        fun onAddClick()
        fun onScanQrClick()
        fun onTypeCodeClick()
        /**
         * Takes a code String and is a separate call from onSearchTextChanged. The view's
         * filterResults also takes a plain text String.
         */
        fun onSearchRoute(code: String)
        fun onScanQr()
        fun onMyRoutesClick()

        fun onSearchTextChanged(text: String)

        fun onNewRouteClick()

        fun onRoutesSharedClick()

        fun onRoutesPlannedClick()

    }
}
