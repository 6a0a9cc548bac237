/*
 * Declares the payment steps: fetching an ephemeral key, confirming a product purchase for a
 * customer id, and checking a Purchase against the product to get a UserPurchase. checkPayment
 * takes a Purchase, which is the type that confirmPayment delivers.
 */
package com.drareza.model.repository

import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.StripeEphemeralKey
import com.drareza.model.entity.UserPurchase

interface IPaymentRepository {
    fun getEphemeralKey(
        successListener: (stripeEphemeralKey: StripeEphemeralKey) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun confirmPayment(
        product: DrareZaProduct,
        customerId: String,
        successListener: (purchase: Purchase) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )

    fun checkPayment(
        product: DrareZaProduct,
        purchase: Purchase,
        successListener: (purchase: UserPurchase) -> Unit,
        errorListener: (code: Int, error: String) -> Unit
    )
}
