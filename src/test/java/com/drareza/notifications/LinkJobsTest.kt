/*
 * Tests that links opened through DeeplinkActivity end on the right screen. On a cold start the
 * link is kept in DeeplinkInteractor, the splash screen starts, and the main screen then opens the
 * route. With the main screen already running, public, app-route and group links open
 * RouteActivity or GroupActivity from it, and bad links leave nothing kept. Test data is created
 * through the real repositories and read back from the server store with TestHost.store. A final
 * test checks the zone offset carried by link events.
 */
package com.drareza.notifications

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.TestHost
import com.drareza.model.entity.DeeplinkType
import com.drareza.model.entity.ShareRouteLink
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.KpiActionInteractor
import com.drareza.service.Injection
import com.drareza.view.activity.DeeplinkActivity
import com.drareza.view.activity.GroupActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.RouteActivity
import com.drareza.view.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/** Job 58: shared, public, app-route and group links through DeeplinkActivity and the main screen. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {

    @Before
    fun reset() = Pushes.reset()

    /**
     * Turns a call with success and error callbacks into a blocking value. An error fails the test
     * at once with its code and message, and a success that never comes fails the wait. A success
     * delivering null cannot be told apart from no answer.
     */
    private fun <T> await(call: ((T) -> Unit, (Int, String) -> Unit) -> Unit): T {
        var result: T? = null
        call({ result = it }, { code, message -> throw AssertionError("$code $message") })
        assertTrue(TestHost.waitUntil { result != null })
        return result!!
    }

    /**
     * An explicit ACTION_VIEW intent with the link as data, the form a tapped link reaches
     * DeeplinkActivity in.
     */
    private fun open(link: String): Activity = TestHost.launch(
        DeeplinkActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), DeeplinkActivity::class.java)
    )

    /** The next activity [from] started of class [cls], skipping others (services, dialers...). */
    private fun started(from: Activity, cls: Class<*>): Intent? {
        var found: Intent? = null
        TestHost.waitUntil {
            // Drains started intents until one of the wanted class comes up. Intents of other
            // classes are consumed, so a later call will not see them.
            found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        // Null if no matching intent arrived before the wait ended.
        return found
    }

    private fun kpi(userId: Int, action: Int, resource: String): Boolean {
        val kpis = TestHost.store().getJSONArray("kpis")
        return (0 until kpis.length()).map { kpis.getJSONObject(it) }
            .any { it.optInt("userId") == userId && it.optInt("action") == action && it.optString("resource") == resource }
    }

    /**
     * The public and app links below name a travel by this hash, not by its id.
     */
    private fun travelHash(id: Int): String {
        val travels = TestHost.store().getJSONArray("travels")
        return (0 until travels.length()).map { travels.getJSONObject(it) }.first { it.getInt("id") == id }.getString("hash")
    }

    @Test
    fun sharedRouteLinkOpensTheRouteOnTheMainScreen() {
        // The first account owns the route; the second signs in afterwards and opens the link.
        Accounts.signUp()
        val routes = Injection.injectRouteRepository()
        val id = await<Int> { s, e -> routes.openTravel(s, e) }
        val link = await<ShareRouteLink> { s, e -> routes.shareRoute(id, "made", s, e) }

        val rider = Accounts.signUp()
        // Cold start: the link is kept and the app starts from the splash screen
        val entry = open(link.url!!)
        assertNotNull(started(entry, SplashActivity::class.java))
        // The link is still held in DeeplinkInteractor for the main screen to act on.
        assertEquals(DeeplinkType.TRAVEL, DeeplinkInteractor.deeplink!!.deeplinkType)

        val main = TestHost.launch(MainActivity::class.java)
        val route = started(main, RouteActivity::class.java)!!
        // The route opens by id on the shared tab.
        assertEquals(id, route.getIntExtra("routeId", 0))
        assertEquals(Constant.TAB_SHARED, route.getIntExtra("tabId", 0))
        // Opening the shared link also records the rider as following the travel.
        val follows = TestHost.store().getJSONArray("follows")
        assertTrue((0 until follows.length()).map { follows.getJSONObject(it) }.any { it.getInt("userId") == rider.id && it.getInt("travelId") == id })
    }

    @Test
    fun publicAppRouteAndGroupLinksRouteToTheirScreens() {
        Accounts.signUp()
        val groups = Injection.injectGroupRepository()
        // nanoTime keeps the name unique, so the lookup by name below finds only this group.
        val name = "Riders${System.nanoTime()}"
        // createGroup's success callback carries no value, so it is adapted to Unit for await.
        await<Unit> { s, e -> groups.createGroup(name, null, emptyList(), { s(Unit) }, e) }
        val storedGroups = TestHost.store().getJSONArray("groups")
        val groupId = (0 until storedGroups.length()).map { storedGroups.getJSONObject(it) }.first { it.getString("name") == name }.getInt("id")
        val groupLink = await<String> { s, e -> groups.shareGroup(groupId, s, e) }

        // This second account is the one that follows every link below.
        val me = Accounts.signUp()
        val routes = Injection.injectRouteRepository()
        val travelId = await<Int> { s, e -> routes.openTravel(s, e) }
        val hash = travelHash(travelId)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The app is running: links now come back to the main screen
        assertNotNull(started(open("drareza://open"), SplashActivity::class.java))
        // Opens a link, then runs the main screen through pause and resume so it acts on whatever
        // link was kept.
        val follow = { link: String ->
            // Warm start: the entry brings the running main screen forward (startActivityIfNeeded,
            // which Robolectric does not record), not the splash screen
            val entry = open(link)
            assertTrue(entry.isFinishing)
            assertTrue(generateSequence { shadowOf(entry).nextStartedActivity }.none { it.component?.className == SplashActivity::class.java.name })
            main.pause().resume()
        }

        // A public link with type_travel=made opens the route on the GASBIKERTRAVEL tab.
        follow("http://localhost:3210/pages/travel?type=public_travel_link&resource=$hash&type_travel=made")
        val public = started(main.get(), RouteActivity::class.java)!!
        assertEquals(travelId, public.getIntExtra("routeId", 0))
        assertEquals(Constant.TAB_GASBIKERTRAVEL, public.getIntExtra("tabId", 0))

        follow("drareza://travel?type=drareza_travel_link&resource=$hash")
        assertEquals(travelId, started(main.get(), RouteActivity::class.java)!!.getIntExtra("routeId", 0))
        // The app link also records a kpi entry for this user, with action 16 and the hash.
        assertTrue(TestHost.waitUntil { kpi(me.id, 16, hash) })

        follow(groupLink)
        assertEquals(groupId, started(main.get(), GroupActivity::class.java)!!.getIntExtra("groupId", 0))

        // A link to nothing shows the server's error
        follow("drareza://travel?type=drareza_travel_link&resource=nothing")
        assertTrue(TestHost.waitUntil { "Travel not found" in TestHost.texts(main.get().window.decorView) })
        // After the error, no link is kept for a later resume.
        assertEquals(null, DeeplinkInteractor.deeplink)

        // A link without a resource is an error and is not kept
        follow("drareza://travel?type=drareza_travel_link")
        assertEquals(null, DeeplinkInteractor.deeplink)
    }

    // Link events carry the device's zone offset with its minutes.
    @Test
    fun kpiTimezoneKeepsHalfHourOffsets() {
        // The previous default zone is restored in finally, so other tests keep their zone even if
        // the assert fails.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
            // Kolkata is five and a half hours ahead, so the offset must read +0530 rather than
            // +0500.
            assertEquals("+0530", KpiActionInteractor.timezone)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
