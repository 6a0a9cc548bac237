/*
 * Defines the contract for handling deep links. The presenter reacts to start, re-initialisation
 * and a notification payload given as string pairs. The view either continues, sends a broadcast
 * or goes to the splash screen.
 */
package com.drareza.contract

interface DeeplinkContract {

    interface IPresenter {

        fun onReinit()

        fun onStart()

        fun onNotificationFound(map: Map<String, String>)
    }

    interface IView {

        fun continueAccordingly()

        fun sendBroadcastMessage()

        fun navToSplash()
    }
}
