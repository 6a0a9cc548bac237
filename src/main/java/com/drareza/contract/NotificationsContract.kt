/*
 * Connects the notifications list view, which is handed a whole ArrayList and has separate openers
 * for map and marketing notifications, with a presenter that reacts to clicks, close and removal.
 */
package com.drareza.contract

import com.drareza.model.entity.Notification

interface NotificationsContract {

    interface IView {
        fun showError(message: String)
        fun showNotReachableError()
        fun showNotifications(notifications: ArrayList<Notification>)
        fun close()
        fun showEmptyNotifications()
        fun openMapNotification(notification: Notification)
        fun openMarketingNotification(notification: Notification)
    }

    interface IPresenter {
        fun init()
        fun onNotificationClick(notification: Notification)
        fun onCloseClick()
        /**
         * index is a plain Int with no bound in the signature.
         */
        fun removeNotification(index: Int)
    }
}
