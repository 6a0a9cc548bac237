/*
 * Exercises the premium plan flow through PremiumSelectorActivity, PaymentActivity and the older
 * PremiumActivity under Robolectric. A plan button opens a QR question dialog; depending on the
 * plan and the answer, the personal-data form follows before PaymentActivity starts.
 * PremiumHelp.runForResult hands PaymentActivity's result back to the starting screen. The tests
 * then check the product placed in PaymentInteractor.Cache, the purchases stored for the user on
 * the server, and what the screens show. With billing left unpaid, payment ends in an error
 * message; tests that switch billing to paid reset it in finally.
 */
package com.drareza.premium

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.drareza.Accounts
import com.drareza.R
import com.drareza.TestHost
import com.drareza.groups.pickPicture
import com.drareza.model.entity.Beacon
import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.interactor.BeaconInteractor
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.premium.PremiumHelp.shown
import com.drareza.premium.PremiumHelp.visible
import com.drareza.service.Injection
import com.drareza.view.activity.PaymentActivity
import com.drareza.view.activity.PremiumActivity
import com.drareza.view.activity.PremiumSelectorActivity
import com.drareza.view.fragment.InsuranceFormSheetFragment
import com.drareza.view.fragment.PremiumPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 48-50: choosing a premium plan, paying by card, and the legacy one-year screen. */
@RunWith(RobolectricTestRunner::class)
class PremiumPlanTest {

    /**
     * Runs before every test. The payment product lives in a shared cache, and several tests
     * assert that it is null or has a given id, so a product left over from an earlier test would
     * spoil those checks.
     */
    @Before
    fun noProduct() {
        PaymentInteractor.Cache.product = null
    }

    /**
     * Finds the one PremiumPage fragment whose "premium" argument matches the plan; single fails
     * the test if none or several match.
     */
    private fun page(selector: PremiumSelectorActivity, premium: Int) =
        selector.supportFragmentManager.fragments.filterIsInstance<PremiumPage>().single { it.arguments!!.getInt("premium") == premium }

    /**
     * Answers the QR question shown in the latest dialog: the positive button for yes, the
     * negative one for no. It then waits half a second so whatever screen comes next can appear.
     */
    private fun answerQr(yes: Boolean) {
        val dialog = TestHost.latestDialog<AlertDialog>()!!
        dialog.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        TestHost.waitUntil(500) { false }
    }

    @Test
    fun silverYearWithQrTakesThePersonalDataThenEndsInThePaymentErrorForANewUser() {
        val user = Accounts.signUp()
        val selector = TestHost.launch(PremiumSelectorActivity::class.java)
        // A fresh user sees the plan pages, not the premium summary layout.
        assertTrue(visible(selector.pages) && !visible(selector.layoutPremium))

        page(selector, PremiumPage.PREMIUM_SILVER).buttonYear.performClick()
        answerQr(yes = true)
        // After a yes to QR on silver, the form is added under the tag INSURANCE_SHEET, and its
        // documentation section stays hidden.
        val form = selector.supportFragmentManager.findFragmentByTag("INSURANCE_SHEET") as InsuranceFormSheetFragment
        assertFalse("silver asks no documents", visible(form.documentation))
        PremiumHelp.fillForm(form)
        // Filling the form saves the profile on the server before payment starts; the stored nif
        // shows that the save went through.
        assertTrue("profile saved", TestHost.waitUntil { Accounts.storedUser(user.email).optString("nif") == "12345678Z" })
        assertTrue("to payment", TestHost.waitUntil { shadowOf(selector).peekNextStartedActivity() != null })
        // The selector has put the chosen product into the cache before starting PaymentActivity.
        assertEquals(21, PaymentInteractor.Cache.product!!.id)

        // With billing unpaid, PaymentActivity finishes with its error. The selector shows that
        // error, no purchase is stored, and the cached user is not premium.
        PremiumHelp.runForResult(selector, PaymentActivity::class.java)
        assertTrue(shown(selector).contains("Payment not available"))
        assertEquals(0, Accounts.storedUser(user.email).getJSONArray("purchases").length())
        assertFalse(UserInteractor.Cache.user!!.isPremium())
    }

    /** Adds a document photo from the gallery through the form's empty slot. */
    private fun addPhoto(selector: PremiumSelectorActivity, form: InsuranceFormSheetFragment) {
        // The last slot of the photo list is the empty one that opens the picker. The count taken
        // before adding gives its position, and one more item after the upload shows that the
        // photo arrived.
        val slots = form.photos.adapter!!.itemCount
        assertTrue(TestHost.waitUntil { form.photos.findViewHolderForAdapterPosition(slots - 1) != null })
        form.photos.findViewHolderForAdapterPosition(slots - 1)!!.itemView.findViewById<View>(R.id.container).performClick()
        // Picks the item at position 1 of the source list, then pickPicture answers the request
        // the form made.
        TestHost.latestDialog<AlertDialog>()!!.listView.performItemClick(null, 1, 1)
        pickPicture(selector)
        assertTrue("photo uploaded", TestHost.waitUntil { form.photos.adapter!!.itemCount == slots + 1 })
    }

    @Test
    fun goldWithoutQrStillAsksForTheDocumentsAndRefusesOnePhotoButTakesTwo() {
        Accounts.signUp()
        val selector = TestHost.launch(PremiumSelectorActivity::class.java)
        page(selector, PremiumPage.PREMIUM_GOLD).buttonYear.performClick()
        answerQr(yes = false)
        val form = selector.supportFragmentManager.findFragmentByTag("INSURANCE_SHEET") as InsuranceFormSheetFragment
        assertTrue(visible(form.documentation))
        addPhoto(selector, form)
        PremiumHelp.fillForm(form)
        // With only one photo the form stays open: after a second no product is cached, and the
        // form's dialog shows the mandatory-fields message.
        TestHost.waitUntil(1_000) { false }
        assertEquals(null, PaymentInteractor.Cache.product)
        assertTrue(TestHost.texts(form.dialog!!.window!!.decorView).contains(selector.getString(R.string.Field_mandatory_fields)))
        // A second photo meets the two-image requirement, so Continue now moves on to payment and
        // fills the product cache.
        addPhoto(selector, form)
        form.buttonContinue.performClick()
        assertTrue("to payment", TestHost.waitUntil { PaymentInteractor.Cache.product != null })
        assertEquals(24, PaymentInteractor.Cache.product!!.id)
    }

    @Test
    fun silverWeekPaidByCardIsAddedAndGrantsPremium() {
        val user = Accounts.signUp()
        try {
            PremiumHelp.pay(true)
            val selector = TestHost.launch(PremiumSelectorActivity::class.java)
            page(selector, PremiumPage.PREMIUM_SILVER).buttonWeek.performClick()
            answerQr(yes = false)
            // On this path a no to QR leads straight to payment without a form, so the product is
            // already cached here.
            assertEquals(22, PaymentInteractor.Cache.product!!.id)

            // The callback runs on every poll inside runForResult. The flag makes it click Pay
            // only once, after checking that the sheet shows 4.99 € with either decimal separator.
            var paid = false
            val payment = PremiumHelp.runForResult(selector, PaymentActivity::class.java) { pay ->
                val sheet = pay.supportFragmentManager.fragments.filterIsInstance<PaymentActivity.PremiumCheckoutSheet>().firstOrNull()
                val button = sheet?.view?.findViewById<TextView>(R.id.buttonPay)
                if (button != null && !paid) {
                    assertTrue(sheet.view!!.findViewById<TextView>(R.id.textPrice).text.matches(Regex("4[.,]99 €")))
                    paid = true
                    button.performClick()
                }
            }
            // The payment screen reports success. Once runForResult has handed that result back,
            // the cached user is premium, the server stores a silver purchase, and the selector
            // shows the premium layout with the product name.
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(payment).resultCode)

            assertTrue(UserInteractor.Cache.user!!.isPremium())
            assertEquals("silver", Accounts.storedUser(user.email).getJSONArray("purchases").getJSONObject(0).getString("type_purchase"))
            assertTrue(!visible(selector.pages) && visible(selector.layoutPremium))
            assertEquals("Silver 1 week", selector.productName.text.toString())

            // A 24 h beacon is premium: now it is granted
            var beacon: Beacon? = null
            // Enables a 24-hour beacon directly on a new BeaconInteractor. Every failure callback
            // throws, so only the success path sets beacon; otherwise the wait below times out.
            BeaconInteractor(Injection.injectBeaconRepository(), null).enableBeacon(24, object : BeaconInteractor.BeaconEnableListener {
                override fun onBeaconEnableSuccess() { beacon = user.beacon }
                override fun onNotReachable() = throw AssertionError("not reachable")
                override fun onParseError() = throw AssertionError("parse error")
                override fun onError(code: Int, message: String) = throw AssertionError("$code $message")
            })
            assertTrue(TestHost.waitUntil { beacon != null })
        } finally {
            PremiumHelp.pay(false)
        }
    }

    @Test
    fun theCheckoutSheetIsShownOnceAgainAfterARotation() {
        Accounts.signUp()
        try {
            PremiumHelp.pay(true)
            // The product is put into the cache directly, so PaymentActivity is built without the
            // selector. recreate then acts as a rotation. singleOrNull returns null when there are
            // two sheets, so the price check passes only if exactly one sheet shows the price
            // again.
            PaymentInteractor.Cache.product = DrareZaProduct.Companion.Builder.createPremiumProduct(PremiumPage.PREMIUM_SILVER, PremiumPage.DURATION_WEEK, false)
            val payment = Robolectric.buildActivity(PaymentActivity::class.java).setup()
            val sheets = { payment.get().supportFragmentManager.fragments.filterIsInstance<PaymentActivity.PremiumCheckoutSheet>() }
            assertTrue(TestHost.waitUntil { sheets().any { it.view != null } })
            payment.recreate()
            val price = { sheets().singleOrNull()?.view?.findViewById<TextView>(R.id.textPrice)?.text?.toString() }
            assertTrue(TestHost.waitUntil { price()?.matches(Regex("4[.,]99 €")) == true })
        } finally {
            PremiumHelp.pay(false)
        }
    }

    @Test
    fun legacyOneYearScreenEndsInThePaymentErrorAndCanBeTriedAgain() {
        Accounts.signUp()
        val premium = TestHost.launch(PremiumActivity::class.java)
        // The legacy screen starts with its purchase layout, not the premium one.
        assertTrue(visible(premium.layoutGet) && !visible(premium.layoutPremium))

        premium.button1Year.performClick()
        PremiumHelp.runForResult(premium, PaymentActivity::class.java)
        assertTrue(shown(premium).contains("Payment not available"))

        // After the error, a second tap starts another activity, so the button is still usable.
        premium.button1Year.performClick()
        assertNotNull(shadowOf(premium).peekNextStartedActivity())
    }

    @Test
    fun paymentWithoutAProductEndsInThePurchaseErrorEvenWhenTheCardPays() {
        Accounts.signUp()
        try {
            PremiumHelp.pay(true)
            val premium = TestHost.launch(PremiumActivity::class.java)
            // The product cache is still empty from noProduct. Even with paying billing,
            // PaymentActivity then ends with RESULT_CANCELED, and the legacy screen shows the
            // purchase error.
            premium.button1Year.performClick()
            val payment = PremiumHelp.runForResult(premium, PaymentActivity::class.java)
            assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(payment).resultCode)
            assertTrue(shown(premium).contains(premium.getString(R.string.PremiumVC_error)))
        } finally {
            PremiumHelp.pay(false)
        }
    }
}
