/*
 * Bottom-sheet form that collects a user's personal details and document photos and forwards each
 * edit to an InsuranceFormContract presenter, which answers back through the IView methods. Views
 * are bound first, then the presenter is built and initialised, so any fillData or fillPhotos call
 * made during init finds its widgets ready. Photos come from the camera or the gallery and reach
 * the presenter through onActivityResult. The photo is resized, re-encoded as JPEG into a fresh
 * temp file and then handed to the presenter. tempPictureFile is the state shared between
 * openCamera, onActivityResult and saveImage. The sheet always closes through navBack or success,
 * which broadcast an unchanged or changed result before dismissing.
 */
package com.drareza.view.fragment

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.InsuranceFormContract
import com.drareza.model.entity.ImageArchive
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.InsuranceFormPresenter
import com.drareza.service.Injection
import com.drareza.util.DatePickerListener
import com.drareza.util.Dater
import com.drareza.util.Yaloader
import com.drareza.util.createImageFile
import com.drareza.util.resizeBitmap
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.PhotoAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import es.dalvavan.yalert.Yalert

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

import timber.log.Timber

/**
 * The view half of the form's contract: it renders what the presenter asks for and reports every
 * field edit, click and picked photo back to it.
 */
class InsuranceFormSheetFragment : BottomSheetDialogFragment(), InsuranceFormContract.IView {
    /**
     * Only forwarded in the success broadcast; premium and qr also go to the presenter on
     * continue.
     */
    private var duration : Int = 0
    private var premium: Int = 0
    private var qr : Boolean = false

    /**
     * Root view from onCreateView; bindViews dereferences it with !!, so it must be set before
     * that call.
     */
    private var fragmentView: View? = null
    /**
     * Created in instancePresenter, which runs after bindViews, so view listeners must only touch
     * it from callbacks, never while binding.
     */
    internal lateinit var presenter: InsuranceFormContract.IPresenter

    lateinit var editDni : EditText
    lateinit var editDob : EditText
    lateinit var editGender : Spinner
    lateinit var editCountry : EditText
    lateinit var editProvince : EditText
    lateinit var editCity : EditText
    lateinit var editPostalCode : EditText
    lateinit var editAddress : EditText
    lateinit var documentation: LinearLayout
    lateinit var buttonClose : ImageView
    lateinit var buttonContinue : TextView

    lateinit var photos: RecyclerView
    /**
     * Request codes that tell camera results from gallery results in onActivityResult.
     */
    private val REQUEST_TAKE_PHOTO = 1000
    private val REQUEST_PICK_PHOTO = 1100

    /**
     * Holds the camera's output file between openCamera and onActivityResult; saveImage later
     * replaces it with the re-encoded copy.
     */
    private var tempPictureFile: File? = null

    companion object {
        /**
         * Sets the fields directly on the new instance; they are read in bindViews,
         * onContinueClick and success, so they must be set before the sheet is shown.
         */
        fun createInstance(premium: Int, duration: Int, qr: Boolean): InsuranceFormSheetFragment {
            val fragment = InsuranceFormSheetFragment()
            fragment.premium = premium
            fragment.duration = duration
            fragment.qr = qr
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_insuranceform_sheet, container, false).also { fragmentView = it }
    }

    /**
     * Binding comes before instancePresenter because presenter.init may call back into fillData or
     * fillPhotos, which use the bound views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        instancePresenter()

        // Expand the bottom sheet fully once it has been laid out
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the expansion run once, on the first layout
                // pass only.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // design_bottom_sheet is the container the Material bottom-sheet dialog wraps the
                // content in; forcing STATE_EXPANDED opens the sheet at full height instead of its
                // collapsed peek height.
                val layout = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(layout!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

            }
        })
        ViewCompat.setTranslationZ(view, 2.1474831E9f)
        // With isCancelable false the dialog does not close itself on back or outside touch, so
        // the back key is sent to the presenter instead.
        setupBackPressListener()
        isCancelable = false

        this.fragmentView = view
    }

    /**
     * The root view must be focusable and focused, otherwise it receives no key events and the
     * back listener never fires.
     */
    private fun setupBackPressListener() {
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        // Returning true consumes the back key so nothing else handles it; other keys pass
        // through.
        view?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                presenter.onBackClick()
                true
            } else {
                false
            }
        }
    }

    /**
     * Hides any loader still shown by showProgress before the view is torn down.
     */
    override fun onDestroyView() {
        hideProgress()
        super.onDestroyView()
    }

    private fun bindViews() {
        editDni = fragmentView!!.findViewById(R.id.editDni)
        editDob = fragmentView!!.findViewById(R.id.editDob)
        editGender = fragmentView!!.findViewById(R.id.editGender)
        editCountry = fragmentView!!.findViewById(R.id.editCountry)
        editProvince = fragmentView!!.findViewById(R.id.editProvince)
        editCity = fragmentView!!.findViewById(R.id.editCity)
        editPostalCode = fragmentView!!.findViewById(R.id.editPostalCode)
        editAddress = fragmentView!!.findViewById(R.id.editAddress)
        buttonClose = fragmentView!!.findViewById(R.id.buttonClose)
        documentation = fragmentView!!.findViewById(R.id.documentation)
        // Relies on premium already being set by createInstance; for this premium value the
        // documentation section is hidden.
        if (premium == PremiumPage.PREMIUM_SILVER) {
            documentation.visibility = View.GONE
        }
        buttonContinue = fragmentView!!.findViewById(R.id.buttonContinue)
        photos = fragmentView!!.findViewById(R.id.photos)
        photos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        buttonClose.setOnClickListener{
            presenter.onBackClick()
        }

        // Installs the live continue listener from the start; the presenter can swap it out later
        // through disableContinueButton.
        enableContinueButton()

        // The date of birth is chosen from a picker, not typed; the presenter receives the raw
        // numbers and answers with showDob.
        editDob.setOnClickListener {
            showDatePickerDialog(object: DatePickerListener {
                override fun onDateSelected(year: Int, month: Int, day: Int) {
                    presenter.onDateOfBirthChanged(year, month, day)
                }
            })
        }
        // Each text field reports its full text on every keystroke, so the presenter always holds
        // the current value; setText calls in fillData trigger these watchers too.
        editAddress.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onAddressChanged(it.toString())
                }
            }

        })
        editCity.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onCityChanged(it.toString())
                }
            }

        })
        editPostalCode.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onPostalCodeChanged(s.toString())
                }
            }
        })

        editDni.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onDniChanged(s.toString())
                }
            }

        })
        editCountry.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onCountryChanged(it.toString())
                }
            }

        })
        editProvince.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter.onProvinceChanged(it.toString())
                }
            }

        })

        // Reports the spinner position, not the item's text, so the presenter's gender values
        // follow the order of the spinner's entries.
        editGender.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                presenter.onSelectGender(position)
            }

        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Builds the presenter and its interactors from Injection by hand, then calls init, which
     * starts the presenter's work on this view.
     */
    private fun instancePresenter() {
       presenter = InsuranceFormPresenter(this,
                UserInteractor(
                        Injection.injectPreferences(), Injection.injectUserRepository(),
                        PushInteractor(Injection.injectNotificationPushService(),
                                Injection.injectNotificationRepository(),
                                Injection.injectPreferences()), Injection.injectCompatibilityRepository(),
                        Injection.injectWebSocketService(), Injection.injectGroupRepository()))
        presenter.init()
    }

    /**
     * Cancel path: broadcasts that the form did not change, with no extras, then dismisses.
     */
    override fun navBack() {
        if(context != null) {
            val intent = Intent(Constant.BROADCAST_INSURANCE_FORM_NOT_CHANGED)
            context!!.sendBroadcast(intent)
        }
        closeDialog()
    }

    /**
     * dismissAllowingStateLoss lets the sheet close even after the host has saved its state, where
     * a plain dismiss would throw.
     */
    override fun closeDialog() {
        dismissAllowingStateLoss()
    }

    /**
     * getString needs the fragment attached, so the alert is skipped when there is no context or
     * activity.
     */
    override fun showWarning(message: String) {
        if (context == null || activity == null) {
            return
        }

        Yalert.create(this)
                .setBackgroundColor(R.color.alert_warning_color)
                .setTextColor(R.color.alert_warning_text_color)
                .setTitle(getString(R.string.alert_warning))
                .setMessage(message)
                .show()
    }

    override fun showError(message: String) {
        if (context == null || activity == null) {
            return
        }

        Yalert.create(this)
                .setBackgroundColor(R.color.yalert_error_background)
                .setTextColor(R.color.alert_warning_text_color)
                .setTitle(getString(R.string.alert_error))
                .setMessage(message)
                .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun hideProgress() {
        if(activity != null) {
            Timber.i("hideProgress")
            Yaloader.hide(this)
        }
    }

    override fun showProgress() {
        if(activity != null) {
            Yaloader.show(this)
        }
    }

    /**
     * Replaces the listener with a no-op instead of disabling the view, so taps still register but
     * do nothing until enableContinueButton puts the real listener back.
     */
    override fun disableContinueButton() {
        buttonContinue.setOnClickListener {  }
    }

    override fun enableContinueButton() {
        buttonContinue.setOnClickListener {
            presenter.onContinueClick(premium, qr)
        }
    }

    override fun showParseError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showMandatoryFieldsError() {
        showWarning(getString(R.string.Field_mandatory_fields))
    }

    /**
     * Opens a spinner-style date picker that starts at today and passes the picked year, month and
     * day to the listener.
     */
    private fun showDatePickerDialog( listener  : DatePickerListener) {
        // java.util.Date getters: the year counts from 1900, so 1900 is added, and the month is
        // zero-based, which matches the picker's months (minDate uses 0 for January).
        val currentDate = Dater.getCurrentDate()
        activity?.let {
            SpinnerDatePickerDialogBuilder()
                    .context(it)
                    .callback(object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                            listener.onDateSelected(year, monthOfYear, dayOfMonth)
                        }
                    })
                    .showDaySpinner(true)
                    // Date.year counts from 1900
                    .defaultDate(currentDate.year + 1900, currentDate.month, currentDate.date)
                    .maxDate(2050, 11, 1)
                    .minDate(1900, 0, 1)
                    .build()
                    .show()
        }
    }

    /**
     * Success path: broadcasts the changed result with premium, duration and qr as extras, so the
     * receiver knows which option was confirmed, then dismisses.
     */
    override fun success() {
        if(context != null) {
            val intent = Intent(Constant.BROADCAST_INSURANCE_FORM_CHANGED)
            intent.putExtra("premium", premium)
            intent.putExtra("duration", duration)
            intent.putExtra("qr", qr)
            context!!.sendBroadcast(intent)
        }
        closeDialog()
    }

    /**
     * Null strings clear their field; a null gender leaves the spinner where it is.
     */
    override fun fillData(dni: String?, dob: String?, gender: Int?, province: String?, city: String?, postalCode: String?, address: String?) {
        editDni.setText(dni)
        editDob.setText(dob)
        gender?.let { editGender.setSelection(it) }
        editProvince.setText(province)
        editCity.setText(city)
        editPostalCode.setText(postalCode?.toString())
        editAddress.setText(address)
    }

    override fun showDob(date: String) {
        editDob.setText(date)
    }

    /**
     * Builds a new adapter on every call, so the list shows exactly the archive passed; taps on an
     * item go to presenter.onPhotoClick.
     */
    override fun fillPhotos(photos: ArrayList<ImageArchive>) {
        activity?.let {
            this.photos.adapter = PhotoAdapter(it, photos, object : BaseAdapter.OnClickListener<ImageArchive> {
                override fun onClick(element: ImageArchive) {
                    presenter.onPhotoClick(element)
                }
            })
        }
    }

    /**
     * Offers camera, gallery or cancel, chosen by list position 0, 1 or 2; the choice goes to the
     * presenter, which decides whether to ask for permissions or open the source.
     */
    override fun showPhotoSource(imageArchive: ImageArchive) {
        if(this.activity == null) {
            Timber.e("[InsuranceFormSheetFragment::showPhotoSource]: activity is null")
            return
        }

        val items = arrayOf(getString(R.string.Fields_take_image_camera), getString(R.string.Fields_take_image_gallery), getString(R.string.Common_cancelar))

        AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.source_image))
                .setItems(items) {dialog, position ->
                    when(position) {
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
                }.show()
    }

    /**
     * Already granted goes straight to presenter.onOpenCamera. Otherwise the user either sees an
     * explanation first or gets the system prompt directly, and the answer arrives in the
     * activity's permission callback under Constant.REQUEST_PERMISSION_CAMERA.
     */
    override fun requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                showExplanation()
            } else {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
            }
        } else {
            presenter.onOpenCamera()
        }
    }

    /**
     * Shown when the system says a rationale is due; only the accept button goes on to request the
     * permission, cancel just closes the dialog.
     */
    private fun showExplanation() {
        AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.Fields_camera_permission))
                .setPositiveButton(getString(R.string.Common_aceptar), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
                    }
                })
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .create()
                .show()
    }

    /**
     * Deletion happens only after confirmation; the chosen archive is passed back unchanged to
     * presenter.onRemovePhoto.
     */
    override fun showRemovePhotoQuestion(imageArchive: ImageArchive) {
        android.app.AlertDialog.Builder(context)
                .setTitle("¿Quiéres borrar la imagen?")
                .setPositiveButton(getString(R.string.Common_yes_delete)) { _, _ ->
                    presenter.onRemovePhoto(imageArchive)
                }
                .setNegativeButton(getString(R.string.Common_cancelar)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * The camera writes the full-size image into tempPictureFile through EXTRA_OUTPUT, so
     * onActivityResult reads that file rather than the result intent.
     */
    override fun openCamera() {
        if (activity == null) {
            Timber.e("[InsuranceFormSheetFragment::openCamera]: Parent activity is null")
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Skips everything when no app can handle the capture intent, so startActivityForResult
        // never runs without a receiver.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            tempPictureFile = activity!!.createImageFile()

            tempPictureFile?.let {
                // The authority is the package name, which must match the FileProvider authority
                // the app declares, or getUriForFile throws.
                val photoURI: Uri = FileProvider.getUriForFile(activity!!,
                        activity!!.packageName , it)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }

        }
    }

    override fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, this.getString(R.string.pick_image)), REQUEST_PICK_PHOTO)
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 into a new temp file and hands that file to
     * presenter.onSelectPicture; both camera and gallery results end here.
     */
    private fun saveImage(bitmap: Bitmap) {
        if (activity == null) {
            Timber.e("[InsuranceFormSheetFragment::saveImage]: activity null")
            return
        }

        val byteOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOutputStream)
        val bitmapData = byteOutputStream.toByteArray()

        // A new file is created, so tempPictureFile now points at the re-encoded copy, not the
        // camera's original output.
        tempPictureFile = activity!!.createImageFile()

        tempPictureFile?.let {
            val fileOutputStream = FileOutputStream(it)
            fileOutputStream.write(bitmapData)
            fileOutputStream.close()

            presenter.onSelectPicture(it)
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled camera or gallery leaves the form unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // Take a photo
            if (tempPictureFile != null) {
                // Resizes the captured file within Constant.BITMAP_MAX_SIZE and BITMAP_MAX_QUALITY
                // before it is re-encoded and saved.
                val bitmap = activity!!.resizeBitmap(tempPictureFile!!, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY)
                saveImage(bitmap)
            }

        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            // Pick from gallery
            if (data != null && data.data != null) {
                // The gallery returns a content URI, so the image is read as a stream through the
                // content resolver rather than as a file path.
                val intentBitmapStream = activity!!.contentResolver.openInputStream(data.data!!)
                if (intentBitmapStream != null) {
                    val bitmap = activity!!.resizeBitmap(intentBitmapStream, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY)
                    saveImage(bitmap)
                }
            }
        }
        // Unhandled codes still reach the base implementation after the photo branches have run.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
