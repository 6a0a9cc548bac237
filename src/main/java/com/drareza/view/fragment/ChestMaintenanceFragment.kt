/*
 * Runs a vehicle maintenance form of kilometre counts, oil and tire brands and part dates, and
 * hands every edit, spinner pick and chosen date to a ChestContract presenter. The presenter
 * writes values back through the public show methods, which fill the plain fields, the "next"
 * fields and the spinner selections. onCreateView binds the views and attaches all listeners.
 * onActivityCreated then either asks the injected presenter to load the form, or takes the parent
 * sheet's presenter when the fragment was recreated without one. The presenter is the only state
 * shared between the listeners and the show methods.
 */
package com.drareza.view.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.drareza.R
import com.drareza.contract.ChestContract
import com.drareza.util.Dater
import com.drareza.util.textWatcher

class ChestMaintenanceFragment : Fragment() {
    /**
     * Every view field is lateinit and bound only in onCreateView, so calling a show method before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var buttonBack: ImageView
    lateinit var spinnerOilBrand: Spinner
    lateinit var spinnerTireBrand: Spinner
    lateinit var editKmCurrent: EditText
    lateinit var editKmRevision: EditText

    lateinit var editOilChange: EditText
    lateinit var editOilChangeNext: EditText
    lateinit var editFilterChange: EditText
    lateinit var editFilterNextChange: EditText
    lateinit var editTireChange: EditText
    lateinit var editTransmision: EditText
    
    lateinit var editKit: EditText
    lateinit var editBrakes: EditText
    lateinit var editPlug: EditText
    lateinit var editReten: EditText
    /**
     * The Reten and Battery fields hold formatted date text and open a date picker when clicked
     * instead of taking typed kilometres; their Next companions are written only by showRetenDate
     * and showBatteryDate.
     */
    lateinit var editRetenNext: EditText
    lateinit var editBattery: EditText
    lateinit var editBatteryNext: EditText
    lateinit var editAntifreeze: EditText

    /**
     * createInstance sets this before the fragment is added, or onActivityCreated takes it from
     * the parent sheet; every listener calls it, so it must be set before any input arrives.
     */
    lateinit var presenter: ChestContract.IPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_chest_maintenance, container, false)

        buttonBack = view.findViewById(R.id.buttonBack)
        editKmCurrent = view.findViewById(R.id.editKmCurrent)
        editKmRevision = view.findViewById(R.id.editKmRevision)

        editOilChange = view.findViewById(R.id.editOilChange)
        editOilChangeNext = view.findViewById(R.id.editOilChangeNext)
        spinnerOilBrand = view.findViewById(R.id.spinnerOilBrand)
        spinnerTireBrand = view.findViewById(R.id.spinnerTireBrand)
        editFilterChange = view.findViewById(R.id.editFilterChange)
        editFilterNextChange = view.findViewById(R.id.editFilterNextChange)
        editTireChange = view.findViewById(R.id.editTireChange)
        editTransmision = view.findViewById(R.id.editTransmision)

        editKit = view.findViewById(R.id.editKit)
        editBrakes = view.findViewById(R.id.editBrakes)
        editPlug = view.findViewById(R.id.editPlug)
        editRetenNext = view.findViewById(R.id.editRetenNext)
        editReten = view.findViewById(R.id.editReten)
        editBattery = view.findViewById(R.id.editBattery)
        editBatteryNext = view.findViewById(R.id.editBatteryNext)
        editAntifreeze = view.findViewById(R.id.editAntifreeze)

        buttonBack.setOnClickListener { presenter.onBackClick() }
        // A Spinner may call onItemSelected on its own for its first laid-out selection, and again
        // when showOilFilterBrand sets a position, so the presenter can hear brands it set itself.
        spinnerOilBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.onOilBrandChanged(spinnerOilBrand.selectedItem.toString())
            }
        }
        spinnerTireBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) { }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.onTireBrandChanged(spinnerTireBrand.selectedItem.toString())
            }
        }
        // The listener only forwards the picked date, with the month counted from zero; the field
        // text changes only when the presenter calls showRetenDate.
        editReten.setOnClickListener {
            showDatePickerDialog(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    presenter.onRetenDateChanged(year, month, dayOfMonth)
                }
            })
        }
        // Same flow as the Reten field, ending in showBatteryDate.
        editBattery.setOnClickListener {
            showDatePickerDialog(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                    presenter.onBatteryDateChanged(year, month, dayOfMonth)
                }
            })
        }

        // Watchers are attached last, after all views are bound; any later setText on a watched
        // field, including from a show method, fires its watcher.
        enableTextWatchers()

        return view
    }

    /**
     * Every kilometre field the rider types in reports its edits; the "next" fields are
     * display-only.
     */
    private fun enableTextWatchers() {
        editKmCurrent.addTextChangedListener(textWatcher { presenter.onKmChanged(it) })
        editOilChange.addTextChangedListener(textWatcher { presenter.onOilChange(it) })
        editFilterChange.addTextChangedListener(textWatcher { presenter.onFilterChanged(it) })
        editBrakes.addTextChangedListener(textWatcher { presenter.onBrakesChanged(it) })
        editKit.addTextChangedListener(textWatcher { presenter.onKitChanged(it) })
        editPlug.addTextChangedListener(textWatcher { presenter.onPlugChanged(it) })
        editAntifreeze.addTextChangedListener(textWatcher { presenter.onAntifreezeChanged(it) })
        editTireChange.addTextChangedListener(textWatcher { presenter.onTireChanged(it) })
        editTransmision.addTextChangedListener(textWatcher { presenter.onTransmissionChanged(it) })
    }

    /**
     * The presenter shows back each value these watchers hand on; the text is set only when it
     * differs, since setting it fires the watcher again and would loop.
     */
    private fun showKm(edit: EditText, km: Int) {
        // The comparison is on strings, so a field holding "012" is rewritten to "12" when the
        // presenter shows 12, and the watcher then fires once more with that same value.
        if (edit.text.toString() != km.toString()) edit.setText(km.toString())
    }

    private fun showDatePickerDialog(listener: DatePickerDialog.OnDateSetListener) {
        // The picker opens on today; month and day are passed through unchanged because Date and
        // DatePickerDialog both count months from zero. activity!! throws if the fragment is not
        // attached.
        val currentDate = Dater.getCurrentDate()
        // Date.year counts from 1900, the dialog expects the full year
        DatePickerDialog(activity!!, listener,
            currentDate.year + 1900, currentDate.month, currentDate.date).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A form the system recreates has no presenter; it takes the sheet's, whose init already
        // shows a new form in place of this one, so only that new form is filled.
        if (!::presenter.isInitialized) {
            // The cast requires this fragment to be nested in a ChestSheetFragment; any other
            // parent, or none, throws.
            presenter = (parentFragment as ChestSheetFragment).presenter
            return
        }
        // First-time path: the injected presenter is told the form's views and listeners are
        // ready.
        presenter.onMaintenanceFormLoaded()
    }

    fun showKilometers(km: Int) {
        editKmCurrent.setText(km.toString())
    }

    fun showOil(km: Int) {
        editOilChange.setText(km.toString())
    }

    fun showOilFilterBrand(brand: String) {
        // The brand must equal one of the adapter's item strings; ArrayAdapter.getPosition returns
        // -1 for a string it does not hold.
        val adapter: ArrayAdapter<String> = spinnerOilBrand.adapter as ArrayAdapter<String>
        // Setting the selection can fire the spinner listener, which reports the brand back
        // through onOilBrandChanged.
        spinnerOilBrand.setSelection(adapter.getPosition(brand))
    }

    fun showFilter(km: Int) {
        editFilterChange.setText(km.toString())
    }

    fun showTiresChange(km: Int) {
        showKm(editTireChange, km)
    }

    fun showTiresBrand(brand: String) {
        val adapter: ArrayAdapter<String> = spinnerTireBrand.adapter as ArrayAdapter<String>
        // Same as the oil spinner: the brand must be an adapter item, and the selection can echo
        // back through onTireBrandChanged.
        spinnerTireBrand.setSelection(adapter.getPosition(brand))
    }

    fun showTransmissionChange(km: Int) {
        showKm(editTransmision, km)
    }

    fun showKit(km: Int) {
        showKm(editKit, km)
    }

    fun showBrakes(km: Int) {
        showKm(editBrakes, km)
    }

    fun showPlugs(km: Int) {
        showKm(editPlug, km)
    }

    fun showRetenDate(date: String, next: String) {
        // chest_last and chest_next are format strings that take the date text; the next date
        // comes ready-made from the presenter and is not computed here.
        editReten.setText(getString(R.string.chest_last, date))
        editRetenNext.setText(getString(R.string.chest_next, next))
    }

    fun showBatteryDate(date: String, next: String) {
        editBattery.setText(getString(R.string.chest_last, date))
        editBatteryNext.setText(getString(R.string.chest_next, next))
    }

    fun showAntiFreeze(km: Int) {
        showKm(editAntifreeze, km)
    }

    fun showNextFilter(km: Int) {
        // The kilometre value is turned into a string before being formatted into chest_next, so
        // the display field never holds a bare number.
        editFilterNextChange.setText(getString(R.string.chest_next, km.toString()))
    }

    fun showNextKilometers(km: Int) {
        // The revision field uses its own chest_next_revision format rather than chest_next.
        editKmRevision.setText(getString(R.string.chest_next_revision, km.toString()))
    }

    fun showNextOil(km: Int) {
        editOilChangeNext.setText(getString(R.string.chest_next, km.toString()))
    }

    companion object {
        /**
         * The presenter is set as a plain field, not stored in the arguments Bundle; a fragment
         * recreated by the system after process death or a configuration change takes the sheet's
         * in onActivityCreated.
         */
        fun createInstance(presenter: ChestContract.IPresenter): ChestMaintenanceFragment {
            // The arguments Bundle is left empty; the presenter below is a plain field, so it is
            // lost whenever the system recreates the fragment.
            val fragment = ChestMaintenanceFragment()
            fragment.arguments = Bundle()
            fragment.presenter = presenter
            return fragment
        }
    }
}
