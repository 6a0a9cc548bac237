/*
 * Tests the rules under push handling. It checks how a push's data map becomes a Notification and
 * survives its stored JSON form, and which pushes FirebaseNotificationPushService drops or counts
 * as unread. It also checks which Firebase topics PushInteractor subscribes to and drops, how link
 * types map to DeeplinkType, and how an empty error reply is reported. Push maps come from the
 * Pushes helpers, which are reset before each test. Several checks read static fields on
 * NotificationInteractor and PushInteractor, so the order of calls inside a test matters.
 */
package com.drareza.notifications

import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.TestHost
import com.drareza.model.entity.Deeplink
import com.drareza.model.entity.DeeplinkType
import com.drareza.model.entity.Group
import com.drareza.model.entity.Notification
import com.drareza.model.entity.NotificationSubtype
import com.drareza.model.entity.NotificationType
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.repository.api.ApiNotificationRepository
import com.drareza.service.FirebaseNotificationPushService
import com.drareza.service.Injection
import com.drareza.view.App
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat

/** The rules the notification and link jobs rest on: push parsing, own pushes, unread count, topics, link types. */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {

    @Before
    fun reset() = Pushes.reset()

    @Test
    fun pushDataParsesForEveryTypeAndSubtype() {
        val global = Notification.fromMap(Pushes.global("News", "http://localhost:3210/pages/news", sender = "1"))!!
        assertEquals(NotificationType.GLOBAL, global.type)
        assertEquals("http://localhost:3210/pages/news", global.url)
        assertEquals(7, global.id)
        assertNotNull(global.receivedDate)
        // A date in the noon hour is read in 24-hour form
        val noon = Notification.fromMap(Pushes.global("x", "u") + ("date" to "2024-05-06 12:30:00"))!!
        assertEquals("2024-05-06 12:30", SimpleDateFormat("yyyy-MM-dd HH:mm").format(noon.receivedDate!!))

        val subtypes = mapOf(
            "prick" to NotificationSubtype.PRICK, "lost" to NotificationSubtype.LOST, "break" to NotificationSubtype.BREAK,
            "petrol" to NotificationSubtype.PETROL, "accident_manual" to NotificationSubtype.ACCIDENT_MANUAL,
            "accident_auto" to NotificationSubtype.ACCIDENT_AUTO
        )
        // Each subtype name yields a group message carrying the phone and position, which must
        // survive the JSON round trip.
        subtypes.forEach { (name, subtype) ->
            val n = Notification.fromMap(Pushes.group(name, "Ana", "600111222", 40.4, -3.7))!!
            assertEquals(NotificationType.GROUP_MESSAGE, n.type)
            assertEquals(subtype, n.subtype)
            assertEquals("600111222", n.phone)
            assertEquals(40.4, n.latitude, 0.0)
            // The zero tolerance requires the coordinates to pass through unchanged.
            assertEquals(-3.7, n.longitude, 0.0)
            // The stored form (toJson) reads back the same, as the inbox reloads it
            assertEquals(n, Notification.fromJson(Notification.toJson(n)!!))
        }

        // Without a title or a body there is no notification; an unknown type stays global
        assertNull(Notification.fromMap(Pushes.global("x", "u") - "body"))
        assertNull(Notification.fromMap(Pushes.global("x", "u") - "title"))
        assertEquals(NotificationType.GLOBAL, Notification.fromMap(Pushes.global("x", "u") + ("type" to "other"))!!.type)
    }

    @Test
    fun ownPushesAreIgnoredAndBackgroundPushesCountAsUnread() {
        val me = Accounts.signUp()
        val service = Robolectric.setupService(FirebaseNotificationPushService::class.java)
        val interactor = NotificationInteractor(Injection.injectPreferences())

        // A push whose sender is the signed-in user's id is dropped: it is not stored and does not
        // become the received notification.
        service.onMessageReceived(Pushes.message(Pushes.group("lost", "Me", "600", 1.0, 2.0, sender = me.id.toString())))
        assertTrue(interactor.loadNotifications().isEmpty())
        assertNull(NotificationInteractor.receivedNotification)

        // Arriving in the background they raise the unread count; in the foreground they do not
        App.isInBackground = true
        // One push from another sender and one with no sender, both received in the background.
        service.onMessageReceived(Pushes.message(Pushes.global("A", "u", sender = "999999")))
        service.onMessageReceived(Pushes.message(Pushes.global("B", "u")))
        App.isInBackground = false
        service.onMessageReceived(Pushes.message(Pushes.global("C", "u")))
        // All three are stored in arrival order, but only A and B came in the background, so the
        // unread count is 2.
        assertEquals(listOf("A", "B", "C"), interactor.loadNotifications().map { it.title })
        assertEquals(2, NotificationInteractor.unreadNotifications)
        // receivedNotification holds the latest push, C.
        assertEquals("C", NotificationInteractor.receivedNotification!!.title)

        // The count is kept in the preferences, so a new interactor reads it back
        NotificationInteractor.unreadNotifications = 0
        NotificationInteractor(Injection.injectPreferences()).loadNotifications()
        assertEquals(2, NotificationInteractor.unreadNotifications)
        // cleanBadge resets the stored count too, so the next load reads 0.
        interactor.cleanBadge()
        interactor.loadNotifications()
        assertEquals(0, NotificationInteractor.unreadNotifications)
    }

    @Test
    fun topicsAreKeptOnceAndTheGroupTopicFollowsTheGroup() {
        Accounts.signUp()
        val push = PushInteractor(Injection.injectNotificationPushService(), Injection.injectNotificationRepository(), Injection.injectPreferences())
        val topics = { FirebaseMessaging.getInstance().subscribedTopics }

        push.subscribeToGlobal()
        // The second call must not add a second global entry.
        push.subscribeToGlobal()
        push.subscribeToRegionAndCountry("5", "ES")
        // channels holds the names without the prod_ prefix, with country before region even
        // though region is passed first; Firebase gets the prefixed names.
        assertEquals(listOf("users_global", "push_country_ES", "push_region_5"), PushInteractor.channels)
        assertTrue(topics().containsAll(listOf("prod_users_global", "prod_push_country_ES", "prod_push_region_5")))

        push.checkCurrentGroupSubscription(Group(id = 11))
        // Moving to group 12 must drop the topic of group 11.
        push.checkCurrentGroupSubscription(Group(id = 12))
        assertTrue("prod_group_12" in topics())
        assertFalse("prod_group_11" in topics())
        // A null group leaves no group topic.
        push.checkCurrentGroupSubscription(null)
        assertFalse("prod_group_12" in topics())

        push.unsubscribeChannels()
        // unsubscribeChannels empties the list and drops the global, country and region topics.
        assertTrue(PushInteractor.channels.isEmpty())
        assertFalse(topics().any { it.startsWith("prod_push_") || it == "prod_users_global" })
    }

    @Test
    fun linkTypesMapToDeeplinkTypes() {
        // A null type is put as JSONObject.NULL because put with a null value removes the key.
        val type = { t: String? -> Deeplink.fromJson(JSONObject().put("resource", "abc").put("type", t ?: JSONObject.NULL))!!.deeplinkType }
        assertEquals(DeeplinkType.TRAVEL, type("travel_link"))
        assertEquals(DeeplinkType.PUBLIC, type("public_travel_link"))
        assertEquals(DeeplinkType.GROUP, type("group_link"))
        assertEquals(DeeplinkType.DRAREZA, type("drareza_travel_link"))
        assertEquals(DeeplinkType.NONE, type("other"))
        assertEquals(DeeplinkType.NONE, type(null))
        // typeTravel is read even when the JSON has no resource or type.
        assertEquals("planned", Deeplink.fromJson(JSONObject().put("type_travel", "planned"))!!.typeTravel)
    }

    // An error reply with an empty body to the push id update is reported.
    @Test
    fun pushIdUpdateFailingWithAnEmptyBodyIsReported() {
        var failed: Pair<Int, String>? = null
        // A 500 reply with no body must reach the error callback as ERROR_UNKNOWN with the body as
        // message rather than throwing.
        ApiNotificationRepository(TestHost.failingApi(500, "")).updateInstanceId("id", {}, { c, m -> failed = c to m })
        assertEquals(Constant.ERROR_UNKNOWN to "", failed)
    }
}
