/*
 * Runs a card payment for a product through Stripe and reports the outcome to the calling activity
 * through setResult, driven by a presenter through the PaymentContract view callbacks. onCreate
 * shows the loader, may add a PremiumPage fragment, and builds the presenter.
 * createCustomerSession starts the Stripe CustomerSession and then the PaymentSession, whose
 * listener either opens card selection or hands the chosen method to the presenter.
 * showCheckoutForm opens a bottom sheet that starts checkout, and checkPayment confirms the
 * intent. Every result, including those from the card screens, comes back through
 * onActivityResult, which routes it to the presenter, the session, or a finishing call.
 */
package com.drareza.view.activity

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.drareza.contract.PaymentContract
import com.drareza.model.entity.DrareZaProduct
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.fragment.PremiumPage
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.stripe.android.CustomerSession
import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener
import com.stripe.android.PaymentSession
import com.stripe.android.PaymentSessionConfig
import com.stripe.android.PaymentSessionData
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import timber.log.Timber

/**
 * Each ending path calls finish: success sets RESULT_OK with an empty Intent, and every failure or
 * cancel sets RESULT_CANCELED with a "message" extra, which may be null.
 */
class PaymentActivity : androidx.appcompat.app.AppCompatActivity(), PaymentContract.IView {

    /**
     * bindViews runs before instancePresenter, so the loader is already on screen when the
     * presenter is created and may call back into this view.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        // Builds an AppSettingsInteractor over the injected preferences and passes it to
        // keepScreenOn.
        keepScreenOn(com.drareza.model.interactor.AppSettingsInteractor(com.drareza.service.Injection.injectPreferences()))
        setTransparentStatusBar()

        setContentView(com.drareza.R.layout.activity_payment)

        bindViews()
        instancePresenter()
    }

    private fun instancePresenter() {
        // The fragment is added only when the "premiumPage" extra is present, and not again when
        // the container already holds the page restored after a recreation. The presenter is
        // always created either way.
        val page = if (intent.hasExtra("premiumPage")) intent.getIntExtra("premiumPage", 0) else null

        // Example: with no extra, page is null and nothing is added. With "premiumPage"=0 present,
        // page is 0 and page 0 is added; the hasExtra check is what tells this apart from an
        // absent extra, since both read as 0.
        page?.takeIf { supportFragmentManager.findFragmentById(com.drareza.R.id.container) == null }?.let {
            val premiumPage = PremiumPage.createInstance(it, null)
            // commitAllowingStateLoss does not throw if the activity state was already saved.
            supportFragmentManager.beginTransaction().add(com.drareza.R.id.container, premiumPage).commitAllowingStateLoss()
        }

        presenter = com.drareza.presenter.PaymentPresenter(this, com.drareza.model.interactor.PaymentInteractor(com.drareza.service.Injection.injectPaymentRepository()))
    }

    /**
     * Only shows the loader; this activity binds no other views.
     */
    private fun bindViews() {
        showProgress()
    }

    /**
     * Assigned at the end of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: PaymentContract.IPresenter

    /**
     * The message goes back to the caller as it is; onError passes Stripe's own error text through
     * here.
     */
    override fun showError(message: String) {
        val intent = android.content.Intent()
        intent.putExtra("message", message)
        setResult(android.app.Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun hidePremiumLayout() {}

    override fun hideProgress() {}

    override fun showWarning(message: String) {}

    override fun showPurchaseButtons() {}

    override fun showPremiumLayout() {}

    override fun hidePurchaseButtons() {}

    /**
     * Ends with the localized canceled text instead of a caller-supplied message.
     */
    override fun navBack() {
        val intent = android.content.Intent()
        intent.putExtra("message", getString(com.drareza.R.string.PremiumVC_canceled))
        setResult(android.app.Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun showProgress() {
        com.drareza.util.Yaloader.show(this)
    }

    override fun showNotReachableError() {
        finishWithError(getString(com.drareza.R.string.Fields_no_internet_connection))
    }

    override fun showParseError() {
        finishWithError(getString(com.drareza.R.string.Fields_no_internet_connection))
    }

    /**
     * Ends the process-wide CustomerSession started in createCustomerSession, so a later activity
     * does not pick up this one's customer.
     */
    override fun onDestroy() {
        CustomerSession.endCustomerSession()
        super.onDestroy()
    }

    /**
     * CustomerSession must be initialised before createPaymentSession, because the session
     * listener reads CustomerSession.getInstance() to get the customer id.
     */
    override fun createCustomerSession(ephemeralKey: com.drareza.model.entity.StripeEphemeralKey) {
        Timber.i("[PremiumActivity::createCustomerSession]")

        CustomerSession.initCustomerSession(
                this,
                ExampleEphemeralKeyProvider(ephemeralKey))

        createPaymentSession()
    }

    /**
     * Makes no network call: whatever apiVersion Stripe asks for, it returns the same raw key it
     * was built with. A key refresh therefore gets the same value again.
     */
    class ExampleEphemeralKeyProvider(private val ephemeralKey: com.drareza.model.entity.StripeEphemeralKey
    ) : EphemeralKeyProvider {

        override fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener) {
            keyUpdateListener.onKeyUpdate(ephemeralKey.raw)
        }
    }

    /**
     * Kept so that onActivityResult can forward card-selection results to handlePaymentData.
     */
    var paymentSession: PaymentSession? = null

    private fun createPaymentSession() {
        Timber.i("[PremiumActivity::createPaymentSession]")

        // A repeated createCustomerSession reuses the existing session and only calls init again
        // with the same listener.
        if (paymentSession == null) {
            Timber.i("[PremiumActivity::createPaymentSession]: Create payment session")
            paymentSession = PaymentSession(
                    this,
                    createPaymentSessionConfig())
        }
        paymentSession?.init(sessionListener)
    }

    /**
     * Card is the only payment method type. Shipping info and shipping methods are not required,
     * and Google Pay is turned off.
     */
    private fun createPaymentSessionConfig(): PaymentSessionConfig {
        val builder = PaymentSessionConfig.Builder()
                .setShippingMethodsRequired(false)
                .setPaymentMethodTypes(
                        listOf(
                                PaymentMethod.Type.Card))
                .setShippingInfoRequired(false)
                .setAllowedShippingCountryCodes(setOf("ES"))

        builder.setShouldShowGooglePay(false)

        return builder.build()
    }

    /**
     * Each data change is read once. If payment is not ready, the card picker opens. After the
     * user picks a card, the result comes back through onActivityResult and handlePaymentData,
     * this fires again, and the method and customer id go to the presenter.
     */
    private val sessionListener = object : PaymentSession.PaymentSessionListener {

        override fun onCommunicatingStateChanged(isCommunicating: Boolean) {}

        override fun onPaymentSessionDataChanged(data: PaymentSessionData) {
            Timber.i("[PremiumActivity::PaymentSessionListener]: isPaymentReadyToCharge = ${data.isPaymentReadyToCharge}")
            Timber.i("[PremiumActivity::                         cartTotal = ${data.cartTotal}")
            Timber.i("[PremiumActivity::                         paymentMethod = ${data.paymentMethod}")
            Timber.i("[PremiumActivity::                         shippingTotal = ${data.shippingTotal}")

            if (data.isPaymentReadyToCharge) {
                // Without a cached customer there is no id to charge against, so the purchase is
                // cancelled. The !! on paymentMethod assumes ready-to-charge data always carries
                // one.
                if (CustomerSession.getInstance().cachedCustomer != null) {
                    Timber.i("[PremiumActivity::PaymentSessionListener]: Cached customer")

                    this@PaymentActivity.presenter.onPaymentMethodSelected(data.paymentMethod!!,
                            CustomerSession.getInstance().cachedCustomer!!.id!!)
                } else {
                    Timber.i("[PremiumActivity::PaymentSessionListener]: Not cached user")

                    cancelPurchase(getString(com.drareza.R.string.PremiumVC_error))
                }
            } else {
                Timber.i("[PremiumActivity::PaymentSessionListener]: Present methods")

                hideProgress()
                this@PaymentActivity.paymentSession?.presentPaymentMethodSelection()
            }
        }

        // Any session error finishes the activity through showError with the library's message.
        override fun onError(errorCode: Int, errorMessage: String) {
            Timber.i("[PremiumActivity::PaymentSessionListener]: Error ($errorCode): $errorMessage")

            showError(errorMessage)
        }
    }

    /**
     * A null error still puts the "message" key into the result, with a null value.
     */
    private fun finishWithError(error: String?) {
        val intent = android.content.Intent()
        intent.putExtra("message", error)
        setResult(android.app.Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Built on first use, so Stripe is only created when checkPayment runs. It takes the key
     * string resource.
     */
    private val stripe: Stripe by lazy {
        Stripe(this, getString(com.drareza.R.string.key_stripe))
    }

    /**
     * Confirms the PaymentIntent with the chosen method id and the purchase's client secret, and
     * the outcome returns in onActivityResult. Both values go through !!, so a null one throws
     * here.
     */
    override fun checkPayment(paymentMethod: PaymentMethod, purchase: com.drareza.model.entity.Purchase) {
        Timber.i("[PremiumActivity::checkPayment]")
        stripe.confirmPayment(this, ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethod.id!!, purchase.clientSecret!!))
    }

    override fun showPurchaseSuccess() {
        setResult(Activity.RESULT_OK, android.content.Intent())
        finish()
    }

    /**
     * Back is ignored, so the screen can only be left through the sheet buttons or a result path.
     */
    override fun onBackPressed() {
        // Nothing
    }

    /**
     * Request code 50000 has its own branch. Any other cancelled result ends with no message, and
     * any other result with data goes to the PaymentSession. Example: leaving card selection
     * yields RESULT_CANCELED under another code, so finishWithError(null) runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.i("[PremiumActivity::onActivityResult]: $requestCode; $resultCode")

        if (requestCode == 50000) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    if (data != null) {
                        // With RESULT_OK and no "exception" extra, the presenter is asked to check
                        // the payment. RESULT_OK with null data does nothing at all.
                        val exception = data?.extras?.get("exception")
                        val clientSecret = data?.extras?.get("client_secret")

                        if (exception == null) {
                            this.presenter.checkPayment()
                        } else {
                            Timber.e("[PremiumActivity::onActivityResult]: Exception: $exception")

                            showError(exception.toString())
                            cancelPurchase(getString(com.drareza.R.string.PremiumVC_error))
                        }
                    }
                }
                Activity.RESULT_CANCELED -> {
                    Timber.i("[PremiumActivity::onActivityResult]: Result canceled")

                    finishWithError(null)
                }
                // Reads the Google status from the result data and uses its message. The !! calls
                // throw if the status or its message is missing.
                AutoResolveHelper.RESULT_ERROR -> {
                    Timber.i("[PremiumActivity::onActivityResult]: Result error")

                    if (data != null) {
                        val status = AutoResolveHelper.getStatusFromIntent(data)
                        showError(status!!.statusMessage!!)
                    }

                    cancelPurchase(getString(com.drareza.R.string.PremiumVC_error))
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            finishWithError(null)
        } else {
            if (data != null) {
                paymentSession?.handlePaymentData(requestCode, resultCode, data)
            } else {
                finishWithError(null)
            }
        }
    }

    /**
     * Logs, then finishes through finishWithError with the given text.
     */
    private fun cancelPurchase(error: String) {
        Timber.i("[PremiumActivity::cancelPurchase]")

        finishWithError(error)
    }

    /**
     * Assigned in showCheckoutForm; each call replaces it with a new sheet.
     */
    private lateinit var checkoutSheetForm: PremiumCheckoutSheet

    override fun showCheckoutForm(product: DrareZaProduct) {
        // The sheet holds the listener in its constructor, so it is only valid for this instance;
        // one the system recreates closes itself (see its no-arg constructor).
        checkoutSheetForm = PremiumCheckoutSheet(product, object : PremiumCheckoutListener {

            override fun onCheckout() {
                presenter.checkout()
            }

            override fun onCancel() {
                finishWithError(null)
            }
        })

        Timber.i("[PremiumActivity::PaymentSessionListener]: Show checkout form")

        // Shown under the tag "TAG"; calling again adds another sheet rather than reusing this
        // one.
        checkoutSheetForm.show(supportFragmentManager, "TAG")
    }

    override fun showPurchaseError() {
        cancelPurchase(getString(com.drareza.R.string.PremiumVC_error))
    }

    /**
     * Shows the product title and price. Each button tells the listener first and then dismisses
     * the sheet.
     */
    class PremiumCheckoutSheet(
            private val product: DrareZaProduct,
            private val checkoutListener: PremiumCheckoutListener
    ) : com.google.android.material.bottomsheet.BottomSheetDialogFragment() {

        /**
         * Used by the system to recreate the sheet after rotation or process restore. Product and
         * listener are lost then, so onCreate closes it; the recreated activity's payment flow
         * shows a new sheet.
         */
        constructor() : this(DrareZaProduct(), object : PremiumCheckoutListener {
            override fun onCheckout() {}
            override fun onCancel() {}
        })

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) dismissAllowingStateLoss()
        }

        /**
         * Set in onCreateView so that bindViews, called from onViewCreated, can find the child
         * views.
         */
        private var fragmentView: android.view.View? = null

        private lateinit var buttonClose: android.widget.ImageView

        private lateinit var buttonCancel: android.widget.TextView
        private lateinit var buttonPay: android.widget.TextView

        private lateinit var textProduct: android.widget.TextView
        private lateinit var textPrice: android.widget.TextView

        override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?,
                                  savedInstanceState: android.os.Bundle?): android.view.View? {
            this.fragmentView = inflater.inflate(com.drareza.R.layout.sheet_premiumcheckout, container, false)
            return this.fragmentView
        }

        override fun onViewCreated(view: android.view.View, savedInstanceState: android.os.Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            bindViews()

            // Outside touches and back do not close the sheet; only its three buttons do.
            isCancelable = false

            // The listener removes itself on its first layout pass, then forces the sheet fully
            // expanded. It waits for layout so the dialog's design_bottom_sheet view exists when
            // it is looked up.
            view.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val bottomSheet = dialog!!.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout?

                    val behavior = BottomSheetBehavior.from(bottomSheet!!)

                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            })
            // The largest Int as translation Z raises the sheet's view above any sibling views.
            ViewCompat.setTranslationZ(view, Int.MAX_VALUE.toFloat())

            this.fragmentView = view
        }

        private fun bindViews() {
            // Without an inflated view there is nothing to bind, so the buttons and texts stay
            // uninitialised.
            val view = this.fragmentView ?: return

            buttonPay = view.findViewById(com.drareza.R.id.buttonPay)
            // Pay reaches presenter.checkout in the activity's listener, while Close and Cancel
            // reach finishWithError(null).
            buttonPay.setOnClickListener {
                checkoutListener.onCheckout()
                closeDialog()
            }

            buttonClose = view.findViewById(com.drareza.R.id.buttonClose)
            buttonClose.setOnClickListener {
                checkoutListener.onCancel()
                closeDialog()
            }

            buttonCancel = view.findViewById(com.drareza.R.id.buttonCancel)
            buttonCancel.setOnClickListener {
                checkoutListener.onCancel()
                closeDialog()
            }

            textPrice = view.findViewById(com.drareza.R.id.textPrice)
            textProduct = view.findViewById(com.drareza.R.id.textProduct)

            textProduct.text = product.title
            // Uses the default locale, so a price of 9.9 shows as "9.90 €", or as "9,90 €" in a
            // locale that uses a decimal comma.
            textPrice.text = String.format("%.2f €", product.price)
        }

        fun closeDialog() {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Implemented by showCheckoutForm; the sheet's no-arg constructor fills it with a listener
     * that does nothing.
     */
    interface PremiumCheckoutListener {
        fun onCheckout()
        fun onCancel()
    }
}
