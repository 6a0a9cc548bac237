/*
 * Runs a five-step profile editor in which a presenter decides which step to show and this
 * activity carries out its view calls. Each step is a fragment swapped into one container, and the
 * fragment last swapped in is kept in currentSection. Most view calls are routed to that fragment
 * by checking its runtime type, and are dropped when a different step is showing. The activity
 * also handles platform work: permission prompts, the camera, gallery and contact pickers. Their
 * results come back through onActivityResult and onRequestPermissionsResult and are turned into
 * presenter callbacks. Views are bound before the presenter is built and initialized, so any view
 * call made during init finds its fields set.
 */
package com.drareza.view.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.EditProfileContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.ResourceInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.EditProfilePresenter
import com.drareza.service.Injection
import com.drareza.util.createImageFile
import com.drareza.util.resizeBitmap
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.fragment.EditProfileAppFragment
import com.drareza.view.fragment.EditProfileContactsFragment
import com.drareza.view.fragment.EditProfileInfoFragment
import com.drareza.view.fragment.EditProfilePhoneFragment
import com.drareza.view.fragment.EditProfileProfileFragment
import de.hdodenhof.circleimageview.CircleImageView
import es.dalvavan.yalert.Yalert
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import timber.log.Timber

/**
 * Serves as the presenter's view: the presenter drives step order, button state and dialogs, while
 * this class only renders and forwards user input back through presenter methods.
 */
class EditProfileActivity : AppCompatActivity(), EditProfileContract.IView {

    /**
     * Assigned in instancePresenter after bindViews; the click lambdas set in bindViews read it
     * only when tapped, by which point onCreate has finished assigning it.
     */
    lateinit var presenter: EditProfileContract.IPresenter

    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult;
     * the camera permission request itself uses Constant.REQUEST_PERMISSION_CAMERA.
     */
    private val INTENT_PICK_CONTACT = 1100
    private val REQUEST_PERMISSIONS_CONTACT = 1200
    private val REQUEST_PERMISSIONS_CAMERA = 1300
    private val REQUEST_TAKE_PHOTO = 1400
    private val REQUEST_PICK_PHOTO = 1500

    /**
     * The fragment passed to the latest replaceFragment call, or null before any step is shown;
     * all per-step dispatch below reads this rather than asking the fragment manager.
     */
    var currentSection: Fragment? = null

    /**
     * Set by openCamera to the file the camera app writes into, read back when REQUEST_TAKE_PHOTO
     * returns, then overwritten by saveImage with the resized copy.
     */
    private var tempPictureFile: File? = null

    lateinit var container: FrameLayout
    lateinit var buttonNextStep: ImageView

    /**
     * Step dots by index: 0 profile, 1 contacts, 2 app settings, 3 phone, 4 additional info, as
     * passed to updateIndicators by the show methods.
     */
    lateinit var indicator0: ImageView
    lateinit var indicator1: ImageView
    lateinit var indicator2: ImageView
    lateinit var indicator3: ImageView
    lateinit var indicator4: ImageView

    /**
     * Only the profile step shows the intro header; every other step hides it and shows the resume
     * header with name, bike and phone.
     */
    lateinit var layoutHeaderResume: ConstraintLayout
    lateinit var layoutHeaderIntro: RelativeLayout

    lateinit var exitButton: TextView
    lateinit var buttonBack: ImageView
    lateinit var textUsername: TextView
    lateinit var textMotorbike: TextView
    lateinit var headerProfilePicture: CircleImageView

    lateinit var textPhone: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_editprofile)

        bindViews()

        // Must follow bindViews, since presenter.init runs inside and may reach the lateinit
        // views.
        instancePresenter()
    }

    private fun instancePresenter() {
        // Two separate PushInteractor instances are built from the same injected services, one
        // nested inside UserInteractor and one passed directly to the presenter.
        presenter = EditProfilePresenter(
            this,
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
            AppSettingsInteractor(
                Injection.injectPreferences()
            ),
            ResourceInteractor(
                Injection.injectPreferences(),
                Injection.injectResourceRepository()
            ),
            Injection.injectPhoneNumberUtil(),
            NotificationInteractor(
                Injection.injectPreferences()
            ),
            PushInteractor(
                Injection.injectNotificationPushService(),
                Injection.injectNotificationRepository(),
                Injection.injectPreferences()
            )
        )
        // Called only after presenter is assigned, so callbacks from init back into this view can
        // already reach the presenter field.
        presenter.init()
    }

    private fun bindViews() {
        container = findViewById(R.id.layoutContainer)
        buttonNextStep = findViewById(R.id.buttonNextStep)

        indicator0 = findViewById(R.id.indicator0)
        indicator1 = findViewById(R.id.indicator1)
        indicator2 = findViewById(R.id.indicator2)
        indicator3 = findViewById(R.id.indicator3)
        indicator4 = findViewById(R.id.indicator4)

        layoutHeaderResume = findViewById(R.id.layoutHeaderResume)
        layoutHeaderIntro = findViewById(R.id.layoutHeaderIntro)

        buttonBack = findViewById(R.id.buttonBack)

        textUsername = findViewById(R.id.textUsername)
        textMotorbike = findViewById(R.id.textMotorbike)
        headerProfilePicture = findViewById(R.id.headerProfilePicture)

        textPhone = findViewById(R.id.textPhone)

        exitButton = findViewById(R.id.exitButton)
        // Each listener forwards straight to the presenter; the back button shares
        // presenter.onBackPressed with the system back key.
        exitButton.setOnClickListener { presenter.onExitClick() }

        buttonNextStep.setOnClickListener { presenter.onNextStepClick() }
        buttonBack.setOnClickListener { presenter.onBackPressed() }
    }

    /**
     * forwardTransition only picks the slide direction in replaceFragment; the step, dot and
     * header are set the same either way.
     */
    override fun showEditProfile(forwardTransition: Boolean) {
        replaceFragment(EditProfileProfileFragment(), forwardTransition)

        updateIndicators(0)

        layoutHeaderIntro.visibility = View.VISIBLE
        layoutHeaderResume.visibility = View.GONE
    }

    override fun showEditContacts(forwardTransition: Boolean) {
        replaceFragment(EditProfileContactsFragment(), forwardTransition)

        updateIndicators(1)

        layoutHeaderIntro.visibility = View.GONE
        layoutHeaderResume.visibility = View.VISIBLE
    }

    override fun showAdditionalInfo(forwardTransition: Boolean) {
        replaceFragment(EditProfileInfoFragment(), forwardTransition)

        // The additional info step fills the last dot (4), although it is not the last show method
        // listed; dot order follows the presenter's step order.
        updateIndicators(4)

        layoutHeaderIntro.visibility = View.GONE
        layoutHeaderResume.visibility = View.VISIBLE
    }

    override fun showAppConfig(forwardTransition: Boolean) {
        replaceFragment(EditProfileAppFragment(), forwardTransition)

        updateIndicators(2)

        layoutHeaderIntro.visibility = View.GONE
        layoutHeaderResume.visibility = View.VISIBLE
    }

    override fun showPhoneLayout(forwardTransition: Boolean) {
        replaceFragment(EditProfilePhoneFragment(), forwardTransition)

        updateIndicators(3)

        layoutHeaderIntro.visibility = View.GONE
        layoutHeaderResume.visibility = View.VISIBLE
    }

    override fun showPhoneCodeLayout() {
        // With no step loaded yet, nothing is shown, not even the phone step.
        if (currentSection == null) {
            Timber.e("[EditProfileActivity::populateBikes]: Current section not loaded")
            return
        }

        val section = currentSection
        if (section is EditProfilePhoneFragment) {
            // Already on the phone step: the code layout is revealed in place. From any other step
            // the call moves forward to the phone step without revealing the code layout.
            section.showLayoutCode()
        } else {
            showPhoneLayout(true)
        }
    }

    override fun hidePhoneCodeLayout() {
        // No effect unless the phone step is current.
        val section = currentSection
        if (section is EditProfilePhoneFragment) {
            section.hideLayoutCode()
        }
    }

    override fun onBackPressed() {
        // The system back key is handed to the presenter and super is not called, so the fragment
        // back stack is never popped here; the presenter picks the previous step and calls a show
        // method with forwardTransition false.
        presenter.onBackPressed()
    }

    @Throws(IOException::class)
    private fun saveImage(bitmap: Bitmap) {
        //convert it to byte array
        val bytes = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 80 in memory before anything touches disk.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        val imageInByte = bytes.toByteArray()

        //generate image file on app temp directory
        val file = createImageFile()
        // tempPictureFile now refers to this new file (or null if creation failed), no longer to
        // the camera's original capture.
        tempPictureFile = file

        //write byte array to file
        file?.let {
            // The stream is closed even when the write fails (e.g. storage full); the failure is
            // shown instead of escaping onActivityResult, and the presenter is not told.
            try {
                // If createImageFile returned null, the let block is skipped, so nothing is
                // written and the presenter is never told.
                FileOutputStream(file).use { stream -> stream.write(imageInByte) }
            } catch (e: IOException) {
                showError(e.message ?: getString(R.string.Common_error))
                return
            }

            // Reached only after a successful write, so the presenter always receives a complete
            // file.
            presenter.onSelectPicture(file)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The camera app has written its full-size photo into tempPictureFile; it is shrunk with
        // the BITMAP_MAX_SIZE and BITMAP_MAX_QUALITY constants and saved again. A cancelled
        // capture falls through every branch and does nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            tempPictureFile?.let {
                saveImage(resizeBitmap(it, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY))
            }
        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            // A gallery result without a URI, or a URI the resolver cannot open, is ignored
            // silently.
            data?.data?.let { uri ->
                contentResolver.openInputStream(uri)?.let {
                    saveImage(resizeBitmap(it, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY))
                }
            }
        } else if (requestCode == INTENT_PICK_CONTACT) {
            //INTENT_PICK_CONTACT
            if (resultCode == Activity.RESULT_OK) {
                // Only OK results are handled for the contact picker; a cancel does nothing and
                // the presenter is not called.
                if (data != null) {
                    // gets the ContentResolver so we can query the provider
                    val cr = contentResolver
                    // the URI of the data table
                    val uri = data.data!!

                    // If the contact query returns no row, these empty strings are what the
                    // presenter receives.
                    var phoneNo = ""
                    var name = ""

                    // query the table with the URI that points to the contacts data
                    val cursor = cr.query(uri, null, null, null, null)!!
                    // Only the first row of the picked contact's query is used.
                    if (cursor.moveToFirst()) {
                        // retrieve the contact's _ID value
                        val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                        // retrieve the contact's display name
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                        // query the data table for the phone number with the _ID of the contact
                        val phones = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                            null,
                            null
                        )!!
                        // catch each returned row
                        while (phones.moveToNext()) {
                            // retrieve the phone number
                            phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            // retrieve the phone type,
                            val phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))

                        }   // end while loop
                        // The inner cursor is closed only on the path where the contact row was
                        // found.
                        phones.close()
                    }   // end if cursor move to first
                    cursor.close()

                    // return the contact name and its last phone number
                    presenter.onSelectedContact(name, phoneNo)
                } else {
                    //log an error
                    Timber.e("[EditProfileActivity::onActivityResult]: Data Uri is null")
                }
            }
        }
    }

    override fun hideKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        // Flag 0 asks for the keyboard to be hidden with no extra conditions.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Only the profile step has a username field, so other steps ignore this.
     */
    override fun hideUsernameKeyboard()  {
        val section = currentSection
        if (section is EditProfileProfileFragment) {
            section.hideKeyboard()
        }
    }

    /**
     * The bike, model and year lists reach the profile step only; if the user has moved on, the
     * data is dropped.
     */
    override fun populateBikes(bikes: ArrayList<String>) {
        val section = currentSection
        if (section is EditProfileProfileFragment) {
            section.populateBikes(bikes)
        }
    }

    override fun populateModels(models: ArrayList<String>) {
        val section = currentSection
        if (section is EditProfileProfileFragment) {
            section.populateModels(models)
        }
    }

    override fun populateYears(years: ArrayList<String>) {
        val section = currentSection
        if (section is EditProfileProfileFragment) {
            section.populateYears(years)
        }
    }

    /**
     * Precondition: whenever a section is loaded it must be the contacts step, because the cast is
     * not checked and any other step makes it throw.
     */
    override fun showContact(name: String, contactId: Int) {
        val section = currentSection
        if (section != null) {
            (section as EditProfileContactsFragment).fillContact(name, contactId)
        }
    }

    override fun clearContact(contactId: Int) {
        val section = currentSection
        if (section != null) {
            (section as EditProfileContactsFragment).clearContact(contactId)
        }
    }

    /**
     * Same unchecked cast as showContact, here assuming the phone step is current.
     */
    override fun focusCode(codeId: Int) {
        val section = currentSection
        if (section != null) {
            (section as EditProfilePhoneFragment).focusCode(codeId)
        }
    }

    /**
     * Both back styles reuse the same button and only swap its drawable; the presenter chooses
     * which one each step gets.
     */
    override fun showBackButtonAsArrow() {
        buttonBack.setImageResource(R.drawable.ic_arrow_left)
        buttonBack.visibility = View.VISIBLE
    }

    override fun showBackButtonAsCross() {
        buttonBack.setImageResource(R.drawable.ic_cross)
        buttonBack.visibility = View.VISIBLE
    }

    override fun hideBackButton() {
        // INVISIBLE rather than GONE keeps the button's space so the header does not shift between
        // steps.
        buttonBack.visibility = View.INVISIBLE
    }

    /**
     * Unchecked cast: the phone step must be current whenever a section is loaded.
     */
    override fun hidePhoneCodeKeyboard() {
        val section = currentSection
        if (section != null) {
            (section as EditProfilePhoneFragment).hidePhoneCodeKeyboard()
        }
    }

    /**
     * Forward: the new step slides in from the right and the old one leaves left, with the pop
     * animations mirrored. Backward swaps both pairs so the motion runs the other way.
     */
    private fun replaceFragment(newFragment: Fragment, forwardTransition: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()

        if (forwardTransition) {
            transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        } else {
            transaction.setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
        }

        transaction.replace(R.id.layoutContainer, newFragment)
        // Each step change is pushed on the back stack, though the back key goes to the presenter
        // rather than popping it.
        transaction.addToBackStack(null)

        // commit only schedules the transaction, yet currentSection is set at once, so dispatch
        // targets the new step before its fragment is attached.
        transaction.commit()

        currentSection = newFragment
    }

    /**
     * Values outside 0 to 4 match no branch, so after updateIndicators every dot stays empty.
     */
    private fun fillIndicator(screen: Int) {
        when (screen) {
            0 -> indicator0.setImageDrawable(getDrawable(R.drawable.indicator_fill))
            1 -> indicator1.setImageDrawable(getDrawable(R.drawable.indicator_fill))
            2 -> indicator2.setImageDrawable(getDrawable(R.drawable.indicator_fill))
            3 -> indicator3.setImageDrawable(getDrawable(R.drawable.indicator_fill))
            4 -> indicator4.setImageDrawable(getDrawable(R.drawable.indicator_fill))
        }
    }

    private fun emptyIndicators() {
        indicator0.setImageDrawable(getDrawable(R.drawable.indicator_empty))
        indicator1.setImageDrawable(getDrawable(R.drawable.indicator_empty))
        indicator2.setImageDrawable(getDrawable(R.drawable.indicator_empty))
        indicator3.setImageDrawable(getDrawable(R.drawable.indicator_empty))
        indicator4.setImageDrawable(getDrawable(R.drawable.indicator_empty))
    }

    /**
     * Clears all five dots first, so exactly one dot is filled per step, e.g. moving from step 3
     * back to 1 empties dot 3.
     */
    private fun updateIndicators(screen: Int) {
        emptyIndicators()
        fillIndicator(screen)
    }

    /**
     * Both a grey tint and isClickable false are applied, so the button looks disabled and ignores
     * taps until enableContinueButton restores the accent tint.
     */
    override fun disableContinueButton() {
        buttonNextStep.setColorFilter(ContextCompat.getColor(this, R.color.disabledColor))
        buttonNextStep.isClickable = false
    }

    override fun enableContinueButton() {
        buttonNextStep.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent))
        buttonNextStep.isClickable = true
    }

    override fun showHeaderName(name: String) {
        textUsername.text = name
    }

    override fun showHeaderBike(bike: String) {
        textMotorbike.text = bike
    }

    /**
     * Prefix and number are pushed only while the phone step is showing.
     */
    override fun showDefaultPhonePrefix(locale: String) {
        val section = currentSection
        if (section is EditProfilePhoneFragment) {
            section.showDefaultPhonePrefix(locale)
        }
    }

    override fun showPhoneNumber(phone: String) {
        val section = currentSection
        if (section is EditProfilePhoneFragment) {
            section.showPhoneNumber(phone)
        }
    }

    override fun hidePhoneInHeader() {
        // INVISIBLE keeps the header layout steady while the phone is hidden.
        textPhone.visibility = View.INVISIBLE
    }

    override fun showPhoneInHeader() {
        textPhone.visibility = View.VISIBLE
    }

    override fun showName(name: String) {
        // Goes through getProfileStepFragment, which logs and returns null when another step is
        // current.
        getProfileStepFragment()?.showName(name)
    }

    /**
     * Warnings use the custom warning colors; showError uses the library's error style with the
     * same title.
     */
    private fun showWarning(message: String) {
        Yalert.create(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    override fun showError(message: String) {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message).show()
    }

    override fun selectBike(position: Int) {
        getProfileStepFragment()?.selectBike(position)
    }

    override fun selectModel(position: Int) {
        getProfileStepFragment()?.selectModel(position)
    }

    override fun selectYear(position: Int) {
        getProfileStepFragment()?.selectYear(position)
    }

    override fun showNotCompletedStep() {
        // Uses a literal message instead of a string resource, so it is not localized like the
        // other alerts.
        showError("No has completado la secci\u00f3n.")
    }

    /**
     * Each step getter returns the step only when it is current; otherwise it logs and returns
     * null, so callers using ?. do nothing.
     */
    private fun getProfileStepFragment(): EditProfileProfileFragment? {
        val section = currentSection
        return if (section is EditProfileProfileFragment) {
            section
        } else {
            Timber.e("[EditProfileActivity::getProfileStepFragment]: An operation in Edit Profile > First Step has been called without fragment loaded.")
            null
        }
    }

    private fun getAppSettingStepFragment(): EditProfileAppFragment? {
        val section = currentSection
        return if (section is EditProfileAppFragment) {
            section
        } else {
            Timber.e("[EditProfileActivity::getAppSettingStepFragment]: An operation in Edit Profile > App Settings Step has been called without fragment loaded.")
            null
        }
    }

    private fun getHealthInfoStepFragment(): EditProfileInfoFragment? {
        val section = currentSection
        return if (section is EditProfileInfoFragment) {
            section
        } else {
            Timber.e("[EditProfileActivity::getHealthInfoStepFragment]: An operation in Edit Profile > Info Settings Step has been called without fragment loaded.")
            null
        }
    }

    private fun getPhoneStepFragment(): EditProfilePhoneFragment? {
        val section = currentSection
        return if (section is EditProfilePhoneFragment) {
            section
        } else {
            Timber.e("[EditProfileActivity::getPhoneStepFragment]: An operation in Edit Profile > Info Settings Step has been called without fragment loaded.")
            null
        }
    }

    override fun showProgressBikes() {
        getProfileStepFragment()?.showProgressBikes()
    }

    override fun showProgressModels() {
        getProfileStepFragment()?.showProgressModels()
    }

    override fun showProgressYears() {
        getProfileStepFragment()?.showProgressYears()
    }

    override fun showAppSettings(notificationsEnabled: Boolean, screenOnEnabled: Boolean) {
        // The two flags reach the app settings step only while it is current.
        getAppSettingStepFragment()?.showAppSettings(notificationsEnabled, screenOnEnabled)
    }

    override fun showConfirmPhoneDialog(phone: String) {
        // The number is placed into the title string; only the positive button reports back, while
        // the negative one just closes so the user can edit the number.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.EditProfileView4_validation_phone_title, phone))
            .setMessage(getString(R.string.EditProfileView4_validation_phone_message))
            .setPositiveButton(
                getString(R.string.Common_yes_continue)
            ) { _, _ -> presenter.onConfirmPhoneClick() }
            .setNegativeButton(
                getString(R.string.Common_editar)
            ) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun updatePhoneNumberInHeader(phone: String) {
        textPhone.text = phone
    }

    override fun showHealthInfo(healthInfo1: String, healthInfo2: String) {
        getHealthInfoStepFragment()?.showHealthInfo(healthInfo1, healthInfo2)
    }

    override fun openContacts() {
        // The picker opens only after the permission check passes; otherwise the result comes back
        // through onRequestPermissionsResult.
        checkContactsPermissions()
    }

    private fun readContacts() {
        // creates a new intent for picking a contact
        val contactPickerIntent = Intent(
            Intent.ACTION_PICK,
            // the desired URI for the PICK intent, i.e. the contact list
            ContactsContract.Contacts.CONTENT_URI
        )
        startActivityForResult(contactPickerIntent, INTENT_PICK_CONTACT)
    }

    private fun checkContactsPermissions() {
        // Only an explicit DENIED status triggers the request; any other status goes straight to
        // the picker.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_DENIED
        ) {
            // Permission is not granted
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_CONTACTS),
                REQUEST_PERMISSIONS_CONTACT
            )
        } else {
            // Permission has already been granted
            readContacts()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS_CONTACT) {
            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied, and the presenter is told.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                readContacts()
            } else {
                // Permission denied
                presenter.onCancelContactsPermissions()
            }
        } else if (requestCode == Constant.REQUEST_PERMISSION_CAMERA) {
            // A camera denial is ignored: no message, no presenter call.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                presenter.onOpenCamera()
            }
        }
    }

    override fun requestCameraPermissions() {
        val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the system asks for a rationale, so the explanation dialog
            // runs first and re-requests only if the user accepts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            ) {
                showExplanation()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
            }
        } else {
            // With permission already held, control returns to the presenter instead of opening
            // the camera directly.
            presenter.onOpenCamera()
        }
    }

    private fun showExplanation() {
        // Cancel passes a null listener, so declining just closes the dialog and no request is
        // made.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.Fields_camera_permission))
            .setPositiveButton(getString(R.string.Common_aceptar)) { _, _ ->
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
            }
            .setNegativeButton(getString(R.string.Common_cancelar), null)
            .create()
            .show()
    }

    override fun showContactsPermissionsError() {
        showWarning(getString(R.string.ModalEditProfileVC_contact_permission))
    }

    override fun navToMain() {
        // Plain forward navigation; the editor finishes so back does not return to it.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun navToOnboarding() {
        val intent = Intent(this, OnboardingActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so onboarding becomes the
        // only screen left.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun openCamera() {
        // If no app can handle the capture intent, or the file cannot be created, nothing starts
        // and no result arrives.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = createImageFile()

            // Stored before launch because the camera result carries no data; onActivityResult
            // finds the photo only through this field.
            tempPictureFile = photoFile

            photoFile?.let {
                // The FileProvider authority is the package name, so a provider with that
                // authority must be declared for this to resolve.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    packageName,
                    it
                )

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    override fun openGallery() {
        // Any image type is accepted through a chooser; the picked URI returns under
        // REQUEST_PICK_PHOTO.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                intent,
                getString(R.string.pick_image)
            ),
            REQUEST_PICK_PHOTO
        )
    }

    private fun setPicture(file: File, imageView: ImageView) {
        // Get the dimensions of the View
        val targetW: Int = if (imageView.width == 0) {
            1
        } else {
            imageView.width
        }
        val targetH: Int = if (imageView.height == 0) {
            1
        } else {
            imageView.height
        }

        val bmOptions = BitmapFactory.Options().apply {
            // Get the dimensions of the bitmap
            inJustDecodeBounds = true
            // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeFile(file.absolutePath, this)

            val photoW: Int = outWidth
            val photoH: Int = outHeight

            // Determine how much to scale down the image
            val scaleFactor: Int = Math.min(photoW / targetW, photoH / targetH)

            // Decode the image file into a Bitmap sized to fill the View
            inJustDecodeBounds = false
            inSampleSize = scaleFactor
            inPurgeable = true
        }

        // If decoding fails the view keeps its previous image.
        BitmapFactory.decodeFile(file.absolutePath, bmOptions)?.also { bitmap ->
            imageView.setImageBitmap(bitmap)
        }
    }

    override fun showPicture(file: File) {
        // The header avatar and the profile step's own picture are updated together from the same
        // file.
        setPicture(file, headerProfilePicture)
        getProfileStepFragment()?.showPicture(file)
    }

    override fun showPicture(url: String) {
        Glide.with(this)
            .load(getString(R.string.config_resources) + url)
            .into(headerProfilePicture)
        getProfileStepFragment()?.showPicture(url)
    }

    override fun showPictureSourceDialog() {
        val options =
            arrayOf(
                getString(R.string.Fields_take_image_camera),
                getString(R.string.Fields_take_image_gallery),
                getString(R.string.Common_cancelar)
            )
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(
            getString(R.string.source_image))
            .setItems(options) { dialog, which ->
                when (which) {
                    0 -> {
                        presenter.onOpenCameraClick()
                    }

                    1 -> {
                        presenter.onOpenGalleryClick()
                    }

                    2 -> {
                        dialog?.dismiss()
                    }
                }
            }
            .show()
    }

    override fun clearDigit(digit: Int) {
        getPhoneStepFragment()?.clearDigit(digit)
    }

    override fun showFillEmergencyContacts() {
        // Same warning style as showWarning, with a fixed emergency contact message.
        Yalert.create(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(getString(R.string.Fields_must_select_emergency_contact))
            .setTextColor(R.color.alert_warning_text_color)
            .show()
    }

    override fun showLogoutQuestion() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(getString(R.string.ModalEditProfileVC_close_session))
            .setMessage(getString(R.string.ModalEditProfileVC_close_session_question))
            .setPositiveButton(getString(R.string.ModalEditProfileVC_close_session)) { _, _ -> presenter.onConfirmLogout() }
            .setNegativeButton(getString(R.string.Common_cancelar)) { dialog, _ ->
                presenter.onCancelLogout()
                dialog.dismiss()
            }
            .show()
    }

    override fun navToLogin() {
        // Unlike navToOnboarding, no task flags are set; only this activity is finished.
        startActivity(Intent(this, LoginSelectorActivity::class.java))
        finish()
    }

    override fun showInvalidPhoneError() {
        // The warning is shown only when an application context exists.
        if (applicationContext != null) {
            showWarning(getString(R.string.GroupsVC_invalid_phone))
        }
    }
}
