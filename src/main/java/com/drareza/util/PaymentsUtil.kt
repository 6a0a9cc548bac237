package com.drareza.util

import android.app.Activity
import android.content.Context
import com.drareza.R
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale

/**
 * Builds the Google Pay client and its JSON requests (Google Pay API version 2). Cards are
 * tokenized by the Stripe gateway, so the payment data can be turned into a Stripe payment method.
 */
object PaymentsUtil {

    // Stripe API version the gateway token is created for.
    private const val STRIPE_VERSION = "2020-03-02"

    /**
     * The keys in the settings are not live keys, so the client works in the test environment,
     * where no card is charged.
     */
    fun createPaymentsClient(activity: Activity?): PaymentsClient {
        val walletOptions = Wallet.WalletOptions.Builder()
            .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
            .build()
        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Null when the request cannot be built.
     */
    fun getIsReadyToPayRequest(): JSONObject? {
        return try {
            // The readiness check takes the card method without tokenization, which only the
            // payment request needs.
            baseRequest().put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod()))
        } catch (e: JSONException) {
            Timber.e("[PaymentsUtil::getIsReadyToPayRequest]: ${e.message}")
            null
        }
    }

    /**
     * The price is in euros; Google Pay wants it as a string with two decimals and a point.
     * Null when the request cannot be built.
     */
    fun getPaymentDataRequest(price: Double, context: Context?): JSONObject? {
        // Without a context there is no publishable key, so no request.
        val publishableKey = context?.getString(R.string.key_stripe) ?: return null
        return try {
            val tokenization = JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", JSONObject()
                    .put("gateway", "stripe")
                    .put("stripe:publishableKey", publishableKey)
                    .put("stripe:version", STRIPE_VERSION))
            // baseCardPaymentMethod builds a new object on each call, so adding tokenization here
            // does not change the readiness request.
            val cardPaymentMethod = baseCardPaymentMethod().put("tokenizationSpecification", tokenization)
            val transactionInfo = JSONObject()
                .put("totalPrice", String.format(Locale.ROOT, "%.2f", price))
                .put("totalPriceStatus", "FINAL")
                .put("currencyCode", "EUR")
                .put("countryCode", "ES")
            baseRequest()
                .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod))
                .put("transactionInfo", transactionInfo)
                .put("merchantInfo", JSONObject().put("merchantName", context.getString(R.string.app_name)))
        } catch (e: JSONException) {
            Timber.e("[PaymentsUtil::getPaymentDataRequest]: ${e.message}")
            null
        }
    }

    private fun baseRequest(): JSONObject {
        // Version 2.0 of the Google Pay request format, shared by both requests.
        return JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
    }

    /**
     * The billing address is asked for because InsuranceSheet reads the payer's name from it.
     */
    private fun baseCardPaymentMethod(): JSONObject {
        return JSONObject()
            .put("type", "CARD")
            .put("parameters", JSONObject()
                .put("allowedAuthMethods", JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", JSONArray().put("AMEX").put("MASTERCARD").put("VISA"))
                .put("billingAddressRequired", true)
                .put("billingAddressParameters", JSONObject().put("format", "MIN")))
    }
}
