/*
 * Defines the contract for the email and password login screen. The presenter toggles password
 * visibility, opens password recovery and submits credentials. The view reports empty or invalid
 * fields, shows progress and a server error, and goes to edit profile, onboarding or main after
 * login.
 */
package com.drareza.contract

interface LoginContract {

    interface IPresenter {

        fun init()

        fun onTogglePasswordVisibilityClick()

        fun onForgottenClick()

        fun onBackClick()

        fun onLoginClick(email: String, password: String)
    }

    interface IView {

        fun navBack()

        fun navToForgotten()

        fun showPassword()

        fun hidePassword()

        /**
         * Invalid-format errors (showEmailError, showPasswordError) are separate from empty-field
         * errors (showEmailFillError, showPasswordFillError).
         */
        fun showEmailError()

        fun showPasswordError()

        fun showProgress()

        fun hideProgress()

        fun navToEditProfile()

        fun navToOnboarding()

        fun showLoginError(message: String)

        fun navToMain()

        fun showEmailFillError()

        fun showPasswordFillError()
    }
}
