/*
 * Drives the insurance purchase: init reads the insurance purchase from the cached user and shows
 * either the process screen or the existing insurance. Picking a plan stores an InsuranceProduct
 * and opens the form, and a change reported by the form turns the stored product into a payment
 * request on the view. Payment runs as two interactor steps with the view in between:
 * confirmPayment yields a Purchase that the view hands back through checkPayment, whose success
 * tracks the sale and reruns init. Both payment steps are skipped when no payment interactor was
 * given.
 */
package com.drareza.presenter

import com.drareza.contract.InsuranceContract
import com.drareza.model.entity.InsuranceProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.User
import com.drareza.model.entity.UserPurchase
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.service.MixPanelAnalyticsService

class InsurancePresenter(internal val view : InsuranceContract.IView, private var paymentInteractor : PaymentInteractor?) : InsuranceContract.IPresenter {

    private var insuranceProduct : InsuranceProduct? = null

    override fun init() {
        insuranceProduct = null
        // No user or no insurance purchase shows nothing; a purchase with null observations shows
        // the process screen, any other the insurance layout.
        determineInsurance(UserInteractor.Cache.user)?.apply {
            when(this.observations == null) {
                true -> view.showInsuranceProcess()
                false -> view.showInsuranceLayout(this)
            }
        }
    }

    private fun determineInsurance(user : User?) : UserPurchase? {
        return user?.getInsurancePurchase()
    }

    /**
     * The product is stored even without a cached user, but the form only opens when one exists.
     */
    override fun on12MonthsClick() {
        insuranceProduct = InsuranceProduct(0, 98.99, "Seguro Gas Biker 12 Meses")

        if(UserInteractor.Cache.user != null)
            view.showInsuranceForm()
    }

    override fun on6MonthsClick() {
        insuranceProduct = InsuranceProduct(1, 85.99, "Seguro Gas Biker 6 Meses")

        if(UserInteractor.Cache.user != null)
            view.showInsuranceForm()
    }

    override fun checkPayment(product : InsuranceProduct, purchase : Purchase) {
        paymentInteractor?.checkPayment(product, purchase, object : PaymentInteractor.CheckPaymentListener {
            override fun onCheckPayment(result: UserPurchase) {
                // The price is tracked as a whole number after multiplying by 100, with toInt
                // dropping any fraction.
                MixPanelAnalyticsService.trackInsuranceSuccess((product.price * 100).toInt())
                view.showPurchaseSuccess()

                // Rerunning init also clears insuranceProduct, so a later form change does not
                // request payment again.
                init()
            }

            override fun onError(error: String) {
                view.showError(error)
            }

            override fun onNotReachable() {
                view.showNotReachableError()
            }

            override fun onParseError() {
                view.showParseError()
            }
        })
    }

    override fun confirmPayment(paymentMethodId: String, product : InsuranceProduct) {
        paymentInteractor?.confirmPayment(product, "", object : PaymentInteractor.ConfirmPaymentListener {
            override fun onConfirmPayment(purchase: Purchase) {
                // The payment method id given to confirmPayment is passed on to the view together
                // with the confirmed purchase.
                view.checkPayment(paymentMethodId, purchase)
            }

            override fun onError(error: String) {
                view.showError(error)
            }

            override fun onNotReachable() {
                view.showNotReachableError()
            }

            override fun onParseError() {
                view.showParseError()
            }

        })
    }

    override fun onInsuranceFormChanged() {
        continuePurchase()
    }

    /**
     * Does nothing until a plan has been picked, or once init has cleared it.
     */
    private fun continuePurchase() {
        insuranceProduct?.apply {
            view.requestPayment(this)
        }
    }
}
