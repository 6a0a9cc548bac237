/*
 * Builds the data maps of global and group pushes and wraps them in Firebase RemoteMessages for
 * the tests. It also resets the static notification, push-channel and deeplink state and
 * App.isInBackground between tests. Each builder call takes the next value of a shared counter for
 * its date, so pushes built later sort as newer.
 */
package com.drareza.notifications

import com.drareza.TestHost
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.view.App
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/** Push data maps as the server sends them (stubs/server notifyGroup), and the shared caches reset. */
object Pushes {
    /**
     * Counter shared by every push built in the test run. reset leaves it alone, so dates keep
     * rising from one test to the next.
     */
    private var seconds = 0

    // Each push a later date, so "newest first" has an order to keep
    private fun date() = "2024-05-01 10:%02d:%02d".format(seconds / 60, seconds++ % 60)

    fun global(title: String, url: String, sender: String? = null) = mapOf(
        "title" to title, "body" to "Body of $title", "date" to date(), "type" to "global",
        "attr" to JSONObject().put("id", 7).put("url", url).put("image", "promo.png").toString()
    ) + (if (sender != null) mapOf("sender" to sender) else emptyMap())

    fun group(type: String, name: String, phone: String, latitude: Double, longitude: Double, sender: String = "424242") = mapOf(
        "title" to name, "body" to type, "date" to date(), "type" to "group_message", "sender" to sender,
        "attr" to JSONObject().put("type", type).put("id", 3).put("name", name).put("phone", phone)
            .put("latitude", latitude).put("longitude", longitude).toString()
    )

    /**
     * Each map entry becomes a data pair of the message; the builder's argument is its
     * destination.
     */
    fun message(data: Map<String, String>): RemoteMessage =
        RemoteMessage.Builder("app").apply { data.forEach { (k, v) -> addData(k, v) } }.build()

    fun reset() {
        TestHost.startServer()
        // The list is replaced with a new ArrayList instead of being cleared, and the count and
        // pending notification go back to zero and null.
        NotificationInteractor.notifications = ArrayList()
        NotificationInteractor.unreadNotifications = 0
        NotificationInteractor.receivedNotification = null
        PushInteractor.channels.clear()
        DeeplinkInteractor.deeplink = null
        App.isInBackground = false
    }
}
