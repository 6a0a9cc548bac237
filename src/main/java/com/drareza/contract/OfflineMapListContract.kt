/*
 * Links the offline map list view to a presenter that handles the add and close clicks. The view
 * can load the list, show or hide a premium dialog, and report errors or warnings.
 */
package com.drareza.contract

interface OfflineMapListContract {
    interface IView {
        fun loadOfflineList()
        fun navToCreateOfflineZone()
        fun showPremiumDialog()
        fun hidePremiumDialog()
        fun closeDialog()
        fun showError(message: String)
        fun showWarning(message: String)
    }

    interface IPresenter {
        fun onAddClick()
        fun onCloseClick()
    }

}
