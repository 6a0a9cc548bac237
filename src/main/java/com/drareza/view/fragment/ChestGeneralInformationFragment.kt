/*
 * A form fragment that shows a chest's license, insurance and revision details and passes every
 * user edit on to a ChestContract presenter. onCreateView binds the views and then attaches the
 * listeners. Each tappable date field opens a spinner date picker, and the chosen year, month and
 * day go straight to the presenter. Once the activity exists, the form asks the presenter to load
 * it, and the presenter writes values back through the show methods. The presenter comes either
 * from createInstance or from the parent ChestSheetFragment.
 */
package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.ChestContract
import com.drareza.util.DatePickerListener
import com.drareza.util.Dater
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import java.util.Date

class ChestGeneralInformationFragment : Fragment() {
    /**
     * Every listener calls this, so a listener that fired before the field was set would throw on
     * the uninitialized lateinit.
     */
    lateinit var presenter: ChestContract.IPresenter
    lateinit var spinnerLicense: Spinner
    lateinit var editLicenseDate: EditText
    lateinit var editLastRevisionDate: EditText
    lateinit var editNextRevisionDate: EditText
    lateinit var editAssuranceDate: EditText
    lateinit var spinnerBrand: Spinner
    lateinit var switchAssurance: Switch
    lateinit var switchRevision: Switch

    companion object {
        fun createInstance(presenter: ChestContract.IPresenter): ChestGeneralInformationFragment {
            return ChestGeneralInformationFragment().apply {
                arguments = Bundle()
                // The presenter lives only in this field, not in the arguments; a fragment the
                // system recreates on its own takes the sheet's in onActivityCreated.
                this.presenter = presenter
            }
        }
    }

    /**
     * The views must be bound before registerEditors and registerListeners run, because both read
     * these lateinit fields.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView: View = inflater.inflate(R.layout.layout_chest_information, container, false)
        spinnerLicense = fragmentView.findViewById(R.id.spinnerLicense)
        editLicenseDate = fragmentView.findViewById(R.id.editLicenseDate)
        editLastRevisionDate = fragmentView.findViewById(R.id.editLastRevisionDate)
        editNextRevisionDate = fragmentView.findViewById(R.id.editNextRevisionDate)
        editAssuranceDate = fragmentView.findViewById(R.id.editAssuranceDate)
        spinnerBrand = fragmentView.findViewById(R.id.spinnerBrand)
        switchAssurance = fragmentView.findViewById(R.id.switchAssurance)
        switchRevision = fragmentView.findViewById(R.id.switchRevision)
        registerEditors()
        registerListeners()
        return fragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A form the system recreates has no presenter; it takes the sheet's, whose init already
        // shows a new form in place of this one, so only that new form is filled.
        if (!::presenter.isInitialized) {
            presenter = (parentFragment as ChestSheetFragment).presenter
            return
        }
        // The presenter fills the form through the show methods, so those views already exist once
        // onCreateView has finished.
        presenter.onGeneralInformationFormLoaded()
    }

    /**
     * Nothing is shown while the fragment has no activity, so in that case the listener is never
     * called. The picker opens on today: a Date whose year field is 124 opens on 2024, with the
     * zero-based month passed through unchanged. The same month indexing bounds the choice from 1
     * January 1900 to 1 December 2050, so 11 means December.
     */
    private fun showDatePickerDialog(listener: DatePickerListener) {
        val today: Date = Dater.getCurrentDate()
        val activity = activity
        if(activity != null) {
            // Date.year counts from 1900
            SpinnerDatePickerDialogBuilder()
                    .context(activity)
                    .callback { view, year, monthOfYear, dayOfMonth -> listener.onDateSelected(year, monthOfYear, dayOfMonth) }
                    .showDaySpinner(true)
                    .defaultDate(today.year + 1900, today.month, today.date)
                    .maxDate(2050, 11, 1)
                    .minDate(1900, 0, 1)
                    .build()
                    .show()
        }
    }

    /**
     * editNextRevisionDate gets no picker here; it only displays the text set by showRevisionDate.
     */
    private fun registerEditors() {
        editLicenseDate.setOnClickListener {
            showDatePickerDialog(object : DatePickerListener {
                override fun onDateSelected(year: Int, month: Int, day: Int) {
                    presenter.onLicenseDateChanged(year, month, day)
                }
            })
        }

        editAssuranceDate.setOnClickListener {
            showDatePickerDialog(object : DatePickerListener {
                override fun onDateSelected(year: Int, month: Int, day: Int) {
                    presenter.onAssuranceDateChanged(year, month, day)
                }
            })
        }

        editLastRevisionDate.setOnClickListener {
            showDatePickerDialog(object : DatePickerListener {
                override fun onDateSelected(year: Int, month: Int, day: Int) {
                    presenter.onLastRevisionDateChanged(year, month, day)
                }
            })
        }
    }

    private fun registerListeners() {
        // This also fires when showNotifyAssurance changes the checked state in code, so the
        // presenter hears back the value it just set.
        switchAssurance.setOnCheckedChangeListener { buttonView, isChecked ->
            presenter.onNotifyAssuranceChanged(isChecked)
        }

        switchRevision.setOnCheckedChangeListener { buttonView, isChecked ->
            presenter.onNotifyRevisionChanged(isChecked)
        }

        // Android can also call onItemSelected for the first layout and for setSelection calls
        // from showAssuranceBrand. The position is ignored and the selected item's text is sent
        // instead.
        spinnerBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.onAssuranceCompanyChanged(spinnerBrand.selectedItem.toString())
            }
        }

        spinnerLicense.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.onLicenseTypeChanged(spinnerLicense.selectedItem.toString())
            }

        }
    }

    fun showAssuranceDate(date: String) {
        // Only the insurance date is wrapped in the chest_expiration format; showLicenseDate shows
        // its text unchanged.
        editAssuranceDate.setText(getString(R.string.chest_expiration, date))
    }

    fun showLicenseDate(date: String) {
        editLicenseDate.setText(date)
    }

    fun showLicenseType(license: String) {
        // The entry is found by comparing its text to license, and the adapter is assumed to be an
        // ArrayAdapter of strings.
        spinnerLicense.setSelection((spinnerLicense.adapter as ArrayAdapter<String>).getPosition(license))
    }

    /**
     * Both revision fields are filled together, the last date through chest_last and the next one
     * through chest_next.
     */
    fun showRevisionDate(date: String, next: String) {
        editLastRevisionDate.setText(getString(R.string.chest_last, date))
        editNextRevisionDate.setText(getString(R.string.chest_next, next))
    }

    fun showAssuranceBrand(brand: String) {
        spinnerBrand.setSelection((spinnerBrand.adapter as ArrayAdapter<String>).getPosition(brand))
    }

    fun showNotifyAssurance(value: Boolean) {
        switchAssurance.isChecked = value
    }

    fun showNotifyRevision(value: Boolean) {
        switchRevision.isChecked = value
    }
}
