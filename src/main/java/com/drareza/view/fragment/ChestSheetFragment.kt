/*
 * Runs a bottom-sheet dialog that acts as the view for a chest presenter and walks the user
 * through two child forms, general information and maintenance. Once the view exists it binds the
 * step indicators and next button, builds the presenter and calls its init, takes over the back
 * key, and expands the sheet after the first layout. The presenter switches steps with the
 * show…Form calls, which swap the child fragment and light one of two indicators. Data calls are
 * forwarded only to the matching child form, and dates are first formatted with the pattern
 * dd-MM-yyyy.
 */
package com.drareza.view.fragment

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.ChestContract
import com.drareza.model.interactor.ChestInteractor
import com.drareza.presenter.ChestPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.Dater
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import es.dalvavan.yalert.Yalert
import java.util.Date

class ChestSheetFragment : BottomSheetDialogFragment(), ChestContract.IView {

    /**
     * Set in both onCreateView and onViewCreated, and read with !! by bindViews, so it must be set
     * before bindViews runs.
     */
    private var fragmentView: View? = null
    /**
     * Kept so onDestroyView can detach the expand listener if the first layout pass never
     * happened.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    lateinit var indicator0: ImageView
    lateinit var indicator1: ImageView
    private lateinit var buttonNext: ImageView

    private var bottomSheet: ConstraintLayout? = null

    /**
     * The child fragment most recently passed to replaceFragment; the form getters check its type
     * to decide where presenter data goes.
     */
    private var currentSection: Fragment? = null

    lateinit var presenter: ChestContract.IPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.layout_chest_sheet, container, false)
        fragmentView = v
        return v
    }

    /**
     * Focus is requested because key events go to the focused view; the listener returns true for
     * every back-key event, so back never reaches the default handling and the sheet closes only
     * through closeDialog.
     */
    private fun setupBackPressListener() {
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are bound before the presenter is built, because any show…Form call made during
        // init writes to the indicator fields.
        bindViews()
        instancePresenter()
        setupBackPressListener()

        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the expand runs once; later layout passes leave the sheet state
                // alone.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // design_bottom_sheet is the container id used by the material bottom-sheet
                // dialog; its behavior controls the expanded or collapsed state.
                val bottomSheet = dialog!!
                    .findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet!!)
                // Show the sheet fully expanded once laid out
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }.also { layoutListener = it })

        fragmentView = view
    }

    override fun onDestroyView() {
        // Harmless when the listener already removed itself on first layout; it covers the case
        // where layout never fired.
        fragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun bindViews() {
        indicator0 = fragmentView!!.findViewById(R.id.indicator0)
        indicator1 = fragmentView!!.findViewById(R.id.indicator1)

        buttonNext = fragmentView!!.findViewById(R.id.buttonNext)

        buttonNext.setOnClickListener {
            presenter.onNextClick()
        }
    }

    private fun instancePresenter() {
        // The presenter gets this fragment as its view and an interactor over the injected chest
        // repository.
        presenter = ChestPresenter(this, ChestInteractor(Injection.injectChestRepository()))
        presenter.init()
    }

    override fun closeDialog() {
        dismiss()
    }

    override fun showGeneralInformationForm(forwardTransition: Boolean) {
        replaceFragment(ChestGeneralInformationFragment.createInstance(presenter), forwardTransition)
        updateIndicators(0)
    }

    override fun showMaintenanceForm(forwardTransition: Boolean) {
        replaceFragment(ChestMaintenanceFragment.createInstance(presenter), forwardTransition)
        updateIndicators(1)
    }

    /**
     * Forward moves slide the new form in from the right and the old one out to the left; backward
     * moves mirror this. The last two animations are for popping the back stack. When detached, it
     * returns early and currentSection stays as it was.
     */
    private fun replaceFragment(fragment: Fragment, forwardTransition: Boolean = true) {
        if (activity == null) return
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (forwardTransition) {
            fragmentTransaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        } else {
            fragmentTransaction.setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
        }
        fragmentTransaction.replace(R.id.formContainer, fragment)
        // Each switch adds an unnamed back-stack entry on the child fragment manager.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
        currentSection = fragment
    }

    /**
     * Only 0 and 1 have indicators; any other id fills nothing, leaving both empty after
     * updateIndicators.
     */
    private fun fillIndicator(indicatorId: Int){
        if (activity == null) return
        when(indicatorId){
            0 -> indicator0.setImageDrawable(activity!!.getDrawable(R.drawable.indicator_fill))
            1 -> indicator1.setImageDrawable(activity!!.getDrawable(R.drawable.indicator_fill))
        }
    }

    private fun emptyIndicators(){
        if (activity == null) return
        indicator0.setImageDrawable(activity!!.getDrawable(R.drawable.indicator_empty))
        indicator1.setImageDrawable(activity!!.getDrawable(R.drawable.indicator_empty))
    }

    /**
     * For example, updateIndicators(1) sets both to indicator_empty, then sets indicator1 to
     * indicator_fill, so exactly one step is marked.
     */
    private fun updateIndicators(indicatorId: Int){
        emptyIndicators()
        fillIndicator(indicatorId)
    }

    override fun showError(message: String) {
        // Shown only while attached; the title is the fixed literal and the message is whatever
        // the caller passes, such as the no-connection string below.
        if (activity != null && context != null) Yalert.error(activity as Activity)
            .setTitle("Aviso")
            .setMessage(message)
            .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showAssuranceDate(date: Date) {
        // Dropped silently when the general form is not the current section or the fragment is
        // detached.
        getInformationForm()?.showAssuranceDate(Dater.format(date, "dd-MM-yyyy"))
    }


    override fun showLicenseDate(date: Date) {
        getInformationForm()?.showLicenseDate(Dater.format(date, "dd-MM-yyyy"))
    }

    override fun showLicenseType(type: String) {
        getInformationForm()?.showLicenseType(type)
    }

    /**
     * Both the last revision date and the next one are formatted with the same pattern before
     * being passed on.
     */
    override fun showRevisionDate(date: Date, next: Date) {
        getInformationForm()?.showRevisionDate(Dater.format(date, "dd-MM-yyyy"), Dater.format(next, "dd-MM-yyyy"))
    }

    override fun showAssuranceBrand(brand: String) {
        getInformationForm()?.showAssuranceBrand(brand)
    }

    override fun showNotifyAssurance(value: Boolean) {
        getInformationForm()?.showNotifyAssurance(value)
    }

    override fun showNotifyRevision(value: Boolean) {
        getInformationForm()?.showNotifyRevision(value)
    }

    /**
     * Returns null when detached or when the other form is current, which turns every
     * general-information show call into a no-op.
     */
    private fun getInformationForm(): ChestGeneralInformationFragment? {
        if (activity != null && currentSection is ChestGeneralInformationFragment){
            return currentSection as ChestGeneralInformationFragment
        }
        return null
    }

    /**
     * Same rule for the maintenance step: maintenance data is only delivered while that form is
     * current.
     */
    private fun getMaintenanceForm(): ChestMaintenanceFragment? {
        if (activity != null && currentSection is ChestMaintenanceFragment){
            return currentSection as ChestMaintenanceFragment
        }
        return null
    }

    /**
     * Kilometer values are passed through as plain Ints, with no formatting.
     */
    override fun showOil(km: Int) {
        getMaintenanceForm()?.showOil(km)
    }

    override fun showKilometers(km: Int) {
        getMaintenanceForm()?.showKilometers(km)
    }

    override fun showOilFilterBrand(brand: String) {
        getMaintenanceForm()?.showOilFilterBrand(brand)
    }

    override fun showFilter(km: Int) {
        getMaintenanceForm()?.showFilter(km)
    }

    override fun showAntiFreeze(km: Int) {
        getMaintenanceForm()?.showAntiFreeze(km)
    }

    /**
     * As with revision, the battery's date and its next date are both formatted here.
     */
    override fun showBatteryDate(date: Date, next: Date) {
        getMaintenanceForm()?.showBatteryDate(Dater.format(date, "dd-MM-yyyy"), Dater.format(next, "dd-MM-yyyy"))
    }

    override fun showBrakes(km: Int) {
        getMaintenanceForm()?.showBrakes(km)
    }

    override fun showKit(km: Int) {
        getMaintenanceForm()?.showKit(km)
    }

    override fun showPlugs(km: Int) {
        getMaintenanceForm()?.showPlugs(km)
    }

    override fun showRetenDate(date: Date, next: Date) {
        getMaintenanceForm()?.showRetenDate(Dater.format(date, "dd-MM-yyyy"), Dater.format(next, "dd-MM-yyyy"))
    }

    override fun showTiresBrand(brand: String) {
        getMaintenanceForm()?.showTiresBrand(brand)
    }

    override fun showTiresChange(km: Int) {
        getMaintenanceForm()?.showTiresChange(km)
    }

    override fun showTransmissionChange(km: Int) {
        getMaintenanceForm()?.showTransmissionChange(km)
    }

    override fun showNextFilter(km: Int) {
        getMaintenanceForm()?.showNextFilter(km)
    }

    override fun showNextKilometers(km: Int) {
        getMaintenanceForm()?.showNextKilometers(km)
    }

    override fun showNextOil(km: Int) {
        getMaintenanceForm()?.showNextOil(km)
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, so coming back to the sheet from the background records another
        // view event.
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_CHEST.value)
    }
}
