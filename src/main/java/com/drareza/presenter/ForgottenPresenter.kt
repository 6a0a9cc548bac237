/*
 * Drives the password-reset screen. A send click shows progress and passes the email to the user
 * interactor, with this presenter as the listener. Each of the five callbacks hides progress first
 * and then shows one matching message on the view.
 */
package com.drareza.presenter

import com.drareza.contract.ForgottenContract
import com.drareza.model.interactor.UserInteractor
import timber.log.Timber

class ForgottenPresenter(private val view: ForgottenContract.IView, val userInteractor: UserInteractor): ForgottenContract.IPresenter,
    UserInteractor.OnResetPasswordListener {
    override fun init() {
        Timber.d("Initializing Forgotten")
    }

    override fun onBackClick() {
        view.navBack()
    }

    override fun onSendClick(email: String) {
        view.showProgress()
        // The email is passed on unchecked, and every callback below hides the progress shown just
        // above, so each outcome clears it.
        userInteractor.resetPassword(email, this)
    }

    override fun onError(message: String) {
        view.hideProgress()
        view.showError(message)
    }

    override fun onNotReachable() {
        view.hideProgress()
        view.showNotReachableError()
    }

    override fun onResetPasswordSuccess() {
        view.hideProgress()
        view.showEmailSentMessage()
    }

    override fun onEmptyEmail() {
        view.hideProgress()
        view.showNoFilledEmail()
    }

    override fun onNotValidEmail() {
        view.hideProgress()
        view.showNotValidEmail()
    }


}
