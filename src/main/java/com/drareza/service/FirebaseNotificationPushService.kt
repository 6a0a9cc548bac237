/*
 * Firebase messaging service that manages prefixed topic subscriptions, fetches the installation
 * token as an id, and turns data messages into stored notifications. A data payload is parsed into
 * a Notification and dropped when its sender matches the cached user's id. Otherwise it is handed
 * to a NotificationInteractor and announced with a broadcast. Notification payloads are only
 * logged.
 */
package com.drareza.service

import android.content.Intent

import com.drareza.Constant
import com.drareza.model.entity.Notification
import com.drareza.model.entity.User
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.view.App
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

import timber.log.Timber

class FirebaseNotificationPushService : FirebaseMessagingService(), INotificationPushService {

    /**
     * Every topic name gets the prod_ prefix, e.g. news becomes prod_news, so subscribe and
     * unsubscribe address the same topic.
     */
    private fun buildTopic(topic: String): String = "prod_$topic"

    override fun subscribeTopic(topic: String, listener: INotificationPushService.SubscriptionListener?) {
        val buildedTopic = buildTopic(topic)
        Timber.i("[FirebaseNotificationPushService::subscribeTopic]: Topic = $buildedTopic")
        FirebaseMessaging.getInstance().subscribeToTopic(buildedTopic)
    }

    override fun unsubscribeTopic(topic: String, listener: INotificationPushService.UnsubscriptionListener?) {
        val buildedTopic = buildTopic(topic)
        Timber.i("[FirebaseNotificationPushService::unsubscribeTopic]: Topic = $buildedTopic")
        FirebaseMessaging.getInstance().unsubscribeFromTopic(buildedTopic)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    /**
     * Requests the installation auth token without forcing a refresh; the listener, if given,
     * receives the token on success, or onGetIdError when the task fails or yields no result.
     */
    override fun getId(listener: INotificationPushService.GetIdListener?) {
        FirebaseInstallations.getInstance().getToken(false).addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                listener?.apply {
                    val token = task.result!!.token
                    onGetIdSuccess(token)
                }
            } else {
                listener?.apply {
                    onGetIdError()
                }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.i("[FirebaseNotificationPushService::onMessageReceived]: $remoteMessage")
        if (remoteMessage.data.isNotEmpty()) {
            Timber.i("[FirebaseNotificationPushService::onMessageReceived]: Data Payload = ${remoteMessage.data}")
            // The data map is converted to JSON for Notification.fromJson, which may return null;
            // a null notification skips both the sender check and storage.
            val notification = Notification.fromJson(JSONObject(remoteMessage.data))
            val sender = notification?.let { notification.sender }
            if (sender != null) {
                // The sender is compared as text with the user id, e.g. id 42 matches sender "42";
                // with no cached user the message is kept.
                val user: User? = UserInteractor.Cache.user
                // Ignore notifications sent by the current user
                if (user != null && user.id.toString() == sender) {
                    return
                }
            }
            notification?.apply {
                val interactor = NotificationInteractor(Injection.injectPreferences())
                // The background state of the app is passed along when storing, and the
                // notification is also recorded as received before the broadcast is sent.
                interactor.addNotification(this, App.isInBackground)
                interactor.setReceiveNotification(this)
                sendBroadcast(Intent(Constant.BROADCAST_NOTIFICATION))
            }
        }
        // Runs even when a data payload was already handled above.
        remoteMessage.notification?.let {
            Timber.i("[FirebaseNotificationPushService::onMessageReceived]: Notification Payload = ${it.body}")
        }
    }

}
