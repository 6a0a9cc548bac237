package com.drareza.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.drareza.R
import com.drareza.contract.EditProfileContract
import com.drareza.service.Injection
import com.drareza.util.textWatcher
import com.drareza.view.activity.EditProfileActivity
import java.util.Locale

/**
 * Phone steps of the profile editor: prefix and number (PHONE), then the four-digit SMS code
 * (PHONE_VALIDATION) in the same fragment.
 */
class EditProfilePhoneFragment : Fragment() {

    var editProfileActivity: EditProfileActivity? = null
    lateinit var presenter: EditProfileContract.IPresenter

    lateinit var layoutPhone: LinearLayout
    lateinit var layoutCode: LinearLayout
    lateinit var spinnerPrefix: Spinner
    lateinit var editPhone: EditText
    lateinit var textPhoneNumber: TextView
    var editDigits: ArrayList<EditText> = ArrayList()

    /**
     * Region codes (ES, FR...) in spinner order; the spinner shows them with their prefix.
     */
    private var regions: List<String> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.layout_profile_phone, container, false)

        layoutPhone = view.findViewById(R.id.layoutPhone)
        layoutCode = view.findViewById(R.id.layoutCode)
        spinnerPrefix = view.findViewById(R.id.spinnerPrefix)
        editPhone = view.findViewById(R.id.editPhone)
        textPhoneNumber = view.findViewById(R.id.textPhoneNumber)
        editDigits = arrayListOf(
            view.findViewById(R.id.editDigit0),
            view.findViewById(R.id.editDigit1),
            view.findViewById(R.id.editDigit2),
            view.findViewById(R.id.editDigit3)
        )

        val phoneNumberUtil = Injection.injectPhoneNumberUtil()
        // The list is sorted once, and the spinner items are built from this same list, so spinner
        // position i is always regions[i].
        regions = phoneNumberUtil.supportedRegions.sorted()
        // Each item is the region code followed by its dialling code, for example "ES +34".
        val items = ArrayList(regions.map { "$it +${phoneNumberUtil.getCountryCodeForRegion(it)}" })
        val adapter = ArrayAdapter(inflater.context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerPrefix.adapter = adapter

        // Listeners read presenter lazily; it is set in onActivityCreated, before any layout pass
        // or input can fire them.
        spinnerPrefix.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val region = regions[position]
                // The prefix is sent without the plus sign, for example "34".
                presenter.onPrefixChanged(phoneNumberUtil.getCountryCodeForRegion(region).toString(), region)
            }
        }

        editPhone.addTextChangedListener(textWatcher { presenter.onPhoneChanged(it) })

        for (i in 0 until 4) {
            // Each listener keeps its own i, so it reports the index of its own digit field (0 to
            // 3).
            editDigits[i].addTextChangedListener(textWatcher { presenter.onPhoneCodeDigitChanged(i, it) })
            editDigits[i].setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) presenter.onPhoneCodeDigitFocus(i)
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        editProfileActivity = (activity as EditProfileActivity?)

        if (editProfileActivity == null) return

        presenter = editProfileActivity!!.presenter

        // An unknown or empty country matches no region and leaves the spinner where it is.
        showDefaultPhonePrefix(Locale.getDefault().country)

        // With a code already requested the presenter switches straight to the code layout.
        presenter.onPhoneScreenLoaded()
    }

    /**
     * Selects the prefix of the given region; the spinner then reports it to the presenter.
     */
    fun showDefaultPhonePrefix(locale: String) {
        if (!this::spinnerPrefix.isInitialized) return
        // Locale.ROOT keeps the upper-casing independent of the device language.
        val index = regions.indexOf(locale.toUpperCase(Locale.ROOT))
        if (index >= 0) spinnerPrefix.setSelection(index)
    }

    fun showPhoneNumber(phone: String) {
        if (this::textPhoneNumber.isInitialized) textPhoneNumber.text = phone
    }

    /**
     * Empties the four digits (the presenter has just reset the code) and starts at the first.
     */
    fun showLayoutCode() {
        // Filling the fields reaches the presenter, so nothing happens before it is set.
        if (!this::presenter.isInitialized) return
        layoutPhone.visibility = View.GONE
        layoutCode.visibility = View.VISIBLE
        for (digit in editDigits) digit.setText("")
        focusCode(0)
    }

    fun hideLayoutCode() {
        if (!this::presenter.isInitialized) return
        layoutCode.visibility = View.GONE
        layoutPhone.visibility = View.VISIBLE
    }

    fun focusCode(codeId: Int) {
        if (!this::presenter.isInitialized) return
        // codeId must be between 0 and 3; any other value is outside editDigits.
        editDigits[codeId].requestFocus()
    }

    fun clearDigit(digit: Int) {
        if (!this::presenter.isInitialized) return
        editDigits[digit].setText("")
    }

    fun hidePhoneCodeKeyboard() {
        // Before the view exists, or after it is gone, there is no window to hide the keyboard
        // from.
        val view = view ?: return
        val inputManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
