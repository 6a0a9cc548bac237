/*
 * Shows one premium plan page, chosen by the "premium" argument, with buttons that report a
 * purchase choice to a PremiumPageActionListener. createInstance must be used, since it stores the
 * plan in the arguments and sets the presenter, listener and hiddenButtons directly. onCreateView
 * inflates the plan's layout, binds its buttons and enables buying. onViewCreated then asks the
 * presenter to check purchases, and the presenter can switch the buy buttons off and on through
 * the IView methods.
 */
package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.PremiumPageContract
import com.drareza.presenter.PremiumPagePresenter

class PremiumPage : Fragment(), PremiumPageContract.IView {
    /**
     * Stays -1 until onCreateView copies the plan from the arguments; hasWeekButton and the buy
     * callbacks read it.
     */
    private var premiumType = -1

    /**
     * Must be assigned before onViewCreated calls checkPurchases, which createInstance does.
     */
    lateinit var presenter: PremiumPageContract.IPresenter
    private var listener: PremiumPageActionListener? = null
    /**
     * When true, layoutGet is hidden, so the page shows the plan without its purchase buttons.
     */
    private var hiddenButtons = false

    lateinit var moreDetailsButton: TextView
    lateinit var buttonYear: LinearLayout
    /**
     * Bound only for plans with a week button; every use is guarded by hasWeekButton so it is
     * never read uninitialized.
     */
    lateinit var buttonWeek: LinearLayout
    lateinit var layoutGet : LinearLayout

    companion object{
        val PREMIUM_SILVER = 0
        val PREMIUM_GOLD = 1

        /**
         * Equals the number of plan values above, SILVER and GOLD.
         */
        val PREMIUM_TYPES = 2

        /**
         * Duration codes passed to onBuy together with the plan.
         */
        val DURATION_YEAR = 0
        val DURATION_WEEK = 1

        fun createInstance(premium: Int, listener: PremiumPageActionListener?, hiddenButtons: Boolean = false): PremiumPage {
            val fragment = PremiumPage()
            val bundle = Bundle()
            bundle.putInt("premium", premium)
            fragment.arguments = bundle
            fragment.presenter = PremiumPagePresenter(fragment)
            fragment.listener = listener
            fragment.hiddenButtons = hiddenButtons
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing arguments bundle, or a bundle without the key (default -1), produces no view
        // at all.
        val premium = arguments?.getInt("premium", -1) ?: return null
        if( premium == -1 ) return null

        premiumType = premium
        val rootView = inflater.inflate(getLayoutByPremium(premium), container, false)
        moreDetailsButton = rootView.findViewById(R.id.moreDetailsButton)
        moreDetailsButton.setOnClickListener { openPremiumFeatures(getFeaturesUrlByPremium(premium)) }
        buttonYear = rootView.findViewById(R.id.buttonYear)
        // For example, premium 1 (GOLD) skips this line and leaves buttonWeek unset.
        if( hasWeekButton() ) buttonWeek = rootView.findViewById(R.id.buttonWeek)
        layoutGet = rootView.findViewById(R.id.layoutGet)
        if( hiddenButtons ) layoutGet.visibility = View.GONE
        // Buying starts enabled; the presenter may disable it after checkPurchases.
        enableBuyButtons()
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.checkPurchases()
    }

    fun openPremiumFeatures(url: String) {
        activity?.let {
            val webviewFragment = WebviewSheetFragment.createInstance(url)
            webviewFragment.show(it.supportFragmentManager, "PremiumFeaturesWebview")
        }
    }

    private fun getFeaturesUrlByPremium(premium: Int): String {
        // Every plan gets the premium_info_silver string as its features URL.
        return getString(R.string.premium_info_silver)
    }

    private fun getLayoutByPremium(premium: Int): Int {
        // Values other than the two plans, such as 2, fall back to the silver layout.
        return if( premium == PREMIUM_SILVER ){
            R.layout.page_premium_silver
        }else if( premium == PREMIUM_GOLD ){
            R.layout.page_premium_gold
        }else{
            R.layout.page_premium_silver
        }
    }

    private fun hasWeekButton(): Boolean {
        // Todos los planes pueden estar disponibles cada semana, menos el ORO
        return premiumType == PREMIUM_SILVER
    }

    /**
     * Called by the presenter; replaces the click listeners with no-ops, and enableBuyButtons
     * restores them.
     */
    override fun disableBuyButtons() {
        buttonYear.setOnClickListener {}
        if( hasWeekButton() ) buttonWeek.setOnClickListener {  }
    }

    override fun enableBuyButtons() {
        // For example, on the silver page the year button calls onBuy(0, 0) and the week button
        // calls onBuy(0, 1).
        buttonYear.setOnClickListener { listener?.onBuy(premiumType, DURATION_YEAR) }
        if( hasWeekButton() ) buttonWeek.setOnClickListener { listener?.onBuy(premiumType, DURATION_WEEK) }
    }

    /**
     * Implemented by the host; of its methods, only onBuy is called from this class.
     */
    interface PremiumPageActionListener{
        fun onBuy(premium: Int, duration: Int)
        fun onShowInformationLayout()
        fun onHideInformationLayout()
    }
}
