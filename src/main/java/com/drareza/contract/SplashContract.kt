/*
 * Holds the splash screen's routing targets: main, login selector, onboarding or profile editing.
 * It also has a no-connection message toggle, and the presenter has just init and destroy.
 */
package com.drareza.contract

interface SplashContract {

    interface IView {
        fun showError(message: String)
        fun navToMainActivity()
        fun showNoConnectionError()
        fun hideNoConnectionError()
        fun navToLoginSelector()
        fun navToOnboarding()
        fun navToEditProfile()
    }

    interface IPresenter {
        fun init()
        fun destroy()
    }
}
