/*
 * Logs a user in in two steps: onLoginClick asks for a token with the presenter as listener, and
 * the token's onSuccess then requests the user, whose onSuccess(mustShowOnboarding) navigates to
 * onboarding or to main. Failure callbacks hide the progress shown at login, while onTokenNotFound
 * only logs. The presenter also keeps the password-visibility toggle state.
 */
package com.drareza.presenter

import com.drareza.contract.LoginContract
import com.drareza.model.interactor.UserInteractor
import timber.log.Timber

class LoginPresenter(private val view : LoginContract.IView, val userInteractor : UserInteractor) : LoginContract.IPresenter,
    UserInteractor.OnGetTokenListener, UserInteractor.OnGetUserListener {

    /**
     * Starts hidden, so the first toggle shows the password.
     */
    private var showingPassword : Boolean = false

    override fun init() {
        Timber.d("Initializing LoginPresenter")
    }

    override fun onForgottenClick() {
        view.navToForgotten()
    }

    override fun onLoginClick(email: String, password: String) {
        view.showProgress()
        userInteractor.getToken(email, password, this)
    }

    override fun onError(message: String) {
        view.hideProgress()
        view.showLoginError(message)
    }

    override fun onInvalidEmail() {
        view.hideProgress()
        view.showEmailError()
    }

    override fun onInvalidPassword() {
        view.hideProgress()
        view.showPasswordError()
    }

    override fun onNotFilledEmail() {
        view.hideProgress()
        view.showEmailFillError()
    }

    /**
     * Token received: progress is hidden before the user request, and the user-success overload
     * does not hide it again.
     */
    override fun onSuccess() {
        view.hideProgress()
        userInteractor.getUser(this)
    }

    override fun onProfileNotCompleted() {
        view.hideProgress()
        view.navToEditProfile()
    }

    override fun onSuccess(mustShowOnboarding: Boolean) {
        if(mustShowOnboarding)
            view.navToOnboarding()
        else
            view.navToMain()
    }

    override fun onTokenNotFound() {
        Timber.e("[LoginPresenter::onTokenNotFound]: Token was not found!")
    }

    /**
     * Only the progress is hidden; no message is shown for an unreachable server.
     */
    override fun onNotReachable() {
        view.hideProgress()
    }

    override fun onBackClick() {
        view.navBack()
    }

    override fun onTogglePasswordVisibilityClick() {
        showingPassword = !showingPassword

        if(showingPassword)
            view.showPassword()
        else
            view.hidePassword()
    }
}
