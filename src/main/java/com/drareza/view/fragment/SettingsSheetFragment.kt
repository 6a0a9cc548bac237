/*
 * Acts as the passive view for a settings presenter: it inflates the sheet layout, binds its
 * widgets and forwards each edit, contact click, spinner pick, switch toggle and button press to
 * the presenter. The presenter answers through the show, populate, select and progress methods
 * here, which fill the fields and spinners. Order matters in onViewCreated: views are bound, then
 * the presenter is built, then init loads the data. Picking a contact is a chain: a READ_CONTACTS
 * check or request, then a system pick activity whose result is read through the content resolver
 * and handed to the presenter. Saving ends in closeDialog and logging out ends in exit.
 */
package com.drareza.view.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.SettingsContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.ResourceInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.SettingsPresenter
import com.drareza.service.Injection
import com.drareza.util.keepScreenOn
import com.drareza.util.textWatcher
import com.drareza.view.activity.LoginSelectorActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import es.dalvavan.yalert.Yalert
import timber.log.Timber

/**
 * Settings sheet opened from the menu: name, emergency contacts, health info, bike, app toggles,
 * ECTS sensitivity, terms and log out.
 */
class SettingsSheetFragment : BottomSheetDialogFragment(), SettingsContract.IView {

    /**
     * Request code for the contact picker; onActivityResult drops any result with another code, so
     * this value must not match other request codes that reach this fragment.
     */
    private val INTENT_PICK_CONTACT = 1100

    lateinit var editName: EditText
    lateinit var textEmail: TextView
    lateinit var editContact1: EditText
    lateinit var editContact2: EditText
    lateinit var editHealthInfo1: EditText
    lateinit var editHealthInfo2: EditText
    lateinit var spinnerBikes: Spinner
    lateinit var spinnerModel: Spinner
    lateinit var spinnerYear: Spinner
    lateinit var progressBrand: ProgressBar
    lateinit var progressModel: ProgressBar
    lateinit var progressYear: ProgressBar
    lateinit var switchNotificationsEnabled: Switch
    lateinit var switchScreenOnEnabled: Switch
    lateinit var switchNightModeEnabled: Switch
    lateinit var buttonEcts: TextView
    lateinit var buttonTos: TextView
    lateinit var buttonLogout: TextView
    lateinit var buttonSave: Button
    lateinit var buttonClose: ImageView
    lateinit var progress: ProgressBar

    /**
     * Set in onCreateView and read by bindViews; if it were null, no lateinit widget field would
     * be assigned and the listener lines in bindViews would throw on first access.
     */
    private var fragmentView: View? = null

    /**
     * Assigned in instancePresenter; all listeners set in bindViews call it, except the close
     * button's.
     */
    private lateinit var presenter: SettingsContract.IPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog fragment places the returned view in its own
        // dialog.
        fragmentView = inflater.inflate(R.layout.sheet_settings, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners set in bindViews read presenter lazily; init fills the fields, which fires
        // them, so it runs only once the presenter exists.
        bindViews()
        instancePresenter()
        presenter.init()

        // Opens the sheet fully once laid out, as the other sheets do.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on the first call so the sheet is forced open only after the first
                // layout, not again on later relayouts such as when the spinners are refilled.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // design_bottom_sheet is the Material container that BottomSheetDialog wraps the
                // content in; BottomSheetDialogFragment creates a BottomSheetDialog by default,
                // which the cast relies on.
                val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
                bottomSheet?.let { BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED }
            }
        })
    }

    private fun bindViews() {
        fragmentView?.let {
            editName = it.findViewById(R.id.editName)
            textEmail = it.findViewById(R.id.textEmail)
            editContact1 = it.findViewById(R.id.editContact1)
            editContact2 = it.findViewById(R.id.editContact2)
            editHealthInfo1 = it.findViewById(R.id.editHealthInfo1)
            editHealthInfo2 = it.findViewById(R.id.editHealthInfo2)
            spinnerBikes = it.findViewById(R.id.spinnerBikes)
            spinnerModel = it.findViewById(R.id.spinnerModel)
            spinnerYear = it.findViewById(R.id.spinnerYear)
            progressBrand = it.findViewById(R.id.progressBrand)
            progressModel = it.findViewById(R.id.progressModel)
            progressYear = it.findViewById(R.id.progressYear)
            switchNotificationsEnabled = it.findViewById(R.id.switchNotificationsEnabled)
            switchScreenOnEnabled = it.findViewById(R.id.switchScreenOnEnabled)
            switchNightModeEnabled = it.findViewById(R.id.switchNightModeEnabled)
            buttonEcts = it.findViewById(R.id.buttonEcts)
            buttonTos = it.findViewById(R.id.buttonTos)
            buttonLogout = it.findViewById(R.id.buttonLogout)
            buttonSave = it.findViewById(R.id.buttonSave)
            buttonClose = it.findViewById(R.id.buttonClose)
            progress = it.findViewById(R.id.progress)
        }

        editName.addTextChangedListener(textWatcher { presenter.onNameChanged(it) })
        editHealthInfo1.addTextChangedListener(textWatcher { presenter.onHealthInfo1Changed(it) })
        editHealthInfo2.addTextChangedListener(textWatcher { presenter.onHealthInfo2Changed(it) })

        // Contact fields take clicks rather than typing; the index 0 or 1 tells the presenter
        // which of the two slots to fill, and contactField maps it back to a field.
        editContact1.setOnClickListener { presenter.onContactClick(0) }
        editContact2.setOnClickListener { presenter.onContactClick(1) }

        // Spinners report only a position, and the presenter maps it to its own list. Setting an
        // adapter or calling setSelection can also fire onItemSelected, so populating and
        // selecting below can feed choices back to the presenter.
        spinnerBikes.onItemSelectedListener = itemSelected { presenter.onSelectBike(it) }
        spinnerModel.onItemSelectedListener = itemSelected { presenter.onSelectModel(it) }
        spinnerYear.onItemSelectedListener = itemSelected { presenter.onSelectYear(it) }

        switchNotificationsEnabled.setOnCheckedChangeListener { _, isChecked -> presenter.onNotificationsEnabledChanged(isChecked) }
        switchScreenOnEnabled.setOnCheckedChangeListener { _, isChecked -> presenter.onScreenOnEnabledChanged(isChecked) }
        switchNightModeEnabled.setOnCheckedChangeListener { _, isChecked -> presenter.onNightModeEnabledChanged(isChecked) }

        buttonEcts.setOnClickListener { presenter.onEctsSettingsClick() }
        buttonTos.setOnClickListener { presenter.onTosClick() }
        buttonLogout.setOnClickListener { presenter.onLogoutClick() }
        buttonSave.setOnClickListener { presenter.onSaveClick() }
        // Close does not go through the presenter; dismissAllowingStateLoss avoids the exception a
        // plain dismiss throws once the host's state has been saved.
        buttonClose.setOnClickListener { dismissAllowingStateLoss() }
    }

    private fun instancePresenter() {
        // Built by hand from Injection. UserInteractor receives its own PushInteractor, a separate
        // instance from the one passed straight to the presenter, although both are built from the
        // same injected services.
        presenter = SettingsPresenter(
            this,
            AppSettingsInteractor(Injection.injectPreferences()),
            UserInteractor(
                Injection.injectPreferences(),
                Injection.injectUserRepository(),
                PushInteractor(
                    Injection.injectNotificationPushService(),
                    Injection.injectNotificationRepository(),
                    Injection.injectPreferences()
                ),
                Injection.injectCompatibilityRepository(),
                Injection.injectWebSocketService(),
                Injection.injectGroupRepository()
            ),
            ResourceInteractor(
                Injection.injectPreferences(),
                Injection.injectResourceRepository()
            ),
            PushInteractor(
                Injection.injectNotificationPushService(),
                Injection.injectNotificationRepository(),
                Injection.injectPreferences()
            ),
            NotificationInteractor(Injection.injectPreferences()),
            LocationInteractor(
                Injection.injectTravelRepository(),
                Injection.injectRouteRepository()
            ),
            Injection.injectPhoneNumberUtil()
        )
    }

    /**
     * Adapts a position callback to the two-method AdapterView listener; "nothing selected" is
     * ignored, so a spinner losing its selection reports nothing to the presenter.
     */
    private fun itemSelected(onSelected: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            onSelected(position)
        }
    }

    override fun exit() {
        activity?.let {
            // The session is gone, so the main screen under this sheet is closed as well.
            val intent = Intent(it, LoginSelectorActivity::class.java)
            // NEW_TASK together with CLEAR_TASK clears the current task before the login screen
            // starts, so Back cannot return to the signed-in screens. When the fragment is
            // detached, activity is null and nothing happens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            it.finish()
        }
    }

    override fun showError(message: String) {
        // Returns when detached because getString and Yalert.create both need an attached fragment
        // with a host.
        if (context == null || activity == null) return
        Yalert.create(this)
            .setBackgroundColor(R.color.yalert_error_background)
            .setTextColor(R.color.yalert_error_text)
            .setTitle(getString(R.string.alert_error))
            .setMessage(message)
            .show()
    }

    /**
     * Same as showError but with warning colours; used for the contacts permission, invalid phone
     * and missing emergency contact messages.
     */
    private fun showWarning(message: String) {
        if (context == null || activity == null) return
        Yalert.create(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    override fun showLogoutQuestion() {
        // requireActivity throws if the sheet is detached. The dialog cannot be cancelled, so the
        // user must pick a button, and each answer goes back to the presenter.
        AlertDialog.Builder(requireActivity())
            .setCancelable(false)
            .setTitle(getString(R.string.ModalEditProfileVC_close_session))
            .setMessage(getString(R.string.ModalEditProfileVC_close_session_question))
            .setPositiveButton(getString(R.string.ModalEditProfileVC_close_session)) { _, _ -> presenter.onConfirmLogout() }
            .setNegativeButton(getString(R.string.Common_cancelar)) { _, _ -> presenter.onCancelLogout() }
            .show()
    }

    /**
     * Called after the profile was saved: the menu header listens for this broadcast to show the
     * new name and bike.
     */
    override fun closeDialog() {
        context?.let {
            // setPackage limits delivery to receivers in this app's own package.
            it.sendBroadcast(Intent(Constant.BROADCAST_PROFILE_CHANGED).setPackage(it.packageName))
        }
        // The sheet is dismissed even when the context is already gone and the broadcast was
        // skipped.
        dismissAllowingStateLoss()
    }

    override fun showNotReachableError() {
        // The check is needed here as well as inside showError, because getString runs first and
        // throws when the fragment is not attached. The same applies to the other warning methods
        // below.
        if (context == null) return
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showName(name: String) {
        editName.setText(name)
    }

    override fun showEmail(email: String) {
        textEmail.text = email
    }

    override fun fillHealthInfo(info1: String, info2: String) {
        editHealthInfo1.setText(info1)
        editHealthInfo2.setText(info2)
    }

    /**
     * There are only two slots, so any position other than 0 maps to the second field: 1, 2 and -1
     * all give editContact2.
     */
    private fun contactField(position: Int): EditText = if (position == 0) editContact1 else editContact2

    override fun showContact(contact: String, position: Int) {
        // The end icon shows the slot's state: a remove icon when a contact is filled in, and a
        // search icon after clearContact.
        contactField(position).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_remove, 0)
        contactField(position).setText(contact)
    }

    override fun clearContact(position: Int) {
        contactField(position).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_search, 0)
        contactField(position).setText("")
    }

    override fun showContactsPermissionsError() {
        if (context == null) return
        showWarning(getString(R.string.ModalEditProfileVC_contact_permission))
    }

    /**
     * The presenter toggles the save button, so whether saving is allowed is decided there.
     */
    override fun disableSaveButton() {
        buttonSave.isEnabled = false
    }

    override fun enableSaveButton() {
        buttonSave.isEnabled = true
    }

    override fun openContacts() {
        // When detached, the call returns without checking or requesting anything.
        val activity = activity ?: return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
            readContacts()
        } else {
            // The answer reaches MainActivity, which hands it to MenuFragment and from there to
            // this sheet by this request code.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.READ_CONTACTS),
                Constant.REQUEST_PERMISSION_CONTACTS
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Constant.REQUEST_PERMISSION_CONTACTS) {
            // Only the first result is checked because only one permission is requested. An empty
            // array, as when the request is interrupted, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                readContacts()
            } else {
                presenter.onCancelContactsPermissions()
            }
        }
    }

    private fun readContacts() {
        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // with INTENT_PICK_CONTACT.
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), INTENT_PICK_CONTACT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a foreign request code stops here without calling the presenter,
        // so the slot keeps its previous value.
        if (requestCode != INTENT_PICK_CONTACT || resultCode != Activity.RESULT_OK) return
        val uri = data?.data
        val resolver = context?.contentResolver
        if (uri == null || resolver == null) {
            Timber.e("[SettingsSheetFragment::onActivityResult]: Data Uri is null")
            return
        }

        // These defaults stay empty when the contact row or its phone rows are missing; the
        // presenter is still called, so an empty phone reaches it as "".
        var name = ""
        var phone = ""
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // The contact's _ID links it to its rows in the phone data table, which are
                // queried next by CONTACT_ID.
                val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    arrayOf(id),
                    null
                )?.use { phones ->
                    // The last number of the contact is the one kept, as in the profile wizard.
                    while (phones.moveToNext()) {
                        phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    }
                }
            }
        }
        // Runs after both cursors are closed by use.
        presenter.onSelectContact(name, phone)
    }

    override fun showInvalidPhoneError() {
        if (context == null) return
        showWarning(getString(R.string.GroupsVC_invalid_phone))
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun showFillEmergencyContacts() {
        if (context == null) return
        showWarning(getString(R.string.Fields_must_select_emergency_contact))
    }

    /**
     * Shared by the three spinners: builds a plain text adapter over the list and hides that
     * spinner's progress bar. When the fragment is detached it returns before hiding the bar, so
     * the bar stays visible.
     */
    private fun populate(spinner: Spinner, items: ArrayList<String>, progressBar: ProgressBar) {
        val context = context ?: return
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        progressBar.visibility = View.GONE
    }

    override fun populateBikes(bikes: ArrayList<String>) {
        populate(spinnerBikes, bikes, progressBrand)
    }

    override fun showProgressBikes() {
        // Paired with populateBikes: the presenter shows the bar before loading, and populate
        // hides it once the list arrives; models and years follow the same pattern.
        progressBrand.visibility = View.VISIBLE
    }

    override fun selectBike(position: Int) {
        // The position indexes the list from the last populateBikes call, so it has to come after
        // that call to select the intended entry.
        spinnerBikes.setSelection(position)
    }

    override fun populateModels(models: ArrayList<String>) {
        populate(spinnerModel, models, progressModel)
    }

    override fun showProgressModels() {
        progressModel.visibility = View.VISIBLE
    }

    override fun selectModel(position: Int) {
        spinnerModel.setSelection(position)
    }

    override fun populateYears(years: ArrayList<String>) {
        populate(spinnerYear, years, progressYear)
    }

    override fun showProgressYears() {
        progressYear.visibility = View.VISIBLE
    }

    override fun selectYear(position: Int) {
        spinnerYear.setSelection(position)
    }

    override fun showAppSettings(notificationsEnabled: Boolean, screenOnEnabled: Boolean, nightModeEnabled: Boolean) {
        // Setting isChecked fires the checked-change listeners when the value differs from the
        // current state, so loading these values can call the presenter's toggle handlers.
        switchNotificationsEnabled.isChecked = notificationsEnabled
        switchScreenOnEnabled.isChecked = screenOnEnabled
        switchNightModeEnabled.isChecked = nightModeEnabled
    }

    override fun openTos() {
        activity?.let {
            // Shown on the activity's fragment manager rather than this fragment's child manager,
            // so the new sheet is not removed when this one is dismissed.
            WebviewSheetFragment.createInstance(getString(R.string.url_tos)).show(it.supportFragmentManager, "TAG")
        }
    }

    override fun openEctsSettings() {
        activity?.let {
            // The listener only logs, so closing the ECTS sheet does not reload anything in this
            // sheet.
            EctsSettingsSheetFragment.createInstance(object : EctsSettingsSheetFragment.EctsSettingsSheetListener {
                override fun onClose() {
                    Timber.i("[SettingsSheetFragment::openEctsSettings]: ECTS settings closed")
                }
            }).show(it.supportFragmentManager, "TAG")
        }
    }

    /**
     * Settings were just saved: the screen-on flag applies to the hosting activity right away.
     */
    override fun resume() {
        // keepScreenOn receives a new AppSettingsInteractor over the same injected preferences, so
        // it reads whatever was stored by the save.
        activity?.keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
    }
}
