/*
 * Routes the login-or-register screen's two buttons to the matching navigation calls on its view,
 * and only logs on init.
 */
package com.drareza.presenter

import com.drareza.contract.LoginSelectorContract
import timber.log.Timber

class LoginSelectorPresenter(private val view : LoginSelectorContract.IView) : LoginSelectorContract.IPresenter  {

    override fun init() {
        Timber.d("Initializing LoginSelectorPresenter")
    }

    override fun onLoginClick() {
        view.navToLogin()
    }

    override fun onRegisterClick() {
        view.navToRegister()
    }
}
