/*
 * Extends the premium flow with selectable plans: each presenter call carries a premium and a
 * duration Int, and onFormChanged also carries a qr flag. The view mirrors this through showForm
 * and showQrDialog, and the QR choice then comes back through onBuyWithQr or onBuyWithoutQr.
 */
package com.drareza.contract

import com.drareza.model.entity.UserPurchase

interface PremiumSelectorContract {

    interface IView {
        fun showProgress()
        fun hideProgress()
        fun showNotReachableError()
        fun showParseError()
        fun showError(message: String)
        fun showWarning(message: String)
        fun hidePremiumPages()
        fun navToPayment()
        fun navBack()

        fun fillPurchaseInfo(purchase: UserPurchase)

        fun showPremiumPages()

        fun showForm(premium: Int, duration: Int, qr: Boolean)

        fun showPurchaseButtons()

        fun hidePurchaseButtons()

        fun showQrDialog(premium: Int, duration: Int)
    }

    interface IPresenter {
        fun checkPremium()

        fun onButton1YearClick()

        fun onShowForm(premium: Int, duration: Int)

        /**
         * premium and duration are plain Ints passed unchanged through every form and buy call.
         * The contract sets no range for them.
         */
        fun onFormChanged(premium: Int, duration: Int, qr: Boolean)

        fun onBuyClick(premium: Int, duration: Int)

        fun onBuyWithQr(premium: Int, duration: Int)

        fun onBuyWithoutQr(premium: Int, duration: Int)

    }
}
