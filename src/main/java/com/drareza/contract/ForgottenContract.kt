/*
 * Defines the contract for the forgotten-password screen. The presenter takes the email to send
 * to. The view reports an empty email, an invalid email, progress, success, a server message or an
 * unreachable network.
 */
package com.drareza.contract

interface ForgottenContract {
    interface IPresenter {

        fun init()

        fun onBackClick()

        fun onSendClick(email: String)
    }

    interface IView {

        fun navBack()

        /**
         * Separate methods let the view tell a missing email apart from a badly formed one.
         */
        fun showNoFilledEmail()

        fun showNotValidEmail()

        fun showProgress()

        fun hideProgress()

        fun showEmailSentMessage()

        fun showError(message: String)

        fun showNotReachableError()
    }
}
