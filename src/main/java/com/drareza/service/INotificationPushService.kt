/*
 * Each asynchronous operation reports through its own optional listener: fetching the id yields
 * the id or an error, and subscribing to or unsubscribing from a topic reports completion or
 * error.
 */
package com.drareza.service

/**
 * Push notification service interface
 */
interface INotificationPushService {
    interface GetIdListener {
        fun onGetIdSuccess(id: String)
        fun onGetIdError()
    }
    interface SubscriptionListener {
        fun onSubscriptionCompleted()
        fun onSubscriptionError()
    }
    interface UnsubscriptionListener {
        fun onUnsubscriptionCompleted()
        fun onUnsubscriptionError()
    }
    fun getId(listener: GetIdListener?)
    fun subscribeTopic(topic: String, listener: SubscriptionListener?)
    fun unsubscribeTopic(topic: String, listener: UnsubscriptionListener?)
}
