/*
 * Defines the contract for buying insurance. The presenter starts a 6- or 12-month purchase,
 * confirms payment with a payment method id and product, and checks a purchase. The view requests
 * payment, shows an existing insurance or the insurance form, reports success or errors, and
 * disables buttons while work is in progress.
 */
package com.drareza.contract

import com.drareza.model.entity.InsuranceProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.UserPurchase

interface InsuranceContract {
    interface IPresenter {

        fun init()

        fun on6MonthsClick()

        fun on12MonthsClick()

        /**
         * Payment is confirmed for one InsuranceProduct with the id of the chosen payment method.
         */
        fun confirmPayment(paymentMethodId: String, product: InsuranceProduct)

        fun onInsuranceFormChanged()

        /**
         * The presenter's checkPayment takes the product and purchase. The view's checkPayment
         * takes a payment method id and the purchase instead, so the two calls are separate steps
         * with different inputs.
         */
        fun checkPayment(product: InsuranceProduct, purchase: Purchase)
    }

    interface IView {
        fun showInsuranceProcess()

        fun requestPayment(product: InsuranceProduct)

        fun showInsuranceLayout(insurance: UserPurchase)

        fun showProgress()

        fun hideProgress()

        fun showError(message: String)

        fun showNotReachableError()

        fun showInsuranceForm()

        fun showParseError()

        fun showPurchaseSuccess()

        fun checkPayment(paymentMethodId: String, purchase: Purchase)

        /**
         * Disabling and enabling buttons are a pair, so every disable needs a matching enable once
         * the work ends.
         */
        fun disableButtons()

        fun enableButtons()

        fun closeDialog()
    }
}
