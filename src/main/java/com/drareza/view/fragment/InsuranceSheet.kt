/*
 * Presents a bottom-sheet dialog for buying insurance with Google Pay and Stripe, and shows the
 * purchase options, an in-progress layout or the user's existing policy as the presenter directs.
 * A click on a duration goes to the presenter, which calls requestPayment to open Google Pay. The
 * result comes back through onActivityResult, and handlePaymentSuccess turns it into a Stripe
 * PaymentMethod whose id goes to presenter.confirmPayment. The presenter then calls checkPayment,
 * and the confirmation result goes back to presenter.checkPayment. The product and purchase fields
 * carry state between these steps, and showProgress/hideProgress toggle lockedSheet to keep the
 * sheet expanded while work runs.
 */
package com.drareza.view.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.InsuranceContract
import com.drareza.model.entity.InsuranceProduct
import com.drareza.model.entity.Purchase
import com.drareza.model.entity.UserPurchase
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.presenter.InsurancePresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.PaymentsUtil
import com.drareza.view.activity.WebActivity
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

import es.dalvavan.yalert.Yalert

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class InsuranceSheet : BottomSheetDialogFragment(), InsuranceContract.IView {

    companion object {
        /**
         * Request code handed to AutoResolveHelper in requestPayment, so onActivityResult can
         * recognise the Google Pay result.
         */
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 53
        /**
         * Request code matched in onActivityResult for the Stripe confirmation result, whose
         * outcome is read from the "exception" extra.
         */
        private const val CONFIRM_PAYMENT_REQUEST_CODE = 50000
    }


    private lateinit var button6Months: TextView
    private lateinit var button12Months: TextView
    private lateinit var buttonClose: ImageView
    private lateinit var layoutInsurance: LinearLayout
    private lateinit var layoutGetInsurance: LinearLayout
    private lateinit var layoutProcess: LinearLayout
    private lateinit var progress: RelativeLayout
    /**
     * Root view inflated in onCreateView; bindViews dereferences it with !!, so it must be set
     * before bindViews runs.
     */
    private var fragmentView: View? = null
    /**
     * Held so onDestroyView can remove the one-shot layout listener if it never got the chance to
     * remove itself.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private lateinit var more: TextView
    private lateinit var number: TextView
    private lateinit var caserLogo: ImageView
    private lateinit var presenter: InsuranceContract.IPresenter
    private lateinit var stripe: Stripe
    private var paymentsClient: PaymentsClient? = null
    /**
     * Set only in requestPayment once a PaymentDataRequest is built, and read with !! after Stripe
     * creates the payment method and after confirmation. Those steps therefore need requestPayment
     * to have succeeded first.
     */
    private var product: InsuranceProduct? = null
    /**
     * Stored by checkPayment and read with !! when the confirmation result arrives.
     */
    private var purchase: Purchase? = null
    /**
     * True while progress is shown. The bottom-sheet callback pushes any drag back to expanded
     * while it is set, so the sheet cannot be swiped away mid-operation.
     */
    internal var lockedSheet = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        fragmentView = inflater.inflate(R.layout.sheet_insurance, container, false)
        return fragmentView
    }

    /**
     * The root view must be focusable and focused to receive key events. The listener consumes
     * back-key events by returning true and passes every other key on by returning false.
     */
    private fun setupBackPressListener() {
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener({ _, keyCode, _ ->

            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {

                    return@setOnKeyListener true
                }
                else -> return@setOnKeyListener false
            }

        })
    }

    /**
     * bindViews must run before createWallet, because possiblyShowGooglePayButton changes the
     * visibility of the bound buttons.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
        instancePresenter()
        setupBackPressListener()
        createWallet()
        // The design_bottom_sheet frame is looked up only after the first layout pass; the
        // listener removes itself at once, so this setup runs a single time.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val layout = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(layout!!)
                // Opens the sheet fully rather than at its peek height.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

                behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {

                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {

                        // While locked, a drag attempt is answered by forcing the state back to
                        // expanded.
                        if (lockedSheet && newState == BottomSheetBehavior.STATE_DRAGGING)
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED

                    }

                })


            }
        }.also { layoutListener = it })
        fragmentView = view
    }

    override fun onDestroyView() {
        // Covers the case where layout never happened and the listener was still registered.
        fragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun bindViews() {

        button6Months = fragmentView!!.findViewById(R.id.button6Months)
        button12Months = fragmentView!!.findViewById(R.id.button12Months)
        buttonClose = fragmentView!!.findViewById(R.id.buttonClose)
        layoutInsurance = fragmentView!!.findViewById(R.id.layoutInsurance)
        layoutGetInsurance = fragmentView!!.findViewById(R.id.layoutGet)
        layoutProcess = fragmentView!!.findViewById(R.id.layoutProcess)
        progress = fragmentView!!.findViewById(R.id.progress)
        more = fragmentView!!.findViewById(R.id.more)
        number = fragmentView!!.findViewById(R.id.number)
        caserLogo = fragmentView!!.findViewById(R.id.caserLogo)
        // Clips the image to its view outline, such as a rounded background shape.
        caserLogo.clipToOutline = true
        // Click listeners reach the presenter only when clicked, so wiring them before
        // instancePresenter assigns it is fine.
        enableButtons()

        more.setOnClickListener {

            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(Constant.PARAMETER_URL, "https://publi.example/seguro/")
            startActivity(intent)
        }

        buttonClose.setOnClickListener {

            closeDialog()
        }

    }

    private fun instancePresenter() {

        // The presenter receives this view and an interactor built on the injected payment
        // repository, and init runs straight away.
        presenter = InsurancePresenter(this, PaymentInteractor(Injection.injectPaymentRepository()))
        presenter.init()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    // MARK: - Broadcast
    private val broadcastInsuranceFormChanged: BroadcastReceiver = object : BroadcastReceiver() {
        // A changed form is passed to the presenter; the not-changed receiver below only clears
        // the progress that showInsuranceForm left showing.
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[InsuranceSheet::broadcastInsuranceFormChanged]")
            presenter.onInsuranceFormChanged()
        }
    }
    private val broadcastInsuranceFormNotChanged: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[InsuranceSheet::broadcastInsuranceFormNotChanged]")
            hideProgress()
        }
    }

    /**
     * Receivers are registered on the host activity, so nothing is registered when the fragment
     * has no activity.
     */
    override fun onResume() {
        super.onResume()

        // Register broadcast listeners.
        activity?.registerReceiver(broadcastInsuranceFormChanged, IntentFilter(Constant.BROADCAST_INSURANCE_FORM_CHANGED))
        activity?.registerReceiver(broadcastInsuranceFormNotChanged, IntentFilter(Constant.BROADCAST_INSURANCE_FORM_NOT_CHANGED))

        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_INSURANCE.value)
    }

    override fun onDestroy() {

        // Unregister broadcast listeners.
        activity?.unregisterReceiver(broadcastInsuranceFormChanged)
        activity?.unregisterReceiver(broadcastInsuranceFormNotChanged)
        super.onDestroy()
    }

    /**
     * Swaps in empty listeners, so clicks do nothing while the buttons stay visible; enableButtons
     * restores the presenter calls.
     */
    override fun disableButtons() {

        button6Months.setOnClickListener {}
        button12Months.setOnClickListener {}
    }

    override fun enableButtons() {

        button6Months.setOnClickListener {

            presenter.on6MonthsClick()
        }

        button12Months.setOnClickListener {

            presenter.on12MonthsClick()
        }
    }

    override fun showPurchaseSuccess() {

        hideProgress()
        Yalert.create(this)
            .setBackgroundColor(R.color.yalert_success_background)
            .setTextColor(R.color.yalert_success_text)
            .setMessage("La compra se ha realizado con éxito")
            .setTitle("Compra realizada")
            .setDuration(10)
            .show()
    }

    /**
     * The three layouts are mutually exclusive: each show method makes one visible and hides the
     * other two.
     */
    override fun showInsuranceProcess() {

        layoutProcess.visibility = View.VISIBLE
        layoutGetInsurance.visibility = View.GONE
        layoutInsurance.visibility = View.GONE
    }

    override fun showInsuranceLayout(insurance: UserPurchase) {

        // The purchase's observations text is what appears in the number view.
        number.text = insurance.observations
        layoutInsurance.visibility = View.VISIBLE
        layoutGetInsurance.visibility = View.GONE
        layoutProcess.visibility = View.GONE
    }

    private fun createWallet() {

        // Needs an attached context, since context!! throws when the fragment is detached; the
        // Stripe key comes from string resources.
        stripe = Stripe(context!!, getString(R.string.key_stripe))

        paymentsClient = PaymentsUtil.createPaymentsClient(activity)
        possiblyShowGooglePayButton()

    }

    override fun showError(message: String) {

        // When detached there is nothing to show; progress is not cleared in that case either.
        if(activity == null || context == null) return

        hideProgress()
        Yalert.create(this)
            .setBackgroundColor(R.color.yalert_error_background)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.alert_error))
            .setMessage(message)
            .show()
    }

    private fun possiblyShowGooglePayButton() {

        // With no activity or payments client, both purchase buttons are hidden. If PaymentsUtil
        // yields no readiness JSON, the method returns and leaves visibility as the layout set it.
        if (activity == null || paymentsClient == null) {
            button6Months.visibility = View.GONE
            button12Months.visibility = View.GONE
            return
        }
        val isReadyToPayJson = PaymentsUtil.getIsReadyToPayRequest() ?: return

        val request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString())
        val task = paymentsClient!!.isReadyToPay(request)
        // The listener is tied to the activity's lifecycle. The buttons appear only when Google
        // Pay reports ready; if the task fails, only a log is written and visibility is left
        // unchanged.
        task.addOnCompleteListener(
            activity!!
        ) { task ->
            if (task.isSuccessful) {
                if (task.result) {
                    button6Months.visibility = View.VISIBLE
                    button12Months.visibility = View.VISIBLE
                } else {

                    button6Months.visibility = View.GONE
                    button12Months.visibility = View.GONE
                }
            } else {

                Timber.e("isReadyToPay failed ${task.exception}")
            }
        }
    }

    // view actions

    override fun closeDialog() {
        dismiss()
    }

    override fun hideProgress() {

        // Clearing progress also unlocks the sheet so it can be dragged again.
        progress.visibility = View.GONE
        lockedSheet = false
    }

    override fun showProgress() {

        progress.visibility = View.VISIBLE
        lockedSheet = true
    }

    /**
     * A null JSON returns before progress is shown. Each getJSONObject/getString below throws
     * JSONException if its key is missing, including paymentMethodData, tokenizationData, info and
     * billingAddress; the catch hides progress and rethrows. Stripe's params are built from the
     * full Google Pay JSON.
     */
    private fun handlePaymentSuccess(paymentData: PaymentData) {

        val paymentInformation = paymentData.toJson() ?: return
        showProgress()
        try {

            val paymentMethodData =
                JSONObject(paymentInformation).getJSONObject("paymentMethodData")

            val tokenizationData = paymentMethodData.getJSONObject("tokenizationData")

            val tokenizationType = tokenizationData.getString("type")
            val token = tokenizationData.getString("token")

            val info = paymentMethodData.getJSONObject("info")

            val billingName =
                info.getJSONObject("billingAddress").getString("name")

            val paymentMethodCreateParams =
                PaymentMethodCreateParams.createFromGooglePay(
                    JSONObject(paymentData.toJson())
                )

            // On success the PaymentMethod id and the product stored by requestPayment go to
            // presenter.confirmPayment, and progress stays shown. On error, progress is hidden and
            // the sheet is unlocked.
            stripe.createPaymentMethod(paymentMethodCreateParams, callback = object : ApiResultCallback<PaymentMethod> {
                override fun onSuccess(result: PaymentMethod) {

                    val paymentMethodId = result.id!!
                    presenter.confirmPayment(paymentMethodId, product!!)
                }

                override fun onError(e: Exception) {

                    Timber.i(" -> FAILED -> ${e.message}")
                    hideProgress()
                }

            })

        } catch (e: JSONException) {
            hideProgress()
            throw RuntimeException("The selected garment cannot be parsed from the list of elements")
        }
    }

    /**
     * Keeps the purchase for the confirmation-result branch; the purchase's clientSecret must be
     * non-null, and the fragment must be attached for activity!!.
     */
    override fun checkPayment(paymentMethodId: String, purchase: Purchase) {

        this.purchase = purchase

        val params = ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, purchase.clientSecret!!)

        stripe.confirmPayment(activity!!, params)
    }

    override fun showParseError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    /**
     * Without an activity or payments client the stored product is cleared. A null request JSON
     * from PaymentsUtil returns without touching product, and the product is stored only when a
     * request object is built. The Google Pay result is expected back in onActivityResult under
     * LOAD_PAYMENT_DATA_REQUEST_CODE.
     */
    override fun requestPayment(product: InsuranceProduct) {

        if (activity == null || paymentsClient == null) {
            this.product = null
            return
        }

        try {
            val price = product.price

            val paymentDataRequestJson =
                PaymentsUtil.getPaymentDataRequest(price, this.context) ?: return

            val request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString())
            if (request != null) {
                this.product = product
                AutoResolveHelper.resolveTask(
                    paymentsClient!!.loadPaymentData(request),
                    activity!!,
                    LOAD_PAYMENT_DATA_REQUEST_CODE
                )
            }
        } catch (e: Exception) {
            throw RuntimeException("The price cannot be deserialized from the JSON object.")
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.i("[InsuranceSheet::onActivityResult]: resultCode = $resultCode; requestCode = $requestCode")

        // Every result starts by clearing progress and unlocking; handlePaymentSuccess shows
        // progress again when a payment goes on.
        hideProgress()

        when (requestCode) {

            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                when (resultCode) {
                    // RESULT_OK with null data does nothing here beyond the button re-enable that
                    // follows the inner when.
                    Activity.RESULT_OK -> {
                        data?.let { intent ->
                            handlePaymentSuccess(PaymentData.getFromIntent(intent)!!)
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        Timber.i("CANCELLED")
                        enableButtons()
                    }
                    AutoResolveHelper.RESULT_ERROR -> {

                        Timber.i("RESULT_ERROR")

                        data?.let { intent ->
                            val status = AutoResolveHelper.getStatusFromIntent(data)!!
                            showError(status.statusMessage ?: getString(R.string.PremiumVC_error))
                        }
                        enableButtons()
                    }
                    else -> {
                        // Do nothing.
                    }
                }
                // Runs after every Google Pay result, so the buttons are clickable again whatever
                // the outcome.
                enableButtons()
            }
            CONFIRM_PAYMENT_REQUEST_CODE -> {

                when (resultCode) {

                    Activity.RESULT_OK -> {
                        data?.let {
                            // A missing "exception" extra counts as success: the presenter checks
                            // the payment using the product and purchase stored earlier, and
                            // return skips the error display.
                            val paymentResult = data.extras?.get("exception")
                            val paymentStatus = data.extras?.get("client_secret")

                            if (paymentResult == null) {

                                presenter.checkPayment(product!!, purchase!!)
                                return
                            }

                            Timber.e("Exception: $paymentResult")
                            showError(paymentResult.toString())
                        }
                    }
                    // An error status shows its own message, or a generic string resource when the
                    // status has none.
                    AutoResolveHelper.RESULT_ERROR -> {

                        data?.let { intent ->
                            val status = AutoResolveHelper.getStatusFromIntent(data)!!
                            showError(status.statusMessage ?: getString(R.string.PremiumVC_error))
                        }
                    }
                    else -> {
                        // Do nothing.
                    }
                }
            }
            else -> {

                // Any other request code is only logged.
                Timber.i("INSURANCE: unknown code: $requestCode")
            }
        }
    }

    /**
     * Progress is shown and the sheet locked before the form sheet opens. It stays that way until
     * a broadcast arrives: not-changed hides progress, while changed hands control to the
     * presenter.
     */
    override fun showInsuranceForm() {

        activity?.let {
            showProgress()

            val sheet = InsuranceFormSheetFragment()
            sheet.show(it.supportFragmentManager, "INSURANCE_SHEET")
        }

    }


}
