/*
 * Walks the offline map areas from the configuration tab through the list sheet: an empty list, a
 * download named in a dialog, the new row with its name and year, and deletion with a confirmation
 * and a success message. A second test creates a region directly through OfflineManager, then
 * dismisses the sheet while a deletion and a reload are still pending, and checks that it ends up
 * detached. Both tests wait on view state with TestHost.waitUntil. The second also runs pending
 * fragment transactions and idles the main looper, so late answers are delivered before the final
 * check.
 */
package com.drareza.notifications

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.R
import com.drareza.TestHost
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.OfflineMapDownloaderActivity
import com.drareza.view.fragment.OfflineMapListSheetFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** Job 25: offline map areas from the menu: list, download a new area, delete. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapsJobTest {

    @Before
    fun reset() = Pushes.reset()

    @Test
    fun downloadListAndDeleteAnArea() {
        Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        // Selecting the configuration item brings up the screen holding the offline maps button.
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.configuration
        assertTrue(TestHost.waitUntil { main.findViewById<View>(R.id.buttonOfflineMaps) != null })
        main.findViewById<View>(R.id.buttonOfflineMaps).performClick()
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.any { it is OfflineMapListSheetFragment && it.view != null } })
        val sheet = main.supportFragmentManager.fragments.first { it is OfflineMapListSheetFragment } as OfflineMapListSheetFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.list)
        // No area is stored yet, so the sheet shows its empty layout.
        assertTrue(TestHost.waitUntil { sheet.emptyLayout.visibility == View.VISIBLE })

        // Add: the downloader stores the area on screen under the name given
        sheet.requireView().findViewById<View>(R.id.addButton).performClick()
        // The add button starts the downloader, which is opened here from the started intent.
        val downloader = TestHost.follow(main) as OfflineMapDownloaderActivity
        downloader.findViewById<View>(R.id.buttonDownload).performClick()
        val nameDialog = TestHost.latestDialog<AlertDialog>()!!
        // The name field is found by searching the dialog's view tree, since no id is used for it.
        findEdit(nameDialog.window!!.decorView).setText("Pirineo")
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The downloader finishes once the named download is accepted.
        assertTrue(TestHost.waitUntil { downloader.isFinishing })

        // Back on the list: the area with its name and today's date
        sheet.loadOfflineList()
        assertTrue(TestHost.waitUntil { list.visibility == View.VISIBLE && list.childCount == 1 })
        val row = list.getChildAt(0)
        assertEquals("Pirineo", row.findViewById<TextView>(R.id.title).text.toString())
        // Only the year is compared, so the check does not depend on the date format or the time
        // of day.
        assertTrue(row.findViewById<TextView>(R.id.date).text.toString().contains(SimpleDateFormat("yyyy").format(Date())))

        // Delete it (confirm): the list is empty again and says so
        row.findViewById<View>(R.id.trash).performClick()
        // The delete confirmation is a framework AlertDialog, unlike the appcompat dialog that
        // asks for the name.
        val confirm = TestHost.latestDialog<android.app.AlertDialog>()!!
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { sheet.emptyLayout.visibility == View.VISIBLE })
        // The success message is searched in the sheet's own dialog window.
        assertTrue(TestHost.waitUntil { main.getString(R.string.OfflineMap_delete_success) in TestHost.texts(sheet.dialog!!.window!!.decorView) })
    }

    @Test
    fun closingTheListBeforeItsListingOrADeletionAnswers() {
        Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        val bounds = LatLngBounds.Builder().include(LatLng(40.0, -4.0)).include(LatLng(41.0, -3.0)).build()
        // Metadata with a name and a date of 0; the list reads the row's title from this.
        val metadata = JSONObject().put(Constant.OFFLINE_METADATA_NAME, "Gredos").put(Constant.OFFLINE_METADATA_DATE, 0L).toString().toByteArray()
        // Both callbacks are ignored; the list count is waited on instead.
        OfflineManager.getInstance(main).createOfflineRegion(OfflineTilePyramidRegionDefinition("style", bounds, 10.0, 12.0, 1f), metadata,
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {}
                override fun onError(error: String) {}
            })
        val sheet = OfflineMapListSheetFragment()
        sheet.show(main.supportFragmentManager, "OFFLINE")
        val list = { sheet.view?.findViewById<RecyclerView>(R.id.list) }
        assertTrue(TestHost.waitUntil { list()?.childCount == 1 })

        // Delete confirmed and a reload asked for, then the sheet is closed before either answers
        list()!!.getChildAt(0).findViewById<View>(R.id.trash).performClick()
        TestHost.latestDialog<android.app.AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A reload is asked for right after the delete is confirmed, so two answers are pending
        // when the sheet closes.
        sheet.loadOfflineList()
        sheet.dismiss()
        // Runs the dismiss transaction and then everything queued on the main looper, so any
        // answer arriving after the close is handled before the check.
        main.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        // The sheet is detached from its activity after both pending answers have been handled.
        assertTrue(sheet.activity == null)
    }

    /**
     * Depth-first search for the first EditText. A child subtree without one throws, and
     * runCatching turns that into null so the next child is tried. If no child has one, first
     * throws and the search moves up, until the root throws too.
     */
    private fun findEdit(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { runCatching { findEdit(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }
}
