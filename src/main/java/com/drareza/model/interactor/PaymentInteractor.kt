/*
 * Forwards payment requests to the payment repository and turns each outcome into a listener call.
 * A success value goes to the request's own success callback. An error code is mapped to
 * onNotReachable, onParseError or, for any other code, onError with the repository's message. All
 * three methods repeat this mapping. If the repository is null, a call does nothing and its
 * listener is never invoked.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.StripeEphemeralKey
import com.drareza.model.entity.UserPurchase
import com.drareza.model.repository.IPaymentRepository
import com.stripe.android.PaymentConfiguration

class PaymentInteractor(private val paymentRepository: IPaymentRepository?, private val payments: PaymentConfiguration? = null) {

    interface ConfirmPaymentListener : GenericListener {
        fun onConfirmPayment(purchase: Purchase)
    }

    interface CheckPaymentListener : GenericListener {
        fun onCheckPayment(result: UserPurchase)
    }

    interface GetEphemeralKeyListener : GenericListener {
        fun onEphemeralKeySuccess(key: StripeEphemeralKey)
    }

    /**
     * Shared failure callbacks, so a caller implements one success method plus these three.
     */
    interface GenericListener {
        fun onError(error: String)
        fun onNotReachable()
        fun onParseError()
    }

    companion object Cache {
        var product: DrareZaProduct? = null
    }
    /**
     * The returned Purchase is handed straight to the listener and, unlike in checkPayment, not
     * recorded on the cached user.
     */
    fun confirmPayment(product: DrareZaProduct, customerId:String, confirmPaymentListener: ConfirmPaymentListener) {

        paymentRepository?.confirmPayment(
                product,
                customerId,
                { result ->
                    confirmPaymentListener.onConfirmPayment(result)
                },
                { code, errorString ->
                    when (code) {
                        // Only the fallback branch passes errorString on; the not-reachable and
                        // parse cases reach the listener without a message.
                        Constant.ERROR_NOT_REACHABLE -> {
                            confirmPaymentListener.onNotReachable()
                        }
                        Constant.ERROR_PARSE -> {
                            confirmPaymentListener.onParseError()
                        }
                        else -> {
                            confirmPaymentListener.onError(errorString)
                        }
                    }
                }
        )
    }
    fun checkPayment(product: DrareZaProduct, purchase:Purchase, checkPaymentListener: CheckPaymentListener){

        paymentRepository?.checkPayment(
                product,
                purchase,
                { result ->
                    UserInteractor.Cache.user?.let {
                        it.purchases.add(result)
                    }
                    checkPaymentListener.onCheckPayment(result)
                },
                { code, errorString ->
                when (code) {
                    Constant.ERROR_NOT_REACHABLE -> {
                        checkPaymentListener.onNotReachable()
                    }
                    Constant.ERROR_PARSE -> {
                        checkPaymentListener.onParseError()
                    }
                    else -> {
                        checkPaymentListener.onError(errorString)
                    }
                }
            }
        )
    }
    /**
     * Uses the same error mapping as confirmPayment, and the key goes straight to the listener
     * without being cached here.
     */
    fun getEphemeralKey(ephemeralKeyListener: GetEphemeralKeyListener) {
        paymentRepository?.getEphemeralKey(
                { result ->
                    ephemeralKeyListener.onEphemeralKeySuccess(result)
                },
                { code, errorString ->
                    when (code) {
                        Constant.ERROR_NOT_REACHABLE -> {
                            ephemeralKeyListener.onNotReachable()
                        }
                        Constant.ERROR_PARSE -> {
                            ephemeralKeyListener.onParseError()
                        }
                        else -> {
                            ephemeralKeyListener.onError(errorString)
                        }
                    }
                }
        )
    }




}
