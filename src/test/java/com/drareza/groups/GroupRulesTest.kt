/*
 * Checks, through the group screen, that a member who is not an admin cannot act on their own row,
 * cannot take an admin's rights and cannot rename the group. A second rider made through Backend
 * creates the group and lists the signed-up user as its other member. The screen is then launched
 * on that group's id. Each refusal is checked twice: once in the UI and once in the group the
 * server returns to its creator.
 */
package com.drareza.groups

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.TestHost.find
import com.drareza.TestHost.latestDialog
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.view.activity.GroupActivity
import com.drareza.view.adapter.GroupMemberAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The admin rules the group screen rests on, seen by a member who is not an admin. */
@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    /**
     * GroupInteractor.Cache is process-wide, so the groups and current group an earlier test left
     * in it are cleared before each test.
     */
    @Before
    fun reset() {
        GroupInteractor.Cache.groups = emptyList()
        GroupInteractor.Cache.currentGroup = null
    }

    @Test
    fun onlyAdminsChangeTheGroupAndNobodyActsOnThemselves() {
        val bea = Backend.rider("Bea Ruiz")
        val me = Accounts.signUp()
        // Bea creates the group, so the signed-up user is only a member; the checks below expect
        // Bea to be the first entry of chat_members and an admin.
        val id = Backend.newGroup(bea.token, "Meseta", listOf(me.id)).getInt("id")
        val screen = TestHost.launch(GroupActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GroupActivity::class.java).putExtra("groupId", id))
        val list = screen.findViewById<RecyclerView>(R.id.memberList)
        assertTrue(TestHost.waitUntil { list.adapter?.itemCount == 2 })
        val items = (list.adapter as GroupMemberAdapter).items!!
        // Finds a row by user id instead of assuming an order in the adapter's items; row() lays
        // the list out first so the holder exists.
        fun row(userId: Int) = list.row(items.indexOfFirst { it.id == userId }) as GroupMemberAdapter.ViewHolder
        val notAdmin = "Not an admin"

        // My own row opens no menu
        row(UserInteractor.Cache.user!!.id).container.performClick()
        // No dialog at all means the tap on one's own row was ignored.
        assertEquals(null, ShadowDialog.getLatestDialog())

        // Taking Bea's admin rights is refused by the server: the error is shown and she stays admin
        row(bea.id).container.performClick()
        // Item 0 of Bea's menu is the admin-rights action here; the server's refusal must reach
        // the screen as the notAdmin text.
        chooseItem(0)
        assertTrue(TestHost.waitUntil { TestHost.texts(screen.window.decorView).contains(notAdmin) })
        // The role label still shows the administrator string after the refused change.
        assertEquals(screen.getString(R.string.GroupsVC_administrator), row(bea.id).role.text)
        assertTrue(Backend.group(id, bea.token).getJSONArray("chat_members").getJSONObject(0).getBoolean("admin"))

        // Renaming is refused too; the name stays
        screen.findViewById<android.view.View>(R.id.buttonEdit).performClick()
        latestDialog<AlertDialog>()!!.let {
            find(it.window!!.decorView, EditText::class.java)!!.setText("Mía")
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The condition is never true, so this only waits three seconds for the rename request to
        // finish before the name is checked on screen and on the server.
        TestHost.waitUntil(3000) { false }
        assertEquals("Meseta", screen.findViewById<TextView>(R.id.groupName).text)
        assertEquals("Meseta", Backend.group(id, bea.token).getString("name"))
    }
}
