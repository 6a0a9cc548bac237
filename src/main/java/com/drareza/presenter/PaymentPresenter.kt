/*
 * Drives a card payment for the product held in PaymentInteractor.Cache when the presenter is
 * built. Construction requests an ephemeral key so the view can create a customer session;
 * selecting a payment method stores it with the customer id and shows the checkout form; checkout
 * confirms the payment and keeps the returned purchase; checkPayment then verifies it, tracks the
 * sale and clears all state. Each step reports server errors, an unreachable server and parse
 * failures to matching view methods, and with a null interactor the calls do nothing.
 */
package com.drareza.presenter

import com.drareza.contract.PaymentContract
import com.drareza.model.entity.DrareZaProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.StripeEphemeralKey
import com.drareza.model.entity.UserPurchase
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.service.MixPanelAnalyticsService
import com.stripe.android.model.PaymentMethod
import timber.log.Timber

class PaymentPresenter(
  private val view: PaymentContract.IView,
  private val paymentInteractor: PaymentInteractor?
) : PaymentContract.IPresenter {

  private var paymentMethod: PaymentMethod? = null
  private var customerId: String? = null
  /**
   * Read once from the cache during construction, so the cache must hold the product before this
   * presenter is created; later cache writes are not seen.
   */
  var product: DrareZaProduct? = PaymentInteractor.Cache.product
  private var purchase: Purchase? = null

  init {
    getEphemeralKey()
  }

  override fun onPaymentMethodSelected(paymentMethod: PaymentMethod, customerId: String) {
    product?.let {
      this.paymentMethod = paymentMethod
      this.customerId = customerId

      view.showCheckoutForm(it)
    } ?: run {
      view.showPurchaseError()
    }
  }

  override fun checkout() {
    val product = this.product
    // All three values must already have been set by onPaymentMethodSelected; if any is missing,
    // or a completed purchase has cleared them, the user gets a purchase error.
    if (product == null || paymentMethod == null || customerId == null) {
      Timber.e("[PremiumPresenter::onPaymentMethodSelected]: Product not defined")
      view.showPurchaseError()
    } else {
      paymentInteractor?.confirmPayment(product, customerId!!, object: PaymentInteractor.ConfirmPaymentListener {
        override fun onConfirmPayment(purchase: Purchase) {
          // Kept so that the later checkPayment call can verify this purchase.
          this@PaymentPresenter.purchase = purchase
          view.checkPayment(paymentMethod!!, purchase)
          Timber.i("Compra: servidor confirmPayment = ${purchase.id}")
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
  }

  private fun getEphemeralKey() {
    paymentInteractor?.getEphemeralKey(object: PaymentInteractor.GetEphemeralKeyListener {
      override fun onEphemeralKeySuccess(key: StripeEphemeralKey) {
        view.createCustomerSession(key)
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

  override fun checkPayment() {
    val product = this.product
    val purchase = this.purchase

    if (product == null || purchase == null) {
      Timber.e("[PremiumPresenter::onPaymentMethodSelected]: Product nor purchase not defined")
      view.hideProgress()
      view.showPurchaseError()
    } else {
      this.paymentInteractor?.checkPayment(product, purchase, object: PaymentInteractor.CheckPaymentListener {
        override fun onCheckPayment(result: UserPurchase) {
          // The amount is the price multiplied by 100, so a price of 5 is reported as 500.
          MixPanelAnalyticsService.track(
              MixPanelAnalyticsService.AnalyticsEventType.ACTION_PURCHASE.value,
              hashMapOf(
                  "amount" to (this@PaymentPresenter.product!!.price!! * 100).toString(),
                  "storeId" to this@PaymentPresenter.product!!.id.toString()
              ))
          // Clearing everything means a repeated checkout or checkPayment on this presenter fails
          // with a purchase error instead of reusing the finished purchase.
          this@PaymentPresenter.product = null
          this@PaymentPresenter.purchase = null
          this@PaymentPresenter.paymentMethod = null
          this@PaymentPresenter.customerId = null
          view.showPurchaseSuccess()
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
  }
}
