/*
 * Starts the deeplink interactor and routes its outcomes to the view. `onStart` and `onReinit`
 * both call `init` with this presenter as listener, differing only in the reinit flag, which the
 * interactor hands back with each callback. With reinit false, an empty, failed or found deeplink
 * all lead to the splash screen. With reinit true, an empty or failed result lets the view
 * continue, and a found deeplink sends a broadcast. `onNotificationFound` stores a notification
 * parsed from a map regardless of that flag.
 */
package com.drareza.presenter

import com.drareza.contract.DeeplinkContract
import com.drareza.model.entity.Deeplink
import com.drareza.model.entity.Notification
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.NotificationInteractor
import timber.log.Timber

class DeeplinkPresenter(
    private val view: DeeplinkContract.IView,
    private val deeplinkInteractor: DeeplinkInteractor,
    private val notificationInteractor: NotificationInteractor)
    :
            DeeplinkContract.IPresenter,
            DeeplinkInteractor.OnDeeplinkListener {

    override fun onNotificationFound(map: Map<String, String>) {
        // A map that `fromMap` cannot turn into a notification yields null, and nothing is stored.
        val notification: Notification? = Notification.fromMap(map)
        if (notification != null) {
            Timber.i("[DeeplinkPresenter::onNotificationFound]: notification found!")
            // The notification is marked as received before it is added to the stored
            // notifications.
            notificationInteractor.setReceiveNotification(notification)
            Timber.i("[DeeplinkPresenter::onNotificationFound]: notification ${notification.title}!")
            notificationInteractor.addNotification(notification, false)
            Timber.i("[DeeplinkPresenter::onNotificationFound]: notification saved!")
        }
        else
            Timber.i("[DeeplinkPresenter::onNotificationFound]: notification NOT found!")
    }

    override fun onReinit() {
        Timber.i("[DeeplinkPresenter::onReinit]")
        deeplinkInteractor.init(true, this)
    }

    override fun onStart() {
        Timber.i("[DeeplinkPresenter::onStart]")
        deeplinkInteractor.init(false, this)
    }

    override fun onDeeplinkEmpty(reinit: Boolean) {
        Timber.i("[DeeplinkPresenter::onDeeplinkEmpty]")
        if(reinit)
            view.continueAccordingly()
        else
            view.navToSplash()
    }

    override fun onDeeplinkError(reinit: Boolean) {
        Timber.i("[DeeplinkPresenter::onDeeplinkError]")
        if(reinit)
            view.continueAccordingly()
        else
            view.navToSplash()
    }

    override fun onDeeplinkFound(deeplink: Deeplink, reinit: Boolean) {
        // The deeplink itself is only logged; the view gets no data from it.
        Timber.i("[DeeplinkPresenter::onDeeplinkFound]: $deeplink")
        if(reinit)
            view.sendBroadcastMessage()
        else
            view.navToSplash()
    }

    init {
        Timber.i("[DeeplinkPresenter::init]")
    }
}
