/*
 * Connects the premium screen's view, which shows layout, form, buttons and purchase info, to a
 * presenter that checks premium status and reacts to the one-year button and form changes.
 */
package com.drareza.contract

import com.drareza.model.entity.UserPurchase

interface PremiumContract {

    interface IView {
        fun showProgress()
        fun hideProgress()
        fun showNotReachableError()
        fun showParseError()
        fun showError(message: String)
        fun showWarning(message: String)
        fun hidePremiumLayout()
        fun navToPayment()
        fun navBack()
        fun fillPurchaseInfo(purchase: UserPurchase)
        fun showPremiumLayout()
        fun showForm()
        fun showPurchaseButtons()
        fun hidePurchaseButtons()

    }

    interface IPresenter {
        fun checkPremium()
        fun onButton1YearClick()
        /**
         * Takes no arguments, unlike onFormChanged in PremiumSelectorContract.
         */
        fun onFormChanged()

    }
}
