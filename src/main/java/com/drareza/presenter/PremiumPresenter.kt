/*
 * On construction, checks the cached user: premium users get their purchase info, when present,
 * plus the premium layout with the purchase buttons hidden, while other users see the buttons
 * instead; with no cached user the view is left untouched. Both the one-year button and a form
 * change show progress and open payment.
 */
package com.drareza.presenter

import com.drareza.contract.PremiumContract
import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.model.interactor.UserInteractor

class PremiumPresenter(private val view: PremiumContract.IView, private val paymentInteractor: PaymentInteractor?) : PremiumContract.IPresenter {

  var product: DrareZaProduct? = null

  init {
    checkPremium()

  }

  override fun checkPremium() {
    UserInteractor.Cache.user?.let {
      if (it.isPremium()) {
        val premiumPurchase = it.getPremiumPurchase()
        if (premiumPurchase != null) {
          view.fillPurchaseInfo(premiumPurchase)
        }

        view.showPremiumLayout()
        view.hidePurchaseButtons()
      } else {
        view.showPurchaseButtons()
        view.hidePremiumLayout()
      }
    }
  }

  override fun onButton1YearClick() {
    view.showProgress()
    view.navToPayment()
  }

  override fun onFormChanged() {
    view.showProgress()
    view.navToPayment()
  }
}
