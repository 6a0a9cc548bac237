/*
 * Drives the insurance bottom sheet from the menu tab of MainActivity under Robolectric. It checks
 * when the 12- and 6-month buttons appear, that a paid 12-month purchase reaches both the server
 * and the user cache, and how an error result is shown. Each test signs up a fresh account,
 * reaches the menu through PremiumHelp.tab and then the sheet through openSheet. The paying test
 * switches billing to paid and resets it in a finally block, so later tests start unpaid again.
 */
package com.drareza.premium

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.premium.PremiumHelp.visible
import com.drareza.model.interactor.UserInteractor
import com.drareza.view.activity.MainActivity
import com.drareza.view.fragment.InsuranceFormSheetFragment
import com.drareza.view.fragment.InsuranceSheet
import com.drareza.view.fragment.MenuFragment
import com.google.android.gms.wallet.AutoResolveHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 47: buying bike insurance with Google Pay from the insurance sheet, and its status. */
@RunWith(RobolectricTestRunner::class)
class InsuranceTest {

    /**
     * Asks the menu to open the sheet, then waits until the sheet fragment has a view so callers
     * can look up its buttons; if insuranceSheet is still null after the wait, the final !! fails
     * the test.
     */
    private fun openSheet(main: MainActivity, menu: MenuFragment): InsuranceSheet {
        menu.openAssurance()
        TestHost.waitUntil { menu.insuranceSheet?.view != null }
        return menu.insuranceSheet!!
    }

    @Test
    fun withoutGooglePayANewUserIsOfferedNoPurchase() {
        Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        val sheet = openSheet(main, PremiumHelp.tab(main, R.id.configuration, "fragment_menu"))
        // The condition never holds, so this wait only ends on its timeout. That gives the sheet a
        // full second to show any purchase buttons before the test checks that they stayed hidden
        // while billing is unpaid.
        TestHost.waitUntil(1_000) { false }
        assertFalse(visible(sheet.view!!.findViewById<TextView>(R.id.button12Months)))
        assertFalse(visible(sheet.view!!.findViewById<TextView>(R.id.button6Months)))
    }

    @Test
    fun insuranceForTwelveMonthsIsPaidWithGooglePayAndShownInProcess() {
        val user = Accounts.signUp()
        try {
            // Billing is switched to paid inside the try, so the finally block resets it even when
            // an assertion fails.
            PremiumHelp.pay(true)
            val main = TestHost.launch(MainActivity::class.java)
            val menu = PremiumHelp.tab<MenuFragment>(main, R.id.configuration, "fragment_menu")
            val sheet = openSheet(main, menu)
            val buy = sheet.view!!.findViewById<TextView>(R.id.button12Months)
            assertTrue("Google Pay ready", TestHost.waitUntil { visible(buy) })

            buy.performClick()
            // The click opens the personal-data form as a separate fragment. It is searched among
            // all fragments and must have a view before fillForm can type into it.
            TestHost.waitUntil { main.supportFragmentManager.fragments.any { it is InsuranceFormSheetFragment && it.view != null } }
            PremiumHelp.fillForm(main.supportFragmentManager.fragments.filterIsInstance<InsuranceFormSheetFragment>().single())

            // The long wait covers sending the form, the payment and the server answer before the
            // sheet swaps to its in-process layout.
            assertTrue("in process", TestHost.waitUntil(15_000) { visible(sheet.view!!.findViewById<LinearLayout>(R.id.layoutProcess)) })
            // Both the user stored on the server and the app's cached user must record the
            // purchase; the first stored purchase is the insurance at 98.99, compared with a 0.001
            // tolerance because it is a double.
            val purchase = Accounts.storedUser(user.email).getJSONArray("purchases").getJSONObject(0)
            assertEquals("insurance", purchase.getString("type_purchase"))
            assertEquals(98.99, purchase.getDouble("price"), 0.001)
            assertEquals("insurance", UserInteractor.Cache.user!!.getInsurancePurchase()!!.type)

            // Opened again, the sheet shows the purchase's status instead of the offer
            sheet.dismiss()
            val again = openSheet(main, menu)
            assertTrue(visible(again.view!!.findViewById<LinearLayout>(R.id.layoutProcess)))
            assertFalse(visible(again.view!!.findViewById<LinearLayout>(R.id.layoutGet)))
        } finally {
            PremiumHelp.pay(false)
        }
    }

    @Test
    fun aGooglePayErrorWithoutAMessageIsShownAsAFailedPurchase() {
        Accounts.signUp()
        val main = TestHost.launch(MainActivity::class.java)
        val sheet = openSheet(main, PremiumHelp.tab(main, R.id.configuration, "fragment_menu"))
        // Google Pay's error status often carries a code and no message text
        val error = Intent().putExtra("com.google.android.gms.common.api.AutoResolveHelper.status_code", 8)
        // The sheet's result handler is called directly with an error result and a status-code
        // extra but no message text, so no payment screen takes part.
        sheet.onActivityResult(53, AutoResolveHelper.RESULT_ERROR, error)
        assertTrue(TestHost.texts(sheet.dialog!!.window!!.decorView).contains(main.getString(R.string.PremiumVC_error)))
    }
}
