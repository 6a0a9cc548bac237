/*
 * Presents the stored notifications list: init clears the badge through the interactor, then loads
 * notifications and gives the view either an empty state or the list sorted newest first. Clicks
 * are routed by notification type, and removing one by index goes through the interactor and then
 * reloads, so the view always redraws from the interactor's current list.
 */
package com.drareza.presenter

import com.drareza.contract.NotificationsContract
import com.drareza.model.entity.KpiActionType
import com.drareza.model.entity.Notification
import com.drareza.model.entity.NotificationType
import com.drareza.model.interactor.KpiActionInteractor
import com.drareza.model.interactor.NotificationInteractor
import kotlin.comparisons.compareValues
import timber.log.Timber

class NotificationsPresenter(val view: NotificationsContract.IView, val notificationInteractor: NotificationInteractor): NotificationsContract.IPresenter {

    override fun init() {
        Timber.i("[NotificationsPresenter::init]")
        notificationInteractor.cleanBadge()

        loadNotifications()
    }

    fun loadNotifications() {
        val notifications = notificationInteractor.loadNotifications()

        if (notifications.isEmpty())
            view.showEmptyNotifications()
        else {
            // Newest notifications first
            if (notifications.size > 1)
                // Sorts the returned list in place by dateString in descending string order;
                // passing n2 before n1 is what reverses the comparison.
                notifications.sortWith { n1, n2 -> compareValues(n2.dateString, n1.dateString) }
            view.showNotifications(notifications)
        }
    }

    override fun onNotificationClick(notification: Notification) {
        if (notification.type === NotificationType.GROUP_MESSAGE)
            view.openMapNotification(notification)
        else {
            KpiActionInteractor.registerEvent(KpiActionType.KPI_ACTION_OPEN_GLOBAL_PUSH, notification.id.toString())
            view.openMarketingNotification(notification)
        }
    }

    override fun onCloseClick() {
        view.close()
    }

    override fun removeNotification(index: Int) {
        notificationInteractor.removeNotification(index)
        loadNotifications()
    }
}
