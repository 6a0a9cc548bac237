/*
 * Covers push notifications end to end. Messages built by Pushes are passed to
 * FirebaseNotificationPushService.onMessageReceived or set on a DeeplinkActivity intent. The tests
 * follow them into the summary dialog, the web sheet or map dialog, the NotificationsActivity
 * inbox and the server's JSON store. NotificationInteractor's static list, unread count and
 * received notification, together with App.isInBackground, are shared between tests, which is why
 * Pushes.reset runs before each one. The last test checks that initNotificationPush stores the
 * installation token on the user and follows topics that depend on the profile.
 */
package com.drareza.notifications

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.service.FirebaseNotificationPushService
import com.drareza.service.Injection
import com.drareza.view.App
import com.drareza.view.activity.DeeplinkActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.NotificationsActivity
import com.drareza.view.activity.SplashActivity
import com.drareza.view.adapter.NotificationAdapter
import com.drareza.view.dialog.DialogMapNotification
import com.drareza.view.dialog.DialogNotificationSummary
import com.drareza.view.fragment.WebviewSheetFragment
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Jobs 51-54: a push in the app, a push opened from the tray, the inbox, and registering for push. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * Page that every global push in this class points at; the sheet assertions compare against
     * it.
     */
    private val faqUrl = "http://localhost:3210/pages/news"

    @Before
    fun reset() = Pushes.reset()

    /**
     * Returns the newest summary dialog only while it is showing with the given title, and null
     * otherwise. A wait on it therefore ignores dismissed or unrelated dialogs.
     */
    private fun latestSummary(title: String): DialogNotificationSummary? =
        (TestHost.latestDialog<DialogNotificationSummary>())
            ?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.title).text == title }

    @Test
    fun pushInTheAppShowsItsSummaryThenItsPageOrCallAndLocate() {
        val me = Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        // setupService creates and starts the service under Robolectric, so onMessageReceived can
        // be called directly as a delivery would.
        val service = Robolectric.setupService(FirebaseNotificationPushService::class.java)

        // A global message opens its page and records the KPI
        service.onMessageReceived(Pushes.message(Pushes.global("Offer", faqUrl)))
        assertTrue(TestHost.waitUntil { latestSummary("Offer") != null })
        latestSummary("Offer")!!.findViewById<View>(R.id.buttonView).performClick()
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.any { it is WebviewSheetFragment && it.view != null } })
        val sheet = main.supportFragmentManager.fragments.first { it is WebviewSheetFragment }
        assertEquals(faqUrl, shadowOf(sheet.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // The KPI is posted asynchronously and polled for. Its resource is the id 7 that
        // Pushes.global puts in attr, and the action code is compared exactly as stored.
        assertTrue(TestHost.waitUntil {
            val kpis = TestHost.store().getJSONArray("kpis")
            (0 until kpis.length()).map { kpis.getJSONObject(it) }.any { it.optInt("userId") == me.id && it.optInt("action") == 14 && it.optString("resource") == "7" }
        })

        // A group message offers a call to the member and their place
        service.onMessageReceived(Pushes.message(Pushes.group("accident_auto", "Ana", "600111222", 40.4, -3.7)))
        assertTrue(TestHost.waitUntil { latestSummary("Ana") != null })
        latestSummary("Ana")!!.findViewById<View>(R.id.buttonView).performClick()
        // For a group message the view button opens DialogMapNotification instead of a web sheet.
        assertTrue(TestHost.waitUntil { ShadowDialog.getLatestDialog() is DialogMapNotification })
        val map = TestHost.latestDialog<DialogMapNotification>()!!
        // The map dialog shows the label for the accident_auto type, the name, the phone, and the
        // coordinates joined by a vertical bar.
        assertTrue(TestHost.texts(map.window!!.decorView).containsAll(listOf(
            main.getString(R.string.NotificationDetailsView_accident), "Ana", "600111222", "40.4 | -3.7")))
        map.findViewById<View>(R.id.buttonCall).performClick()
        // The call button starts ACTION_DIAL with a tel: URI built from the phone in attr.
        val dial = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_DIAL }
        assertEquals("tel:600111222", dial.dataString)
    }

    @Test
    fun pushOpenedFromTheTrayIsStoredAndShownOnce() {
        Accounts.signUp()
        val intent = Intent(RuntimeEnvironment.getApplication(), DeeplinkActivity::class.java)
        // A tray tap arrives as DeeplinkActivity extras, so each data entry of the push is copied
        // onto the intent as a string extra.
        Pushes.global("From tray", faqUrl).forEach { (k, v) -> intent.putExtra(k, v) }
        val entry = TestHost.launch(DeeplinkActivity::class.java, intent)

        // DeeplinkActivity stores the push, starts SplashActivity and finishes. A push opened from
        // the tray leaves the unread count at zero.
        assertTrue(TestHost.waitUntil { entry.isFinishing })
        assertEquals(SplashActivity::class.java.name, shadowOf(entry).nextStartedActivity.component!!.className)
        // A new NotificationInteractor reading from preferences sees the push, so it was persisted
        // and not only held in the static list.
        assertEquals(listOf("From tray"), NotificationInteractor(Injection.injectPreferences()).loadNotifications().map { it.title })
        assertEquals(0, NotificationInteractor.unreadNotifications)

        // The main screen, once reached, shows it; a second resume does not show it again
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(TestHost.waitUntil { latestSummary("From tray") != null })
        latestSummary("From tray")!!.dismiss()
        // After it has been shown, a pause and resume must not show it again, and
        // receivedNotification is left null.
        main.pause().resume()
        // This wait's condition never holds. It gives a second dialog time to appear before the
        // test asserts there is none.
        TestHost.waitUntil(500) { false }
        assertNull(latestSummary("From tray"))
        assertNull(NotificationInteractor.receivedNotification)

        // Its receivers are held once while resumed and released on pause; a main screen closed
        // before its first resume has none to release
        val placeReceivers = { shadowOf(main.get().application).registeredReceivers.count { it.intentFilter.hasAction(Constant.BROADCAST_PLACE) } }
        assertEquals(1, placeReceivers())
        main.pause()
        assertEquals(0, placeReceivers())
        // Creating and then destroying without a resume runs the release path with nothing
        // registered; the test only needs it not to throw.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
    }

    @Test
    fun inboxListsNewestFirstDeletesOpensAndLocates() {
        Accounts.signUp()
        val empty = TestHost.launch(NotificationsActivity::class.java)
        // With no stored notifications, the empty layout is shown.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layoutEmpty).visibility)

        val service = Robolectric.setupService(FirebaseNotificationPushService::class.java)
        // With the app marked as in the background, each of the two pushes below adds one to the
        // unread count.
        App.isInBackground = true
        // Map plus a pair replaces an existing key, so the global push's body becomes an empty
        // string.
        service.onMessageReceived(Pushes.message(Pushes.global("Old news", faqUrl) + ("body" to "")))
        service.onMessageReceived(Pushes.message(Pushes.group("break", "Ana", "600111222", 40.4, -3.7)))
        App.isInBackground = false
        assertEquals(2, NotificationInteractor.unreadNotifications)

        val inbox = TestHost.launch(NotificationsActivity::class.java)
        // Opening the inbox clears the badge
        assertEquals(0, NotificationInteractor.unreadNotifications)
        val list = inbox.findViewById<RecyclerView>(R.id.list)
        val titles = { (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textTitle).text.toString() } }
        // Newest first: the group push was built after the global one, and Pushes gives it a later
        // date, so it is on top.
        assertTrue(TestHost.waitUntil { titles() == listOf("Ana", "Old news") })
        // Ana's row bound again for the message without a body shows none
        val anaRow = list.findViewHolderForAdapterPosition(0) as NotificationAdapter.ViewHolder
        list.adapter!!.bindViewHolder(anaRow, 1)
        // Position 1 is the bodyless message. Bound into the first row's holder, it must leave
        // webviewContent empty rather than keep the previous text.
        assertEquals("", anaRow.webviewContent.text.toString())

        // Delete the older one (long press, confirm)
        list.getChildAt(1).findViewById<View>(R.id.container).performLongClick()
        // The long press asks for confirmation in an AlertDialog, and the positive button confirms
        // the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { titles() == listOf("Ana") })
        // The delete also reaches the stored notifications, not just the list on screen.
        assertEquals(listOf("Ana"), NotificationInteractor(Injection.injectPreferences()).loadNotifications().map { it.title })

        // Open the group message and locate it: the place goes back to the map
        list.getChildAt(0).findViewById<View>(R.id.container).performClick()
        assertTrue(TestHost.waitUntil { ShadowDialog.getLatestDialog() is DialogMapNotification })
        // Locate finishes the inbox with RESULT_OK and with the push's latitude and longitude as
        // result extras.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.buttonLocate).performClick()
        assertTrue(inbox.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(inbox).resultCode)
        assertEquals(40.4, shadowOf(inbox).resultIntent.getDoubleExtra("latitude", 0.0), 0.0)
        assertEquals(-3.7, shadowOf(inbox).resultIntent.getDoubleExtra("longitude", 0.0), 0.0)
    }

    @Test
    fun deviceRegistersItsPushIdAndTopics() {
        val me = Accounts.signUp()
        // Topics already followed before this test, so the later check is on what
        // initNotificationPush adds.
        val before = FirebaseMessaging.getInstance().subscribedTopics
        val main = TestHost.launch(MainActivity::class.java)
        main.initNotificationPush()

        // The installation token reported by Firebase must appear as the stored user's pushId once
        // registration reaches the server.
        val id = FirebaseInstallations.getInstance().getToken(false).result!!.token
        assertTrue(TestHost.waitUntil { Accounts.storedUser(me.email).optString("pushId") == id })
        assertEquals("android", Accounts.storedUser(me.email).getString("platform"))
        // Without a country and a province in the profile, only the global topic is followed.
        assertEquals(before + "prod_users_global", FirebaseMessaging.getInstance().subscribedTopics)

        // Once the profile has a country and a province, their topics are followed too.
        Accounts.saveProfile(me.copy().apply { country = "ES"; province = "28" })
        main.initNotificationPush()
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.containsAll(listOf("prod_push_country_ES", "prod_push_region_28")))
    }
}
