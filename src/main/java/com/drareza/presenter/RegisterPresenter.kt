package com.drareza.presenter

import com.drareza.contract.RegisterContract
import com.drareza.model.interactor.UserInteractor
import timber.log.Timber

/**
 * Clase implementadora de la interfaz `IPresenter`, que controla el registro del usuario
 * de la aplicación en la plataforma de Gas Bikers.
 *
 * @constructor Crea un presenter para el control de la vista de registro
 * @param view La interface de la vista de registro del usuario
 * @param userInteractor el interactor para el registro del usuario en la plataforma
 */
class RegisterPresenter(private val view: RegisterContract.IView, val userInteractor: UserInteractor) :
        RegisterContract.IPresenter, UserInteractor.OnRegisterUserListener {

    private var showingPassword: Boolean = false

    override fun init() {
        Timber.d("Initializing RegisterPresenter")
    }

    override fun onRegisterClick(email: String, password: String, repeatPassword: String, policyAccepted: Boolean) {
        // Passwords are checked before policy acceptance, so a mismatch is reported first.
        if (checkPasswords(password, repeatPassword)) {
            if (policyAccepted) {
                view.showProgress()
                // This presenter is the listener; every callback below except onTokenNotFound
                // hides the progress that was shown here.
                userInteractor.registerUser(email, password, this)
            } else {
                view.showPrivacyPolicyNotAccepted()
            }
        } else {
            view.showNotSamePasswords()
        }
    }

    override fun onError(message: String) {
        view.hideProgress()
        view.showError(message)
    }

    /**
     * Nothing is done here, not even hiding progress.
     */
    override fun onTokenNotFound() {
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

    override fun onNotReachable() {
        view.hideProgress()
        view.showConnectionError()
    }

    override fun onSuccess() {
        view.hideProgress()
        view.navToEditProfile()
    }

    override fun onPolicyPrivacyInfoClick() {
        view.showPrivacyPolicy()
    }

    /**
     * Progress is hidden before leaving so it does not stay visible after going back.
     */
    override fun onBackClick() {
        view.hideProgress()
        view.navBack()
    }

    override fun onPrivacyPolicyCloseClick() {
        view.hidePrivacyPolicy()
    }

    override fun onTogglePasswordVisibilityClick() {
        // Visibility state exists only in this presenter; it starts hidden and flips on each
        // click.
        showingPassword = !showingPassword
        if (showingPassword) {
            view.showPassword()
        } else {
            view.hidePassword()
        }
    }

    private fun checkPasswords(password: String, repeat: String): Boolean {
        // Only exact equality is checked; strength and emptiness are left to the interactor's
        // callbacks.
        return password == repeat
    }

}
