package com.drareza.notifications

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.OfflineMapDownloaderActivity
import com.drareza.view.fragment.OfflineMapListSheetFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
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
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.configuration
        assertTrue(TestHost.waitUntil { main.findViewById<View>(R.id.buttonOfflineMaps) != null })
        main.findViewById<View>(R.id.buttonOfflineMaps).performClick()
        assertTrue(TestHost.waitUntil { main.supportFragmentManager.fragments.any { it is OfflineMapListSheetFragment && it.view != null } })
        val sheet = main.supportFragmentManager.fragments.first { it is OfflineMapListSheetFragment } as OfflineMapListSheetFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.list)
        assertTrue(TestHost.waitUntil { sheet.emptyLayout.visibility == View.VISIBLE })

        // Add: the downloader stores the area on screen under the name given
        sheet.requireView().findViewById<View>(R.id.addButton).performClick()
        val downloader = TestHost.follow(main) as OfflineMapDownloaderActivity
        downloader.findViewById<View>(R.id.buttonDownload).performClick()
        val nameDialog = TestHost.latestDialog<AlertDialog>()!!
        findEdit(nameDialog.window!!.decorView).setText("Pirineo")
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { downloader.isFinishing })

        // Back on the list: the area with its name and today's date
        sheet.loadOfflineList()
        assertTrue(TestHost.waitUntil { list.visibility == View.VISIBLE && list.childCount == 1 })
        val row = list.getChildAt(0)
        assertEquals("Pirineo", row.findViewById<TextView>(R.id.title).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.date).text.toString().contains(SimpleDateFormat("yyyy").format(Date())))

        // Delete it (confirm): the list is empty again and says so
        row.findViewById<View>(R.id.trash).performClick()
        val confirm = TestHost.latestDialog<android.app.AlertDialog>()!!
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(TestHost.waitUntil { sheet.emptyLayout.visibility == View.VISIBLE })
        assertTrue(TestHost.waitUntil { main.getString(R.string.OfflineMap_delete_success) in TestHost.texts(sheet.dialog!!.window!!.decorView) })
    }

    private fun findEdit(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { runCatching { findEdit(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }
}
