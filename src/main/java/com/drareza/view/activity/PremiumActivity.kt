/*
 * Shows the user's premium purchase and offers two actions: starting a one-year purchase through
 * the presenter, or opening an insurance form sheet. The activity is the PremiumContract.IView for
 * a PremiumPresenter built in onCreate, and the presenter drives the layout through the show/hide
 * and fill methods below. A click on either action button swaps both listeners for no-ops until
 * enableButtons runs again. Buttons come back on the form "not changed" broadcast or on a non-OK
 * payment result. The two form broadcast receivers are only live between onResume and onPause.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.PremiumContract
import com.drareza.model.entity.UserPurchase
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.presenter.PremiumPresenter
import com.drareza.service.Injection
import com.drareza.util.Dater
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.drareza.util.Yaloader
import com.drareza.view.fragment.InsuranceFormSheetFragment
import com.drareza.view.fragment.PremiumPage
import com.drareza.view.fragment.WebviewSheetFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import es.dalvavan.yalert.Yalert
import timber.log.Timber

class PremiumActivity : AppCompatActivity(), PremiumContract.IView {

    /* VIEW */
    lateinit var button1Year: LinearLayout
    lateinit var buttonQr: LinearLayout
    lateinit var layoutPremium: LinearLayout
    lateinit var layoutGet: LinearLayout
    lateinit var closeButton: ImageView
    lateinit var productName: TextView
    lateinit var dateStart: TextView
    lateinit var dateEnd: TextView
    lateinit var moreDetailsButton: TextView

    /**
     * Holds the most recently created form sheet and is replaced on each showForm call.
     */
    var formSheet: InsuranceFormSheetFragment? = null

    /* PRESENTER */
    lateinit var presenter: PremiumContract.IPresenter

    /**
     * Hands the change to the presenter and, unlike broadcastFormNotChanged, does not hide the
     * loader or restore the button listeners itself.
     */
    private val broadcastFormChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[PremiumActivity::broadcastFormChanged]")
            presenter.onFormChanged()
        }
    }

    /**
     * Undoes the state left by a button click when the form closes unchanged: the loader goes away
     * and both action buttons respond again.
     */
    private val broadcastFormNotChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[PremiumActivity::broadcastFormNotChanged]")
            hideProgress()
            enableButtons()
        }
    }

    /************************************************
     *  SETUP                                       *
     ************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))

        setTransparentStatusBar()
        // The layout must be inflated before bindViews, because findViewById returns views only
        // from the content set here.
        setContentView(R.layout.activity_premium)
        // bindViews installs listeners that reference presenter before it is assigned. This works
        // because the lambdas read presenter only when clicked, after instancePresenter has run.
        bindViews()
        instancePresenter()
    }

    /************************************************
     *  LISTENERS                                   *
     ************************************************/

    private fun enableButtons() {
        // Each handler starts its action and then disables both buttons, so a second tap cannot
        // start a second purchase or open another sheet while the first is in progress.
        button1Year.setOnClickListener {
            presenter.onButton1YearClick()
            disableButtons()
        }

        buttonQr.setOnClickListener {
            showForm()
            disableButtons()
        }
    }

    /**
     * Empty lambdas make the buttons do nothing when tapped while they still accept clicks.
     * Re-enabling means calling enableButtons, which installs fresh real listeners.
     */
    private fun disableButtons() {
        button1Year.setOnClickListener {  }
        buttonQr.setOnClickListener {  }
    }

    /************************************************
     *  MVP                                         *
     ************************************************/

    private fun instancePresenter() {
        // The activity passes itself as the view. Payment work goes through a PaymentInteractor
        // backed by the injected payment repository.
        presenter = PremiumPresenter(
            this,
            PaymentInteractor(Injection.injectPaymentRepository())
        )
    }

    /************************************************
     *  VIEWS                                       *
     ************************************************/

    private fun bindViews() {
        button1Year      = findViewById(R.id.button1Year)
        buttonQr         = findViewById(R.id.buttonQr)
        layoutPremium    = findViewById(R.id.layoutPremium)
        layoutGet        = findViewById(R.id.layoutGet)
        closeButton      = findViewById(R.id.closeButton)
        productName      = findViewById(R.id.productName)
        dateStart        = findViewById(R.id.dateStart)
        dateEnd          = findViewById(R.id.dateEnd)
        moreDetailsButton= findViewById(R.id.moreDetailsButton)

        // getFeaturesUrlByPremium is called with its default argument, so this button always opens
        // the silver features page.
        moreDetailsButton.setOnClickListener {
            openPremiumFeatures(
                getFeaturesUrlByPremium()
            )
        }

        closeButton.setOnClickListener {
            finish()
        }

        enableButtons()
    }

    /**
     * Maps a premium level to a string resource used as the web page URL. PREMIUM_GOLD gives
     * premium_info_gold; PREMIUM_SILVER or any other Int, for example 0, falls back to
     * premium_info_silver.
     */
    private fun getFeaturesUrlByPremium(premium: Int = PremiumPage.PREMIUM_SILVER) : String {
        return when (premium) {
            PremiumPage.PREMIUM_SILVER -> getString(R.string.premium_info_silver)
            PremiumPage.PREMIUM_GOLD   -> getString(R.string.premium_info_gold)
            else -> {
                getString(R.string.premium_info_silver)
            }
        }
    }

    fun openPremiumFeatures(url: String) {
        // The web page opens in a sheet fragment tagged "PremiumFeaturesWebview" on the support
        // fragment manager.
        val modalWebview = WebviewSheetFragment.createInstance(url)
        modalWebview.show(supportFragmentManager, "PremiumFeaturesWebview")
    }

    /************************************************
     *  IVIEW METHODS                               *
     ************************************************/

    override fun showError(message: String) {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_error))
            .setMessage(message)
            .show()
    }

    override fun showWarning(message: String) {
        Yalert.warning(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.Common_aviso))
            .setMessage(message)
            .show()
    }

    override fun navBack() {
        finish()
    }

    override fun hideProgress() {
        Yaloader.hide(this)
    }

    override fun showProgress() {
        Yaloader.show(this)
    }

    override fun showNotReachableError() {
        // The no-internet message is reused here.
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showParseError() {
        // Parse failures show the same no-connection message as unreachable errors.
        showError(getString(R.string.Fields_no_internet_connection))
    }

    /************************************************
     *    LIFECYCLE                                 *
     ************************************************/

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered on every pause, so each resume has one
        // registration.
        registerReceiver(broadcastFormChanged, IntentFilter(Constant.BROADCAST_INSURANCE_FORM_CHANGED))
        registerReceiver(broadcastFormNotChanged, IntentFilter(Constant.BROADCAST_INSURANCE_FORM_NOT_CHANGED))
    }

    override fun onPause() {
        // Unregistering here matches the registration in onResume, so each unregister call targets
        // a receiver that is registered.
        unregisterReceiver(broadcastFormChanged)
        unregisterReceiver(broadcastFormNotChanged)
        super.onPause()
    }

    /************************************************
     *    FORM                                       *
     ************************************************/

    override fun showForm() {
        // If show throws, the error is logged and reported to Crashlytics instead of crashing the
        // screen, and formSheet keeps the new instance.
        try {
            formSheet = InsuranceFormSheetFragment()
            formSheet?.show(supportFragmentManager, "INSURANCE_SHEET")
        } catch (e: Exception) {
            Timber.e("[PremiumActivity::showForm]: Exception = ${e.message}")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /************************************************
     *    PAYMENT - IABS                           *
     ************************************************/

    override fun hidePremiumLayout() {
        layoutPremium.visibility = View.GONE
    }

    override fun hidePurchaseButtons() {
        layoutGet.visibility = View.GONE
    }

    override fun showPremiumLayout() {
        layoutPremium.visibility = View.VISIBLE
    }

    override fun showPurchaseButtons() {
        layoutGet.visibility = View.VISIBLE
    }

    override fun navToPayment() {
        // The result comes back in onActivityResult, matched by Constant.REQUEST_PAYMENT.
        startActivityForResult(Intent(this, PaymentActivity::class.java), Constant.REQUEST_PAYMENT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Purchase request
        if (requestCode == Constant.REQUEST_PAYMENT) {
            // Success
            if (resultCode == Activity.RESULT_OK) {
                // On success the loader closes, a success alert is shown with duration 10, and
                // checkPremium asks the presenter to refresh the premium state. The buttons are
                // not re-enabled on this path.
                hideProgress()
                Yalert.success(this)
                    .setTitle(getString(R.string.PremiumVC_purchase_success_title))
                    .setMessage(getString(R.string.PremiumVC_purchase_success_body))
                    .setDuration(10)
                    .show()
                presenter.checkPremium()
            // Error
            } else {
                // A failed result takes one of three paths. Extras with a "message" string show
                // that text. Extras without it only close the loader. A missing intent or missing
                // extras show the generic PremiumVC_error text.
                if (data != null && data.extras != null) {
                    val errorMessage = data.extras?.getString("message", null)
                    if (errorMessage != null) {
                        hideProgress()
                        showError(errorMessage)
                    } else {
                        hideProgress()
                    }
                } else {
                    hideProgress()
                    showError(getString(R.string.PremiumVC_error))
                }
                // Every non-OK result, whichever path it took, restores the action buttons so the
                // user can try again.
                enableButtons()
            }
        }
    }

    override fun fillPurchaseInfo(purchase: UserPurchase) {
        productName.text = purchase.name

        // Both dates are parsed from the purchase's strings and shown with the localized month
        // names from R.array.months. The local vals shadow the TextView fields, so the fields are
        // reached through this.
        val dateEnd = Dater.createDate(purchase.dateEndString)
        val dateStart = Dater.createDate(purchase.dateStartString)

        dateEnd.let {
            this.dateEnd.text = Dater.humanFormatWithTime(dateEnd, resources.getStringArray(R.array.months))
        }

        dateStart.let {
            this.dateStart.text = Dater.humanFormatWithTime(dateStart, resources.getStringArray(R.array.months))
        }

    }

}
