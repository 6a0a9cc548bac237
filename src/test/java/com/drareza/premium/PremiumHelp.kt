package com.drareza.premium

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.TestHost
import com.drareza.view.activity.MainActivity
import com.drareza.view.fragment.InsuranceFormSheetFragment
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.stripe.android.Stripe
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The billing switches and the server's beacons, as only a test may use them; and the screens' joins. */
object PremiumHelp {
    /** Server billing, Google Pay and Stripe all pay (true) or all answer unpaid (false, the default). */
    fun pay(paid: Boolean) {
        // The server switch and both client stubs move together, so no payment path stays half
        // paid.
        TestHost.call("POST", "/test/billing", JSONObject().put("paid", paid))
        // null leaves the Google Pay stub without payment data, which is how it answers unpaid.
        PaymentsClient.testPaymentData = if (paid) JSONObject().put("apiVersion", 2).put("paymentMethodData", JSONObject()
            .put("type", "CARD")
            .put("tokenizationData", JSONObject().put("type", "PAYMENT_GATEWAY").put("token", "tok_visa"))
            .put("info", JSONObject().put("cardNetwork", "VISA").put("billingAddress", JSONObject().put("name", "Rider")))).toString()
        else null
        Stripe.testPaymentMethodId = if (paid) "pm_card_visa" else null
    }

    /**
     * Only the beacons of [userId] from the shared test store; an empty list when there are none.
     */
    fun storedBeacons(userId: Int): List<JSONObject> {
        val all = TestHost.store().getJSONArray("beacons")
        return (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getInt("userId") == userId }
    }

    /** MainActivity on the bottom-bar tab [itemId]; the fragment it shows under [tag]. */
    fun <T : Fragment> tab(main: MainActivity, itemId: Int, tag: String): T {
        main.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = itemId
        // The tab switch commits its fragment later, so this waits for the view; the cast is
        // unchecked, so a wrong T fails where the caller uses it.
        TestHost.waitUntil { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return main.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Fills the personal-data form as the rider would (date of birth through its picker) and continues. */
    fun fillForm(form: InsuranceFormSheetFragment) {
        form.editDni.setText("12345678Z")
        form.editProvince.setText("Madrid")
        form.editCity.setText("Madrid")
        form.editPostalCode.setText("28001")
        form.editAddress.setText("Calle Mayor 1")
        form.editDob.performClick()
        // Accepts the date the picker opens on.
        TestHost.latestDialog<android.app.AlertDialog>()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Gives the picked date time to reach the form before continuing.
        TestHost.waitUntil(1_000) { false }
        form.buttonContinue.performClick()
    }

    /** Starts the activity [from] asked for and, once it has finished, hands its result back to [from]. */
    fun <T : Activity> runForResult(from: Activity, cls: Class<T>, finished: (T) -> Unit = {}): T {
        // nextStartedActivity consumes the intent, so a second call sees the next started activity
        // or null.
        val started: Intent = shadowOf(from).nextStartedActivity
        assertTrue(started.component!!.className, started.component!!.className == cls.name)
        val next = Robolectric.buildActivity(cls, started).setup().get()
        // [finished] runs on every poll until the activity finishes, so it must be safe to run
        // more than once.
        assertTrue("${cls.simpleName} finished", TestHost.waitUntil(15_000) { finished(next); next.isFinishing })
        // The result is delivered by hand, because Robolectric does not pass it back between
        // activities by itself.
        shadowOf(from).receiveResult(started, shadowOf(next).resultCode, shadowOf(next).resultIntent)
        // Lets the caller's result handler show its message before the caller checks it.
        TestHost.waitUntil(500) { false }
        return next
    }

    fun shown(activity: Activity): List<String> = TestHost.texts(activity.window.decorView)

    fun visible(view: View) = view.visibility == View.VISIBLE
}
