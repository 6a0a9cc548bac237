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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.PremiumSelectorContract
import com.drareza.model.entity.UserPurchase
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.PaymentInteractor
import com.drareza.presenter.PremiumSelectorPresenter
import com.drareza.service.Injection
import com.drareza.util.Dater
import com.drareza.util.Yaloader
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.fragment.InsuranceFormSheetFragment
import com.drareza.view.fragment.PremiumPage
import es.dalvavan.yalert.Yalert
import timber.log.Timber

/**
 * Lets the user pick a premium plan (one page per plan), asks whether to add the SOS-QR code,
 * collects the personal data the plan needs and hands the chosen product to PaymentActivity.
 * A premium user sees the purchase instead of the pages.
 */
class PremiumSelectorActivity : AppCompatActivity(), PremiumSelectorContract.IView,
    PremiumPage.PremiumPageActionListener {

    /* VIEW */
    lateinit var pages: ViewPager
    lateinit var layoutPremium: LinearLayout
    lateinit var closeButton: ImageView
    lateinit var productName: TextView
    lateinit var dateStart: TextView
    lateinit var dateEnd: TextView

    // The plan being bought, so the payment screen can show its page.
    private var premium = PremiumPage.PREMIUM_SILVER

    /* PRESENTER */
    lateinit var presenter: PremiumSelectorContract.IPresenter

    private val broadcastFormChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[PremiumSelectorActivity::broadcastFormChanged]")
            // A broadcast without extras is ignored and the progress loader stays as it is.
            val extras = intent?.extras ?: return
            // Bundle getters give 0 or false for a missing key, so a broadcast without these keys
            // still reaches the presenter with those defaults.
            presenter.onFormChanged(extras.getInt("premium"), extras.getInt("duration"), extras.getBoolean("qr"))
        }
    }

    private val broadcastFormNotChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[PremiumSelectorActivity::broadcastFormNotChanged]")
            // The form was closed without saving: nothing is bought and the pages stay for another
            // choice.
            hideProgress()
        }
    }

    /************************************************
     *  SETUP                                       *
     ************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        setTransparentStatusBar()
        setContentView(R.layout.activity_premium_selector)
        // The presenter checks the purchase as it is created and calls back into the views, so
        // they are bound first.
        bindViews()
        instancePresenter()

        // Registered once here and removed in onDestroy, so each registration has its removal.
        registerReceiver(broadcastFormChanged, IntentFilter(Constant.BROADCAST_INSURANCE_FORM_CHANGED))
        registerReceiver(broadcastFormNotChanged, IntentFilter(Constant.BROADCAST_INSURANCE_FORM_NOT_CHANGED))
    }

    override fun onDestroy() {
        // Both receivers are always registered in onCreate, so these calls never meet an
        // unregistered receiver.
        unregisterReceiver(broadcastFormChanged)
        unregisterReceiver(broadcastFormNotChanged)
        super.onDestroy()
    }

    /************************************************
     *  MVP                                         *
     ************************************************/

    private fun instancePresenter() {
        presenter = PremiumSelectorPresenter(
            this,
            PaymentInteractor(Injection.injectPaymentRepository())
        )
    }

    /************************************************
     *  VIEWS                                       *
     ************************************************/

    private fun bindViews() {
        pages         = findViewById(R.id.pages)
        layoutPremium = findViewById(R.id.layoutPremium)
        closeButton   = findViewById(R.id.closeButton)
        productName   = findViewById(R.id.productName)
        dateStart     = findViewById(R.id.dateStart)
        dateEnd       = findViewById(R.id.dateEnd)

        closeButton.setOnClickListener {
            finish()
        }

        // Only the visible page is resumed; the others stay started. The adapter adds the pages to
        // supportFragmentManager, which is where setPurchaseButtonsVisibility looks for them.
        pages.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Positions run from 0 until PREMIUM_TYPES and are passed straight to createInstance
            // as the premium type.
            override fun getCount(): Int = PremiumPage.PREMIUM_TYPES

            // Page positions are the premium types: silver first, then gold.
            override fun getItem(position: Int): Fragment = PremiumPage.createInstance(position, this@PremiumSelectorActivity)
        }
    }

    /************************************************
     *  PREMIUM PAGES                               *
     ************************************************/

    override fun onBuy(premium: Int, duration: Int) {
        // This is stored before the presenter is told, because navToPayment later reads it for the
        // payment screen.
        this.premium = premium
        presenter.onBuyClick(premium, duration)
    }

    // PremiumPage never asks for the information layout; the pages open their own details.
    override fun onShowInformationLayout() {}

    override fun onHideInformationLayout() {}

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
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showParseError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    /**
     * The pages and the purchase details are shown one at a time: each of these two methods shows
     * one and hides the other.
     */
    override fun hidePremiumPages() {
        pages.visibility = View.GONE
        layoutPremium.visibility = View.VISIBLE
    }

    override fun showPremiumPages() {
        pages.visibility = View.VISIBLE
        layoutPremium.visibility = View.GONE
    }

    override fun showPurchaseButtons() {
        setPurchaseButtonsVisibility(View.VISIBLE)
    }

    override fun hidePurchaseButtons() {
        setPurchaseButtonsVisibility(View.GONE)
    }

    // The buy buttons live in the pages; a page whose view does not exist yet is left as it is.
    private fun setPurchaseButtonsVisibility(visibility: Int) {
        // The manager also holds other fragments, such as the insurance sheet, so only PremiumPage
        // instances are touched.
        supportFragmentManager.fragments.filterIsInstance<PremiumPage>().forEach {
            it.view?.findViewById<View>(R.id.layoutGet)?.visibility = visibility
        }
    }

    override fun showQrDialog(premium: Int, duration: Int) {
        // Closing the dialog without pressing a button calls neither presenter method.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.PremiumSelector_qr_title))
            .setMessage(getString(R.string.PremiumSelector_qr_question))
            .setPositiveButton(getString(R.string.PremiumSelector_qr_yes)) { _, _ ->
                presenter.onBuyWithQr(premium, duration)
            }
            .setNegativeButton(getString(R.string.PremiumSelector_qr_no)) { _, _ ->
                presenter.onBuyWithoutQr(premium, duration)
            }
            .show()
    }

    override fun showForm(premium: Int, duration: Int, qr: Boolean) {
        // The form answers by broadcast: BROADCAST_INSURANCE_FORM_CHANGED or _NOT_CHANGED.
        InsuranceFormSheetFragment.createInstance(premium, duration, qr)
            .show(supportFragmentManager, "INSURANCE_SHEET")
    }

    override fun fillPurchaseInfo(purchase: UserPurchase) {
        val months = resources.getStringArray(R.array.months)
        productName.text = purchase.name
        dateStart.text = getString(R.string.PremiumSelector_date_start,
            Dater.humanFormatWithTime(Dater.createDate(purchase.dateStartString), months))
        dateEnd.text = getString(R.string.PremiumSelector_date_end,
            Dater.humanFormatWithTime(Dater.createDate(purchase.dateEndString), months))
    }

    /************************************************
     *    PAYMENT                                   *
     ************************************************/

    override fun navToPayment() {
        // The result arrives in onActivityResult under Constant.REQUEST_PAYMENT.
        startActivityForResult(
            Intent(this, PaymentActivity::class.java).putExtra("premiumPage", premium),
            Constant.REQUEST_PAYMENT
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to super, which has already run.
        if (requestCode != Constant.REQUEST_PAYMENT) return

        // The loader is hidden whatever the payment outcome.
        hideProgress()
        // A back press in PaymentActivity gives RESULT_CANCELED with no data, which lands in the
        // error branch with the generic message.
        if (resultCode == Activity.RESULT_OK) {
            Yalert.success(this)
                .setTitle(getString(R.string.PremiumVC_purchase_success_title))
                .setMessage(getString(R.string.PremiumVC_purchase_success_body))
                .setDuration(10)
                .show()
            // The purchase is now in the user's purchases, so the pages give way to its details.
            presenter.checkPremium()
        } else {
            // PaymentActivity puts the reason of a failure or cancel in "message"; without one the
            // generic purchase error is shown.
            val errorMessage = data?.getStringExtra("message")
            showError(errorMessage ?: getString(R.string.PremiumVC_error))
        }
    }
}
