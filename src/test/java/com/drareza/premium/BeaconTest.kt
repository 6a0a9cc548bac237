/*
 * Drives BeaconFragment on MainActivity's beacon tab, reached through PremiumHelp.tab. Results are
 * checked both on screen and in the beacons the server has stored for the user. The one-hour
 * beacon is created, its link copied and shared, and then switched off. For a newly signed-up
 * user, the 24-hour button brings up DialogPremium instead and stores nothing.
 */
package com.drareza.premium

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.premium.PremiumHelp.visible
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.PremiumSelectorActivity
import com.drareza.view.dialog.DialogPremium
import com.drareza.view.fragment.BeaconFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 40: the live-location beacon on MainActivity's beacon tab. */
@RunWith(RobolectricTestRunner::class)
class BeaconTest {

    @Test
    fun beaconForOneHourIsLinkedCopiedSharedAndSwitchedOff() {
        val user = Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        val beacon = PremiumHelp.tab<BeaconFragment>(main, R.id.beacon, "fragment_beacon")

        // The one-hour button creates an enabled beacon on the server; single fails unless exactly
        // one is enabled.
        beacon.beaconButton_1.performClick()
        assertTrue("link shown", TestHost.waitUntil { visible(beacon.layoutLink) })
        val served = PremiumHelp.storedBeacons(user.id).single { it.getBoolean("enabled") }
        // One hour is stored as 60 minutes.
        assertEquals(60, served.getInt("minutes"))
        // The shown link is the configured beacon base URL followed by the beacon's unique_url.
        val link = main.getString(R.string.config_url_beacon) + served.getString("unique_url")
        assertEquals(link, beacon.linkText.text.toString())

        // Tapping the link puts it on the system clipboard as the first clip item.
        beacon.linkText.performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())

        beacon.shareButton.performClick()
        // Share starts a chooser. The share intent itself is wrapped in the chooser's
        // EXTRA_INTENT, and its text ends with the link.
        val chooser = shadowOf(main).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))

        beacon.beaconDisable.performClick()
        // Switching off brings back the duration buttons and hides the link.
        assertTrue("buttons back", TestHost.waitUntil { visible(beacon.layoutButtons) && !visible(beacon.layoutLink) })
        // After switching off, no stored beacon is still enabled.
        assertTrue(PremiumHelp.storedBeacons(user.id).none { it.getBoolean("enabled") })
        assertEquals(null, user.beacon)
    }

    @Test
    fun beaconFor24HoursIsRefusedToANewUserWithThePremiumDialog() {
        val user = Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        val beacon = PremiumHelp.tab<BeaconFragment>(main, R.id.beacon, "fragment_beacon")

        beacon.beaconButton_24.performClick()
        assertTrue("premium dialog", TestHost.waitUntil { TestHost.latestDialog<DialogPremium>()?.isShowing == true })
        val dialog = TestHost.latestDialog<DialogPremium>()!!
        assertEquals(main.getString(R.string.Bepremium_beacon24_message), dialog.findViewById<TextView>(R.id.description).text.toString())
        // Nothing is stored for the refused beacon, and the duration buttons stay in place.
        assertTrue(PremiumHelp.storedBeacons(user.id).isEmpty())
        assertTrue(visible(beacon.layoutButtons))

        // Join dismisses the dialog and opens PremiumSelectorActivity.
        dialog.findViewById<TextView>(R.id.buttonJoin).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(PremiumSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
