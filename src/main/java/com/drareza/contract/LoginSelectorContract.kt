/*
 * Defines the contract for choosing between login and registration, with one view navigation call
 * for each presenter action.
 */
package com.drareza.contract

interface LoginSelectorContract {
    interface IPresenter {

        fun init()

        fun onLoginClick()

        fun onRegisterClick()
    }


    interface IView {

        fun navToLogin()

        fun navToRegister()
    }
}
