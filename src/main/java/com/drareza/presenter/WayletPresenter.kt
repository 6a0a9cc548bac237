package com.drareza.presenter

import com.drareza.contract.WayletContract
import com.drareza.model.interactor.UserInteractor

/**
 * Presenter for Waylet program dialog.
 *
 * Requests and displays the user's Waylet discount code.
 *
 * @property view WayletContract.IView for UI interactions
 */
class WayletPresenter(private val view: WayletContract.IView) : WayletContract.IPresenter {

    override fun requestCode() {
        UserInteractor.Cache.user?.let {
            // A dash is shown when the user has no code; nothing happens when no user is cached.
            view.showCode(it.gasStationCode?.identifier ?: "-")
        }
    }
}
