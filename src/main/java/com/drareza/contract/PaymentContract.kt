/*
 * Splits checkout between a view that shows purchase state and hands Stripe objects, such as the
 * ephemeral key and the PaymentMethod, to the screen, and a presenter that starts checkout and
 * receives the selected payment method with a customer id.
 */
package com.drareza.contract

import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.StripeEphemeralKey
import com.stripe.android.model.PaymentMethod

interface PaymentContract {

    interface IView {
        fun showProgress()
        fun hideProgress()
        fun showNotReachableError()
        fun showParseError()
        fun showError(message: String)
        fun showWarning(message: String)
        fun hidePremiumLayout()
        fun showPurchaseSuccess()
        fun showPurchaseError()
        fun navBack()
        fun showPremiumLayout()
        fun createCustomerSession(ephemeralKey: StripeEphemeralKey)
        fun showPurchaseButtons()
        fun hidePurchaseButtons()
        fun showCheckoutForm(product: DrareZaProduct)
        /**
         * The view's checkPayment takes a PaymentMethod and a Purchase, while the presenter's
         * checkPayment takes none. They are separate calls that share a name.
         */
        fun checkPayment(paymentMethod: PaymentMethod, purchase: Purchase)
    }

    interface IPresenter {
        fun checkout()
        fun onPaymentMethodSelected(paymentMethod: PaymentMethod, customerId: String)
        fun checkPayment()
    }
}
