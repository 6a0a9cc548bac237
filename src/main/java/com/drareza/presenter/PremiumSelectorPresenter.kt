/*
 * Chooses the premium product to buy. Construction hides the premium pages for a premium user,
 * filling in their purchase info when present, and shows the pages otherwise. Buying first opens a
 * QR choice dialog; choosing a QR always leads to the form, while going without one shows the form
 * only for the gold tier.
 */
package com.drareza.presenter

import com.drareza.contract.PremiumSelectorContract
import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.view.fragment.PremiumPage

class PremiumSelectorPresenter(private val view: PremiumSelectorContract.IView, private val paymentInteractor: PaymentInteractor?) : PremiumSelectorContract.IPresenter {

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

        view.hidePremiumPages()
      } else {
        view.showPremiumPages()
      }
    }
  }

  override fun onButton1YearClick() {
  }

  override fun onFormChanged(premium: Int, duration: Int, qr: Boolean) {
    view.showProgress()
    // The product must be in the cache before navigating, because PaymentPresenter reads it from
    // there when it is constructed.
    PaymentInteractor.Cache.product = DrareZaProduct.Companion.Builder.createPremiumProduct(premium, duration, qr)
    view.navToPayment()
  }

  override fun onShowForm(premium: Int, duration: Int) {
  }

  override fun onBuyClick(premium: Int, duration: Int) {
    view.showQrDialog(premium, duration)
  }

  override fun onBuyWithQr(premium: Int, duration: Int) {
    view.showForm(premium, duration, true)

  }

  override fun onBuyWithoutQr(premium: Int, duration: Int) {
    if (premium == PremiumPage.PREMIUM_GOLD) {
      view.showForm(premium, duration, false)
    } else {
      view.showProgress()
      // Non-gold tiers without a QR skip the form and go straight to payment.
      PaymentInteractor.Cache.product =
          DrareZaProduct.Companion.Builder.createPremiumProduct(premium, duration, false)
      view.navToPayment()
    }
  }
}
