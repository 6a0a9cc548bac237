/*
 * Shows a non-cancelable bottom sheet with three switches that act as a single choice among low,
 * medium and high. Each user toggle goes to the presenter, which calls back through selectLow,
 * selectMedium, selectHigh or disableLow to set the switches. onViewCreated binds the views and
 * wires the listeners, builds the presenter and forces the sheet fully expanded after its first
 * layout. The save and close buttons both run closeDialog, which notifies the listener and
 * dismisses the sheet.
 */
package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.drareza.R
import com.drareza.contract.EctsSettingsSheetContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.presenter.EctsSettingsPresenter
import com.drareza.service.Injection
import com.drareza.service.SensorService
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EctsSettingsSheetFragment : BottomSheetDialogFragment(), EctsSettingsSheetContract.IView {

    interface EctsSettingsSheetListener {
        fun onClose()
    }

    companion object {
        /**
         * Only this factory sets the listener. A fragment created any other way keeps it null, and
         * closeDialog then skips the callback.
         */
        fun createInstance(ectsSettingsSheetListener: EctsSettingsSheetListener): EctsSettingsSheetFragment {
            val fragment = EctsSettingsSheetFragment()
            fragment.ectsSettingsSheetListener = ectsSettingsSheetListener
            return fragment
        }
    }

    private var ectsSettingsSheetListener: EctsSettingsSheetListener? = null

    lateinit var switchLow: Switch
    lateinit var switchMedium: Switch
    lateinit var switchHigh: Switch
    lateinit var buttonSave: Button
    lateinit var buttonClose: ImageView
    lateinit var lowDisabledText: TextView

    private var fragmentView: View? = null

    private lateinit var presenter: EctsSettingsSheetContract.IPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.sheet_ectssettings, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            SensorService.with(it)
        }

        // The switch lambdas read presenter only when they fire, so binding before
        // instancePresenter works as long as no switch toggles in between.
        bindViews()
        instancePresenter()
        // With isCancelable off, back presses and outside taps do not dismiss the sheet, so
        // closeDialog is the only way to close it.
        isCancelable = false

        // Expand the bottom sheet fully once it has been laid out
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so the sheet is expanded once rather than on every
                // layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val bottomSheet: FrameLayout? = dialog!!
                        .findViewById(com.google.android.material.R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })
        ViewCompat.setTranslationZ(view, Int.MAX_VALUE.toFloat())

        fragmentView = view
    }

    private fun bindViews() {
        // fragmentView comes from onCreateView. If it were null nothing would be bound, and the
        // first access to any lateinit view would throw.
        fragmentView?.let {
            switchLow = it.findViewById(R.id.switchLow)
            switchMedium = it.findViewById(R.id.switchMedium)
            switchHigh = it.findViewById(R.id.switchHigh)
            buttonSave = it.findViewById(R.id.buttonSave)
            buttonClose = it.findViewById(R.id.buttonClose)
            lowDisabledText = it.findViewById(R.id.lowDisabledText)
            buttonClose.setOnClickListener { closeDialog() }
            buttonSave.setOnClickListener { closeDialog() }

            activateSwitches()
        }
    }

    private fun instancePresenter() {
        presenter = EctsSettingsPresenter(this, AppSettingsInteractor(Injection.injectPreferences()))
    }

    override fun closeDialog() {
        ectsSettingsSheetListener?.onClose()
        // This variant still dismisses if the fragment's state has already been saved, instead of
        // throwing.
        dismissAllowingStateLoss()
    }

    /**
     * No-op listeners let the select methods change isChecked without calling back into the
     * presenter, which would otherwise call select again.
     */
    private fun deactivateSwitches() {
        switchLow.setOnCheckedChangeListener { _, _ -> }
        switchMedium.setOnCheckedChangeListener { _, _ -> }
        switchHigh.setOnCheckedChangeListener { _, _ -> }
    }

    private fun activateSwitches() {
        switchLow.setOnCheckedChangeListener { _, _ -> presenter.onLowSelected() }
        switchMedium.setOnCheckedChangeListener { _, _ -> presenter.onMediumSelected() }
        switchHigh.setOnCheckedChangeListener { _, _ -> presenter.onHighSelected() }
    }

    override fun disableLow() {
        switchLow.isEnabled = false
        // A later select call runs activateSwitches, which reattaches the low callback even though
        // the switch stays disabled.
        switchLow.setOnCheckedChangeListener { _, _ -> }
        lowDisabledText.visibility = View.VISIBLE
    }

    override fun selectHigh() {
        deactivateSwitches()

        switchLow.isChecked = false
        switchMedium.isChecked = false
        switchHigh.isChecked = true

        activateSwitches()

        // The selected switch gets a listener that re-checks it. Tapping high unchecks it, the
        // listener sets it back to true, and the resulting callback changes nothing, so the choice
        // can't be cleared and the presenter isn't called.
        switchHigh.setOnCheckedChangeListener { switch, _ -> switch.isChecked = true }
    }

    override fun selectLow() {
        deactivateSwitches()

        switchHigh.isChecked = false
        switchMedium.isChecked = false
        switchLow.isChecked = true

        activateSwitches()

        // Same as selectHigh: a tap on the active low switch only re-checks it.
        switchLow.setOnCheckedChangeListener { switch, _ -> switch.isChecked = true }
    }

    override fun selectMedium() {
        deactivateSwitches()

        switchLow.isChecked = false
        switchHigh.isChecked = false
        switchMedium.isChecked = true

        activateSwitches()

        // Same as selectHigh: a tap on the active medium switch only re-checks it.
        switchMedium.setOnCheckedChangeListener { switch, _ -> switch.isChecked = true }
    }
}
