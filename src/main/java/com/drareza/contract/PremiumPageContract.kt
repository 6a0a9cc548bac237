/*
 * Holds just two view switches for the buy buttons and two presenter checks, for purchases and
 * purchase info.
 */
package com.drareza.contract

interface PremiumPageContract {

    interface IView {
        fun disableBuyButtons()
        fun enableBuyButtons()
    }

    interface IPresenter {
        fun checkPurchases()
        fun checkPurchaseInfo()
    }
}
