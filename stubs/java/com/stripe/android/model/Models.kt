// Stand-in for the Stripe Android SDK models (not served): payment method, customer and the
// parameters the app builds for Stripe calls.
package com.stripe.android.model

import org.json.JSONObject

data class PaymentMethod(val id: String?) {
    enum class Type {
        Card
    }
}

data class Customer(val id: String?)

class ConfirmPaymentIntentParams private constructor(val paymentMethodId: String, val clientSecret: String) {
    companion object {
        @JvmStatic
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String) =
                ConfirmPaymentIntentParams(paymentMethodId, clientSecret)
    }
}

class PaymentMethodCreateParams private constructor(val googlePayPaymentData: JSONObject) {
    companion object {
        @JvmStatic
        fun createFromGooglePay(googlePayPaymentData: JSONObject) = PaymentMethodCreateParams(googlePayPaymentData)
    }
}
