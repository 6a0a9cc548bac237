/*
 * Defines the sign-up screen: the view has one display method per kind of form error, plus
 * password and privacy-policy visibility toggles. The presenter receives the submit, back and
 * toggle clicks.
 */
package com.drareza.contract

interface RegisterContract {

    interface IView {
        fun showError(message: String)
        fun hideProgress()
        fun showProgress()
        fun showEmailError()
        fun showPasswordError()
        fun showEmailFillError()
        fun showPasswordFillError()
        fun showNotSamePasswords()
        fun showConnectionError()
        fun navBack()
        fun navToEditProfile()
        fun hidePassword()
        fun showPassword()
        fun hidePrivacyPolicy()
        fun showPrivacyPolicy()
        fun showPrivacyPolicyNotAccepted()
    }

    interface IPresenter {
        fun init()
        /**
         * All four form values arrive together in one call, with the policy checkbox state given
         * as policyAccepted.
         */
        fun onRegisterClick(
            email: String,
            password: String,
            repeatPassword: String,
            policyAccepted: Boolean,
        )

        fun onBackClick()
        fun onTogglePasswordVisibilityClick()
        fun onPolicyPrivacyInfoClick()
        fun onPrivacyPolicyCloseClick()
    }
}
