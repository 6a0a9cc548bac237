/*
 * Opens the route generator on init by giving the view a body of the form bearer=<token>, built as
 * bytes from the saved preference token. Closing only forwards to the view.
 */
package com.drareza.presenter

import com.drareza.Constant
import com.drareza.contract.CreateRouteContract
import com.drareza.service.IPreferencesService
import timber.log.Timber

class CreateRoutePresenter(val view: CreateRouteContract.IView,
                           val preferencesService: IPreferencesService)
    : CreateRouteContract.IPresenter {

    override fun init() {
        Timber.i("[CreateRoutePresenter::init]")
        openGenerator()
    }

    override fun openGenerator() {
        // The token is read from preferences on every call, so a token saved later is picked up
        // the next time the generator opens.
        view.openUrl("bearer=${preferencesService.readString(Constant.PREFERENCE_TOKEN)}".toByteArray())
    }

    override fun onCloseClick() {
        view.close()
    }

}
