// Stand-in for the Stripe Android SDK (not served; payments need Stripe's servers): the client,
// configuration, customer session and payment session the app uses. Billing answers unpaid (no card
// is chosen, payment methods are not created, payments are not confirmed) unless a test sets
// Stripe.testPaymentMethodId.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.Customer
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

import org.json.JSONException
import org.json.JSONObject

import java.lang.reflect.InvocationTargetException

class Stripe(context: Context, publishableKey: String) {

    fun createPaymentMethod(paymentMethodCreateParams: PaymentMethodCreateParams, callback: ApiResultCallback<PaymentMethod>) {
        // Answers at once on the caller's thread; the Stripe SDK answers later, after a network
        // request.
        val id = testPaymentMethodId
        if (id == null) {
            callback.onError(IllegalStateException("Payment method not created: no payment service"))
        } else {
            callback.onSuccess(PaymentMethod(id))
        }
    }

    /**
     * The outcome comes back to the activity's onActivityResult under request code 50000, with the
     * "client_secret" extra and, when the payment was not confirmed, an "exception" extra.
     */
    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val data = Intent().putExtra("client_secret", confirmPaymentIntentParams.clientSecret)
        if (testPaymentMethodId == null) {
            data.putExtra("exception", IllegalStateException("Payment not confirmed"))
        }
        deliverResult(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
    }

    companion object {
        // Set only by tests: the id of the card the payer "chooses"; null means nothing gets paid.
        @JvmStatic
        @Volatile
        var testPaymentMethodId: String? = null

        private const val PAYMENT_REQUEST_CODE = 50000
    }
}

/**
 * Posted to the main thread, as the result of a closed Stripe screen would be. onActivityResult is
 * protected and no Stripe screen exists here whose result could carry it, so it is called directly.
 */
internal fun deliverResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    Handler(Looper.getMainLooper()).post {
        val method = Activity::class.java.getDeclaredMethod("onActivityResult",
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
        method.isAccessible = true
        try {
            method.invoke(activity, requestCode, resultCode, data)
        } catch (e: InvocationTargetException) {
            throw e.cause ?: e
        }
    }
}

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        /**
         * Held in memory only; Stripe's PaymentConfiguration also stores the key in shared
         * preferences, so it survives a process restart.
         */
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
        }

        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
                instance ?: throw IllegalStateException("PaymentConfiguration was not initialized")
    }
}

interface EphemeralKeyUpdateListener {
    fun onKeyUpdate(stripeResponseJson: String)
}

interface EphemeralKeyProvider {
    fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener)
}

class CustomerSession private constructor() {
    /**
     * The customer the ephemeral key was issued for (its "associated_objects"); null when the key
     * names none.
     */
    var cachedCustomer: Customer? = null
        private set

    companion object {
        private const val API_VERSION = "2020-03-02"
        private var instance: CustomerSession? = null

        @JvmStatic
        fun initCustomerSession(context: Context, ephemeralKeyProvider: EphemeralKeyProvider) {
            val session = CustomerSession()
            instance = session
            ephemeralKeyProvider.createEphemeralKey(API_VERSION, object : EphemeralKeyUpdateListener {
                override fun onKeyUpdate(stripeResponseJson: String) {
                    session.cachedCustomer = try {
                        Customer(JSONObject(stripeResponseJson).getJSONArray("associated_objects").getJSONObject(0).getString("id"))
                    } catch (e: JSONException) {
                        null
                    }
                }
            })
        }

        @JvmStatic
        fun getInstance(): CustomerSession =
                instance ?: throw IllegalStateException("CustomerSession was not initialized")

        @JvmStatic
        fun endCustomerSession() {
            instance = null
        }
    }
}

data class PaymentSessionData(
        val isPaymentReadyToCharge: Boolean = false,
        val cartTotal: Long = 0L,
        val shippingTotal: Long = 0L,
        val paymentMethod: PaymentMethod? = null
)

class PaymentSessionConfig private constructor() {
    // The options shape Stripe's own card and shipping screens, which do not exist here.
    class Builder {
        fun setShippingMethodsRequired(shippingMethodsRequired: Boolean) = this
        fun setPaymentMethodTypes(paymentMethodTypes: List<PaymentMethod.Type>) = this
        fun setShippingInfoRequired(shippingInfoRequired: Boolean) = this
        fun setAllowedShippingCountryCodes(allowedShippingCountryCodes: Set<String>) = this
        fun setShouldShowGooglePay(shouldShowGooglePay: Boolean) = this
        fun build() = PaymentSessionConfig()
    }
}

class PaymentSession(private val activity: Activity, config: PaymentSessionConfig) {
    private var listener: PaymentSessionListener? = null
    private var data = PaymentSessionData()

    fun init(listener: PaymentSessionListener) {
        this.listener = listener
        listener.onPaymentSessionDataChanged(data)
    }

    /**
     * No card screen exists here: the test's card (Stripe.testPaymentMethodId) or a cancel comes back
     * to the activity's onActivityResult.
     */
    fun presentPaymentMethodSelection() {
        val id = Stripe.testPaymentMethodId
        if (id == null) {
            deliverResult(activity, PAYMENT_METHODS_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        } else {
            deliverResult(activity, PAYMENT_METHODS_REQUEST_CODE, Activity.RESULT_OK,
                    Intent().putExtra(EXTRA_PAYMENT_METHOD_ID, id))
        }
    }

    fun handlePaymentData(requestCode: Int, resultCode: Int, data: Intent): Boolean {
        val id = data.getStringExtra(EXTRA_PAYMENT_METHOD_ID)
        if (requestCode != PAYMENT_METHODS_REQUEST_CODE || resultCode != Activity.RESULT_OK || id == null) {
            return false
        }
        this.data = PaymentSessionData(isPaymentReadyToCharge = true, paymentMethod = PaymentMethod(id))
        listener?.onPaymentSessionDataChanged(this.data)
        return true
    }

    interface PaymentSessionListener {
        fun onCommunicatingStateChanged(isCommunicating: Boolean)
        fun onPaymentSessionDataChanged(data: PaymentSessionData)
        fun onError(errorCode: Int, errorMessage: String)
    }

    private companion object {
        const val PAYMENT_METHODS_REQUEST_CODE = 6000
        const val EXTRA_PAYMENT_METHOD_ID = "payment_method_id"
    }
}
