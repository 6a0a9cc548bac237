/*
 * Premium page presenter that only keeps the view it was built with.
 */
package com.drareza.presenter

import com.drareza.contract.PremiumPageContract

class PremiumPagePresenter(private val view: PremiumPageContract.IView) : PremiumPageContract.IPresenter {
  override fun checkPurchases() {
  }

  override fun checkPurchaseInfo() {
  }

}
