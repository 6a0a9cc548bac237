/*
 * Runs the group features end to end against the test backend. It covers the groups tab list with
 * search and switching the active group, creating a group with a picture and members, the group
 * detail screen, managing members and admins, joining from a share link, and live member positions
 * and alerts over a Socket.IO channel. Each case seeds riders and groups through Backend and
 * TestHost.call and drives real activities under Robolectric. It then checks both what the screens
 * show and what the server holds, read back over HTTP. Static group caches, the pending deeplink
 * and map markers are cleared before each case so state from one case does not reach the next.
 */
package com.drareza.groups

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.TestHost.PhoneBook
import com.drareza.TestHost.find
import com.drareza.TestHost.latestDialog
import com.drareza.model.entity.Group
import com.drareza.model.entity.PhoneContact
import com.drareza.model.interactor.DeeplinkInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.websocket.IWebsocketService
import com.drareza.service.websocket.SocketIOWebsocketService
import com.drareza.util.MapboxUtils
import com.drareza.view.activity.CreateGroupActivity
import com.drareza.view.activity.DeeplinkActivity
import com.drareza.view.activity.GroupActivity
import com.drareza.view.activity.GroupMembersActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.SplashActivity
import com.drareza.view.adapter.GroupAdapter
import com.drareza.view.adapter.GroupContactAdapter
import com.drareza.view.adapter.GroupMemberAdapter
import com.drareza.view.fragment.GroupsFragment
import com.drareza.view.fragment.MapFragment
import com.google.firebase.messaging.FirebaseMessaging
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs 35-39, 21 and 22: the group tab, group screens, invite links, and the group on the map. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Group caches, the deeplink and the map's marker map are static, so they persist between
        // cases unless reset here.
        GroupInteractor.Cache.groups = emptyList()
        GroupInteractor.Cache.currentGroup = null
        DeeplinkInteractor.deeplink = null
        MapboxUtils.mainMapGroupMarkers.clear()
    }

    /**
     * Throws if no user is cached, so it is only called once a signed-in user has been loaded.
     */
    private fun me() = UserInteractor.Cache.user!!

    /**
     * org.json opt gives JSONObject.NULL for an explicit null; callers either cast it to
     * JSONObject or compare it with JSONObject.NULL.
     */
    private fun activeGroup(token: String) = TestHost.call("GET", "/api/users/me", token = token).getJSONObject("data").opt("group_active")

    private fun groupsTab(main: MainActivity): GroupsFragment {
        main.bottomBar.selectedItemId = R.id.group
        // The wait's result is ignored; if the fragment never resumes, the cast on the next line
        // fails instead.
        TestHost.waitUntil { main.supportFragmentManager.findFragmentByTag("fragment_groups")?.isResumed == true }
        return main.supportFragmentManager.findFragmentByTag("fragment_groups") as GroupsFragment
    }

    /**
     * The screen reads the group to show from the "groupId" extra.
     */
    private fun groupScreen(id: Int) =
        TestHost.launch(GroupActivity::class.java, Intent(app, GroupActivity::class.java).putExtra("groupId", id))

    private fun contacts(screen: Activity) = screen.findViewById<RecyclerView>(R.id.contactList)

    @Test
    fun job35_listSearchAndSwitchTheActiveGroup() {
        val token = Accounts.signUp().token
        val north = Backend.newGroup(token, "Moteros Norte", emptyList()).getInt("id")
        val coast = Backend.newGroup(token, "Costa Brava", emptyList()).getInt("id")
        val tab = groupsTab(TestHost.launch(MainActivity::class.java))
        val list = tab.groupList
        // The new account owns exactly the two groups just made.
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 2 })

        // Filtering, on a worker thread in the app (here run inline), leaves the shown list alone
        ReflectionHelpers.callInstanceMethod<Any>((list.adapter as GroupAdapter).filter, "performFiltering", ClassParameter.from(CharSequence::class.java, "norte"))
        // Still 2, since only publishing the filter results changes the adapter, and
        // performFiltering alone does not publish.
        assertEquals(2, list.adapter?.itemCount)
        tab.textSearch.setText("norte")
        // Lowercase "norte" matches "Moteros Norte" but not "Costa Brava", so the match is
        // case-insensitive and leaves one row.
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 1 })
        assertEquals("Moteros Norte", (list.row(0) as GroupAdapter.ViewHolder).groupName.text)

        // Tapping a row's switch activates that group: on the server, for the map (user.group) and in the list
        (list.row(0) as GroupAdapter.ViewHolder).layoutEnable.performClick()
        assertTrue(TestHost.waitUntil { me().group?.id == north })
        // The server's group_active also holds the north group, not just the local cache.
        assertEquals(north, (activeGroup(token) as JSONObject).getInt("id"))

        tab.textSearch.setText("")
        TestHost.waitUntil { list.adapter?.itemCount == 2 }
        val rows = (0 until 2).map { list.row(it) as GroupAdapter.ViewHolder }
        // With the search cleared, rows are north then coast, and only the activated north row
        // shows its active label.
        assertEquals(listOf(true, false), rows.map { it.textActive.visibility == View.VISIBLE })

        // Activating the other one leaves only that one active; tapping it again leaves none
        rows[1].layoutEnable.performClick()
        assertTrue(TestHost.waitUntil { me().group?.id == coast })
        // Cache order is [north, coast], so switching to coast leaves one active flag, on the
        // second entry.
        assertEquals(listOf(false, true), GroupInteractor.Cache.groups.map { it.isActive })
        // The next tap is made only after the adapter's blocked flag is false again.
        assertTrue(TestHost.waitUntil { !(list.adapter as GroupAdapter).blocked })
        (list.row(1) as GroupAdapter.ViewHolder).layoutEnable.performClick()
        // Tapping the active group turns it off: the user has no group and no cached group is
        // active.
        assertTrue(TestHost.waitUntil { me().group == null && GroupInteractor.Cache.groups.none { it.isActive } })
        // The server sends an explicit JSON null for group_active, not a missing key.
        assertEquals(JSONObject.NULL, activeGroup(token))

        // A group added while a search is on shows when it matches
        tab.textSearch.setText("costa")
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 1 })
        (list.adapter as GroupAdapter).addItems(arrayListOf(Group(name = "Costa Sur")))
        // "Costa Sur" contains "costa", so adding it while that search is on takes the shown count
        // from 1 to 2.
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 2 })
        // Offline, a switch tap shows the error and leaves the list usable
        assertTrue(TestHost.waitUntil { !(list.adapter as GroupAdapter).blocked })
        // Clearing the active network info makes the device look offline to ConnectivityManager.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        (list.row(0) as GroupAdapter.ViewHolder).layoutEnable.performClick()
        assertTrue(TestHost.texts(tab.requireActivity().window.decorView).contains(app.getString(R.string.Fields_no_internet_connection)))
        // Checked at once, without waiting: the failed tap must not leave the adapter blocked.
        assertFalse((list.adapter as GroupAdapter).blocked)
    }

    @Test
    fun job36_createAGroupWithNameAndPictureAndMembers() {
        val bea = Backend.rider("Bea Ruiz")
        PhoneBook.fill("Bea Ruiz" to "+34 ${bea.phone}", "Carlos Gil" to "+34 699 000 111")
        val token = Accounts.signUp().token
        val main = TestHost.launch(MainActivity::class.java)
        val tab = groupsTab(main)
        // A brand-new account has no groups, so the empty state is shown.
        assertTrue(TestHost.waitUntil { tab.groupsEmpty.visibility == View.VISIBLE })

        tab.buttonCreateGroup.performClick()
        val create = TestHost.follow(main) as CreateGroupActivity
        // No name: a warning, and no next step
        create.findViewById<View>(R.id.buttonNext).performClick()
        assertTrue(TestHost.texts(create.window.decorView).contains(create.getString(R.string.CreateGroupVC_not_valid_name)))
        // Nothing is started, so the name check stops the flow before the members screen.
        assertEquals(null, shadowOf(create).peekNextStartedActivity())

        create.findViewById<View>(R.id.layoutPicture).performClick()
        // Takes the second item of the picture menu before picking the picture.
        chooseItem(1)
        pickPicture(create)
        create.findViewById<EditText>(R.id.editName).setText("Ruta del Sol")
        create.findViewById<View>(R.id.buttonNext).performClick()
        val members = TestHost.follow(create) as GroupMembersActivity
        // Waits until the contacts have loaded and at least one is marked as an app user; before
        // that, hasDrareza is false for all.
        assertTrue(TestHost.waitUntil { (contacts(members).adapter as? GroupContactAdapter)?.items?.any { it.hasDrareza } == true })
        val items = (contacts(members).adapter as GroupContactAdapter).items!!
        // App users first; only they can be ticked
        assertEquals(listOf("Bea Ruiz" to true, "Carlos Gil" to false), items.map { it.name to it.hasDrareza })

        // No member ticked: a warning and nothing created
        members.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(TestHost.texts(members.window.decorView).contains(members.getString(R.string.GroupsVC_at_least_member)))

        // Ticks row 0, which the order checked above makes Bea.
        contacts(members).row(0).itemView.findViewById<CheckBox>(R.id.checkIsMember).performClick()
        members.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(TestHost.waitUntil { members.isFinishing })
        // Robolectric does not return results between activities by itself, so the members
        // screen's result is handed to the create screen here; the create screen is then expected
        // to finish.
        shadowOf(create).receiveResult(Intent(create, GroupMembersActivity::class.java), shadowOf(members).resultCode, shadowOf(members).resultIntent)
        assertTrue(create.isFinishing)

        // The account owns only this group, so the first entry is the one just created.
        val made = TestHost.call("GET", "/api/groups", token = token).getJSONArray("data").getJSONObject(0)
        assertEquals("Ruta del Sol", made.getString("name"))
        // The creator is listed first, then the ticked member.
        assertEquals(listOf(me().id, bea.id), Backend.memberIds(made))
        // A non-null imageName shows that the picture reached the server.
        assertFalse(made.isNull("imageName"))
    }

    @Test
    fun job36_continueBeforeTheContactsPermissionIsAnsweredWarns() {
        Accounts.signUp()
        // Seeds a current group in the cache before opening the members screen directly.
        GroupInteractor.Cache.currentGroup = Group(name = "Ruta del Sol")
        // The contacts permission is asked and not yet answered, so no contact is listed
        val members = TestHost.launch(GroupMembersActivity::class.java)
        members.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(TestHost.texts(members.window.decorView).contains(members.getString(R.string.GroupsVC_at_least_member)))
    }

    @Test
    fun job37_groupDetailRenamePictureShareActivateLeave() {
        val bea = Backend.rider("Bea Ruiz")
        val token = Accounts.signUp().token
        // Bea is a member, so her token can read the group to confirm what the server stored.
        val id = Backend.newGroup(token, "Sierra", listOf(bea.id)).getInt("id")
        val screen = groupScreen(id)
        val name = screen.findViewById<TextView>(R.id.groupName)
        assertTrue(TestHost.waitUntil { name.text == "Sierra" })

        screen.findViewById<View>(R.id.buttonEdit).performClick()
        // The rename dialog's first EditText receives the new name, then the positive button
        // confirms it.
        latestDialog<AlertDialog>()!!.let {
            find(it.window!!.decorView, EditText::class.java)!!.setText("Sierra Norte")
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertTrue(TestHost.waitUntil { name.text == "Sierra Norte" })
        // Read with Bea's token, so the rename is checked as another member sees it.
        assertEquals("Sierra Norte", Backend.group(id, bea.token).getString("name"))

        screen.findViewById<View>(R.id.layoutPicture).performClick()
        chooseItem(1)
        pickPicture(screen)
        assertTrue(TestHost.waitUntil { !Backend.group(id, token).isNull("imageName") })

        screen.findViewById<View>(R.id.shareButton).performClick()
        assertTrue(TestHost.waitUntil { shadowOf(screen).peekNextStartedActivity() != null })
        // The share goes through a chooser, which wraps the real intent in EXTRA_INTENT.
        val shared = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/pages/group?type=group_link&resource="))

        screen.findViewById<View>(R.id.activateButton).performClick()
        val label = screen.findViewById<TextView>(R.id.toggleGroupLabel)
        // Once active, the toggle label switches to the "tap to deactivate" text.
        assertTrue(TestHost.waitUntil { label.text == screen.getString(R.string.GroupsVC_tap_to_deactivate) })
        assertEquals(id, (activeGroup(token) as JSONObject).getInt("id"))
        // The push topic is "prod_group_" followed by the group id.
        assertTrue("prod_group_$id" in FirebaseMessaging.getInstance().subscribedTopics)

        screen.findViewById<View>(R.id.quitButton).performClick()
        // Leaving asks for confirmation; the positive button confirms.
        latestDialog<AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { screen.isFinishing })
        // Read with Bea's token because after leaving, only Bea remains a member.
        assertEquals(listOf(bea.id), Backend.memberIds(Backend.group(id, bea.token)))
        // Leaving the active group leaves no active group, no group topic and, on the map, no alerts button
        assertEquals(null, me().group)
        assertFalse("prod_group_$id" in FirebaseMessaging.getInstance().subscribedTopics)
        // A new main screen is launched so the map is built from the state after leaving.
        val map = TestHost.launch(MainActivity::class.java).supportFragmentManager.findFragmentByTag("fragment_map") as MapFragment
        assertEquals(View.GONE, map.buttonAlerts.visibility)
        // An alert to it now is refused and stored nowhere
        assertEquals(403, TestHost.call("POST", "/api/groups/$id/alert", JSONObject().put("type", "petrol"), token).getInt("state"))
        // No stored alert may carry this user's id, so the refused alert was not kept.
        assertTrue(TestHost.store().getJSONArray("alerts").let { a -> (0 until a.length()).none { a.getJSONObject(it).getInt("userId") == me().id } })
    }

    @Test
    fun job38_manageMembersAdminsAndAddFromContacts() {
        val bea = Backend.rider("Bea Ruiz")
        val carlos = Backend.rider("Carlos Gil")
        PhoneBook.fill("Carlos Gil" to "+34 ${carlos.phone}", "Bea Ruiz" to "+34 ${bea.phone}")
        val token = Accounts.signUp().token
        val id = Backend.newGroup(token, "Pirineo", listOf(bea.id)).getInt("id")
        val screen = groupScreen(id)
        val list = screen.findViewById<RecyclerView>(R.id.memberList)
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 2 })
        // Finds Bea's row by id on each call, so it keeps working when the list rebinds after a
        // change.
        fun beaRow() = list.row((list.adapter as GroupMemberAdapter).items!!.indexOfFirst { it.id == bea.id }) as GroupMemberAdapter.ViewHolder
        // The admin flag is read from the server's chat_members list, not from the screen.
        fun beaIsAdmin() = Backend.group(id, token).getJSONArray("chat_members").let { m ->
            (0 until m.length()).map { m.getJSONObject(it) }.first { it.getInt("id") == bea.id }.getBoolean("admin")
        }

        // Make admin, then remove admin, from the member's row menu
        beaRow().container.performClick()
        // The row menu's first item toggles admin; each change is checked both on the server and
        // in the row's role label.
        chooseItem(0)
        assertTrue(TestHost.waitUntil { beaIsAdmin() && beaRow().role.text == screen.getString(R.string.GroupsVC_administrator) })
        beaRow().container.performClick()
        chooseItem(0)
        assertTrue(TestHost.waitUntil { !beaIsAdmin() && beaRow().role.text.isEmpty() })

        // Add from the phone book: Bea is already in and comes ticked and locked; Carlos joins
        screen.findViewById<View>(R.id.buttonAddMembers).performClick()
        val members = TestHost.follow(screen) as GroupMembersActivity
        // Both contacts are riders, so the wait ends only once both have been marked as app users.
        assertTrue(TestHost.waitUntil { (contacts(members).adapter as? GroupContactAdapter)?.items?.all { it.hasDrareza } == true })
        val items: List<PhoneContact> = (contacts(members).adapter as GroupContactAdapter).items!!
        // The phone book lists Carlos first, yet the screen lists Bea first.
        assertEquals(listOf("Bea Ruiz", "Carlos Gil"), items.map { it.name })
        val beaBox = contacts(members).row(0).itemView.findViewById<CheckBox>(R.id.checkIsMember)
        // An existing member comes checked and disabled, so she cannot be unticked.
        assertTrue(beaBox.isChecked && !beaBox.isEnabled)
        contacts(members).row(1).itemView.findViewById<CheckBox>(R.id.checkIsMember).performClick()
        members.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(TestHost.waitUntil { members.isFinishing })
        // The server already holds all three members when the members screen finishes, before its
        // result reaches the group screen.
        assertEquals(listOf(me().id, bea.id, carlos.id), Backend.memberIds(Backend.group(id, token)))
        // Handing the result back is what makes the group screen reload its list to three.
        shadowOf(screen).receiveResult(Intent(screen, GroupMembersActivity::class.java), shadowOf(members).resultCode, shadowOf(members).resultIntent)
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 3 })

        // Remove Bea (asked twice)
        beaRow().container.performClick()
        // The row menu's second item removes the member, after a confirmation dialog.
        chooseItem(1)
        latestDialog<AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 2 })
        assertEquals(listOf(me().id, carlos.id), Backend.memberIds(Backend.group(id, token)))
    }

    @Test
    fun job39_joinAGroupFromAnInviteLink() {
        val bea = Backend.rider("Bea Ruiz")
        val id = Backend.newGroup(bea.token, "Valle", emptyList()).getInt("id")
        // The share endpoint returns the invite link in "data".
        val link = TestHost.call("POST", "/api/groups/$id/share", token = bea.token).getString("data")
        Accounts.signUp()

        // The link opens the app: the referral session reads it, then the app goes on to its first screen
        val opened = TestHost.launch(DeeplinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, DeeplinkActivity::class.java))
        assertTrue(TestHost.waitUntil { shadowOf(opened).peekNextStartedActivity() != null })
        // The deeplink screen only passes on to the splash.
        assertEquals(SplashActivity::class.java.name, shadowOf(opened).nextStartedActivity.component!!.className)
        // The main screen, as Splash opens it for a signed-in rider, joins the group and shows it
        val main = TestHost.launch(MainActivity::class.java)
        assertTrue(TestHost.waitUntil { shadowOf(main).peekNextStartedActivity() != null })
        val screen = TestHost.follow(main) as GroupActivity
        assertTrue(TestHost.waitUntil { screen.findViewById<TextView>(R.id.groupName).text == "Valle" })
        // Bea, the creator, comes first, followed by the rider who joined.
        assertEquals(listOf(bea.id, me().id), Backend.memberIds(Backend.group(id, bea.token)))
    }

    /** [rider]'s phone on the group's channel, joined at [latitude], [longitude] as the app joins. */
    private fun phoneOnChannel(rider: Backend.Rider, group: Int, latitude: String, longitude: String): Socket {
        // Counted down when the server sends the connected-users list, which marks the join as
        // done.
        val joined = CountDownLatch(1)
        // forceNew gives each call its own connection, so two riders do not share one; the rider's
        // token goes in the query string.
        val socket = IO.socket("http://localhost:${com.drareza.Server.PORT}/travel_group", IO.Options().apply { forceNew = true; query = "token=${rider.token}" })
        socket.on("travel_group_connected_users") { joined.countDown() }
        socket.on(Socket.EVENT_CONNECT) {
            // Ids, coordinates and battery are all sent as strings.
            socket.emit("travel_group_join_group", JSONObject().put("id", "${rider.id}").put("travel_group_id", "$group")
                .put("name", rider.name).put("latitude", latitude).put("longitude", longitude).put("battery", "80"))
        }
        socket.connect()
        // Fails the case if the join is not confirmed within 30 seconds.
        assertTrue(joined.await(30, TimeUnit.SECONDS))
        return socket
    }

    @Test
    fun job21_22_membersLiveOnTheMapAndGroupAlerts() {
        val bea = Backend.rider("Bea Ruiz")
        val carlos = Backend.rider("Carlos Gil")
        // A new process has no socket yet: drop what earlier tests left in the websocket service
        com.drareza.service.websocket.SocketIOWebsocketService.disconnect()
        // nor the HTTP client whose 64 calls the sockets earlier tests left open fill up
        okhttp3.OkHttpClient().let { IO.setDefaultOkHttpCallFactory(it); IO.setDefaultOkHttpWebSocketFactory(it) }
        val token = Accounts.signUp().token
        // Bea creates the group with this user and Carlos as members.
        val id = Backend.newGroup(bea.token, "Ruta", listOf(me().id, carlos.id)).getInt("id")
        val main = TestHost.launch(MainActivity::class.java)
        val map = main.supportFragmentManager.findFragmentByTag("fragment_map") as MapFragment

        // Bea's phone is on the group's channel; Carlos's phone was, and sent its position nowhere else
        val socket = phoneOnChannel(bea, id, "40.41", "-3.70")
        // Carlos joins at latitude 41.38 and leaves, so the server keeps that as his last
        // position.
        phoneOnChannel(carlos, id, "41.38", "2.17").disconnect()
        // Collects what Bea's phone receives: position updates and connect notices from other
        // members.
        val seen = mutableListOf<JSONObject>()
        socket.on("travel_group_user_position_updated") { seen += it[0] as JSONObject }
        socket.on("travel_group_user_connected") { seen += it[0] as JSONObject }
        // The finally block closes Bea's socket even when a check fails.
        try {
            // I switch the group on: the map shows the alerts button (the group has no picture) and one
            // marker per other member, each at the member's last known position
            val list = groupsTab(main).groupList
            assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 1 })
            (list.row(0) as GroupAdapter.ViewHolder).layoutEnable.performClick()
            // Up to 30 seconds: Bea must see this user join, and the map must hold at least two
            // markers.
            assertTrue(TestHost.waitUntil(30_000) { seen.any { it.getString("id") == "${me().id}" } && (MapboxUtils.mainMap?.markers?.size ?: 0) >= 2 })
            assertEquals(View.VISIBLE, map.buttonAlerts.visibility)
            // Sorted by title: Bea at her join latitude 40.41, and Carlos at his last known 41.38
            // even though he is offline.
            assertEquals(listOf("Bea Ruiz" to 40.41, "Carlos Gil" to 41.38),
                MapboxUtils.mainMap!!.markers.map { it.title to it.position!!.latitude }.sortedBy { it.first })
            // Carlos's phone joins after me: his marker goes where it joined from
            val carlosSocket = phoneOnChannel(carlos, id, "41.40", "2.17")
            // Rejoining at 41.40 moves Carlos's marker to that latitude.
            assertTrue(TestHost.waitUntil { MapboxUtils.mainMapGroupMarkers[carlos.id]?.coordinates?.latitude == 41.40 })
            carlosSocket.disconnect()

            // Bea's phone moves: her marker follows on my map
            socket.emit("travel_group_user_position_update", JSONObject().put("latitude", "40.50").put("longitude", "-3.60"))
            // Bea's update to 40.50 moves her marker on this user's map.
            assertTrue(TestHost.waitUntil { MapboxUtils.mainMapGroupMarkers[bea.id]?.coordinates?.latitude == 40.50 })

            // I ride more than the server's 200 m: Bea's phone gets my position
            Accounts.userInteractor().onMove(40.00, -3.00)
            // A step from latitude 40.00 to 40.01 is about 1.1 km, above the 200 m the comment
            // cites, so it is expected to be sent.
            Accounts.userInteractor().onMove(40.01, -3.00)
            // The latitude arrives as the string "40.01".
            assertTrue(TestHost.waitUntil { seen.any { it.getString("id") == "${me().id}" && it.getString("latitude") == "40.01" } })
        } finally {
            socket.disconnect()
        }

        // A petrol alert from the map's alert dialog reaches the other member as a push
        map.buttonAlerts.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alertFuel).performClick()
        // The server's stored pushes must include one to Bea whose body is "petrol".
        assertTrue(TestHost.waitUntil {
            TestHost.store().getJSONArray("pushes").let { p ->
                (0 until p.length()).map { p.getJSONObject(it) }.any { it.getInt("userId") == bea.id && it.getString("body") == "petrol" }
            }
        })
    }

    // The connection listener hears the master socket close.
    @Test
    fun websocketListenerHearsTheConnectionClose() {
        // Resets the service's socket and the default Socket.IO HTTP client, as in the map case,
        // before connecting again.
        SocketIOWebsocketService.disconnect()
        okhttp3.OkHttpClient().let { IO.setDefaultOkHttpCallFactory(it); IO.setDefaultOkHttpWebSocketFactory(it) }
        // A copy-on-write list, because the listener runs on socket threads while the case reads
        // it.
        val events = java.util.concurrent.CopyOnWriteArrayList<String>()
        SocketIOWebsocketService.connect(object : IWebsocketService.ConnectionListener {
            override fun onConnect() { events += "connect" }
            override fun onError() { events += "error" }
            override fun onClose() { events += "close" }
        })
        assertTrue(TestHost.waitUntil { "connect" in events })
        SocketIOWebsocketService.disconnect()
        // Up to 3 seconds for onClose after disconnect.
        assertTrue(TestHost.waitUntil(3_000) { "close" in events })
    }
}
