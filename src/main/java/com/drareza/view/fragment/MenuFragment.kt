/*
 * Shows the user's profile menu (name, phone, bike, profile picture, premium badge) and forwards
 * every menu tap to a MenuContract presenter, which calls back into this view to open sheets,
 * activities or web pages. The view is built in onCreateView, but the presenter is only created in
 * onActivityCreated, so click lambdas read the presenter at tap time rather than at setup.
 * Changing the picture goes from a source dialog through a camera permission check, the camera or
 * gallery, onActivityResult, resizing and saveImage, then hands a file to the presenter. While
 * resumed, the fragment locks portrait orientation and listens for profile-changed broadcasts that
 * make the presenter reload.
 */
package com.drareza.view.fragment

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.MenuContract
import com.drareza.features.feedback.view.FeedbackSheet
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.MenuPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.createImageFile
import com.drareza.util.resizeBitmap
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.PremiumSelectorActivity
import com.drareza.view.activity.RouteGeneratorActivity
import com.drareza.view.activity.WayletActivity
import de.hdodenhof.circleimageview.CircleImageView
import es.dalvavan.yalert.Yalert
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class MenuFragment : Fragment(), MenuContract.IView {

    private lateinit var buttonChest: LinearLayout
    private lateinit var buttonFaqs: LinearLayout
    private lateinit var buttonFeedback: LinearLayout
    private lateinit var buttonGenerator: LinearLayout
    private lateinit var buttonQr: LinearLayout
    private lateinit var buttonRoutes: LinearLayout
    private lateinit var buttonSettings: LinearLayout
    private lateinit var buttonOfflineMaps: LinearLayout
    private lateinit var imageProfile: CircleImageView
    private lateinit var layoutPicture: ConstraintLayout
    private lateinit var pictureProgress: ProgressBar
    private lateinit var textBike: TextView
    private lateinit var textName: TextView
    private lateinit var textPhone: TextView
    private lateinit var buttonShop: LinearLayout
    private lateinit var buttonWaylet: LinearLayout
    private lateinit var buttonPremium: LinearLayout
    private lateinit var premiumBadge: ImageView

    /**
     * Assigned in onActivityCreated, so any presenter call made before that point (for example
     * from onResume) relies on the lifecycle having already run onActivityCreated.
     */
    lateinit var presenter: MenuContract.IPresenter
    /**
     * Null until onActivityCreated casts the host activity; several methods return early or use
     * ?.let while it is null.
     */
    var mainActivity: MainActivity? = null
    /**
     * Kept across onCreateView calls so that a view left over from an earlier call can be detached
     * from its old parent first.
     */
    var theView: View? = null
    /**
     * Shared between picture steps: openCamera sets it as the camera's output target,
     * onActivityResult reads it back, and saveImage replaces it with the file that holds the
     * compressed copy.
     */
    private var tempPictureFile: File? = null
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result; any
     * other code is passed on to the insurance sheet.
     */
    private val REQUEST_TAKE_PHOTO = 1000
    private val REQUEST_PICK_PHOTO = 1100
    /**
     * Kept after openAssurance so onActivityResult can forward results that the sheet started.
     */
    var insuranceSheet: InsuranceSheet? = null
    /**
     * Kept so that a contacts permission result can be forwarded to the sheet that asked for it.
     */
    private var settingsSheetFragment: SettingsSheetFragment? = null
    /**
     * Kept so a granted QR camera permission can tell this sheet to open the scanner.
     */
    var sosQrSheetFragment: SosQrSheetFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A view can have only one parent, so any previously kept view is removed from its
        // container before the fragment hands out a view again.
        if (theView != null) {
            (theView?.parent as ViewGroup?)?.removeView(theView)
        }
        try {
            theView = inflater.inflate(R.layout.fragment_menu, container, false)
        } catch (e: InflateException) {
            Timber.e("[MenuFragment::onCreateView]: inflate exception: ${e.message}")
        }
        buttonGenerator = theView!!.findViewById(R.id.buttonGenerator)
        buttonSettings = theView!!.findViewById(R.id.buttonSettings)
        buttonChest = theView!!.findViewById(R.id.buttonChest)
        buttonQr = theView!!.findViewById(R.id.buttonQr)
        buttonRoutes = theView!!.findViewById(R.id.buttonRoutes)
        buttonFaqs = theView!!.findViewById(R.id.buttonFaqs)
        buttonFeedback = theView!!.findViewById(R.id.buttonFeedback)
        buttonWaylet = theView!!.findViewById(R.id.buttonWaylet)
        imageProfile = theView!!.findViewById(R.id.imageProfile)
        layoutPicture = theView!!.findViewById(R.id.layoutPicture)
        pictureProgress = theView!!.findViewById(R.id.pictureProgress)
        textName = theView!!.findViewById(R.id.textName)
        textPhone = theView!!.findViewById(R.id.textPhone)
        textBike = theView!!.findViewById(R.id.textBike)
        buttonShop = theView!!.findViewById(R.id.buttonShop)
        buttonOfflineMaps = theView!!.findViewById(R.id.buttonOfflineMaps)
        buttonPremium = theView!!.findViewById(R.id.buttonPremium)
        premiumBadge = theView!!.findViewById(R.id.premiumBadge)

        // Each lambda reads presenter only when tapped, so setting listeners here is allowed even
        // though the presenter does not exist yet.
        buttonQr.setOnClickListener { presenter.onQrClick() }
        buttonShop.setOnClickListener { presenter.onShopClick() }
        buttonSettings.setOnClickListener { presenter.onSettingsClick() }
        buttonChest.setOnClickListener { presenter.onChestClick() }
        buttonFaqs.setOnClickListener { presenter.onFaqsClick() }
        buttonFeedback.setOnClickListener { presenter.onFeedbackClick() }
        buttonGenerator.setOnClickListener { presenter.onGeneratorClick() }
        buttonRoutes.setOnClickListener { presenter.onCommunityRoutesClick() }
        buttonWaylet.setOnClickListener { presenter.onWayletClick() }
        buttonPremium.setOnClickListener { presenter.onPremiumClick() }
        buttonOfflineMaps.setOnClickListener { presenter.onOfflineMapsClick() }

        // Attaches the change-picture tap handler; showPictureProgress swaps it for a no-op and
        // showPicture restores it, so only one picture change runs at a time.
        enablePictureButton()

        return theView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity == null) {
            return
        }
        mainActivity = activity as MainActivity
        Timber.i("[MenuFragment::onActivityCreated]")
        // Builds the presenter and its interactor chain from Injection; the preferences instance
        // is requested for both UserInteractor and PushInteractor.
        presenter = MenuPresenter(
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
            )
        )
        // Runs only after the presenter field is set, so any view callbacks the presenter makes
        // during init find it initialized.
        presenter.init()
    }

    override fun showSettingsForm() {
        mainActivity?.let {
            settingsSheetFragment = SettingsSheetFragment()
            // Shown through the activity's fragment manager, so the sheet is not a child of this
            // fragment.
            settingsSheetFragment!!.show(it.supportFragmentManager, "TAG")
        }
    }

    override fun showChestForm() {
        mainActivity?.let {
            val sheetFragment = ChestSheetFragment()
            sheetFragment.show(it.supportFragmentManager, "TAG")
        }
    }

    override fun onPause() {
        // Undoes the portrait lock set in onResume, and unregisters the receiver registered there;
        // the register and unregister calls must stay paired because unregistering a receiver that
        // is not registered throws.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        context?.unregisterReceiver(profileChangedBroadcastReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The badge state is refreshed on every resume, for example after returning from
        // PremiumSelectorActivity.
        presenter.reloadPremiumBadge()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        context?.registerReceiver(
            profileChangedBroadcastReceiver,
            IntentFilter(Constant.BROADCAST_PROFILE_CHANGED)
        )
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.TAB_MYGASBIKER.value)
    }

    /**
     * Three outcomes: permission already granted opens the camera through the presenter; a
     * rationale case shows showExplanation first; otherwise the system request runs and
     * onRequestPermissionsResult continues the flow.
     */
    override fun requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.CAMERA
                )
            ) {
                showExplanation()
            } else {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.CAMERA),
                    Constant.REQUEST_PERMISSION_CAMERA
                )
            }
        } else {
            presenter.onOpenCamera()
        }
    }

    private fun showExplanation() {
        // Accepting repeats the same permission request with REQUEST_PERMISSION_CAMERA; cancelling
        // just closes the dialog and nothing else happens.
        AlertDialog.Builder(activity!!)
            .setMessage(getString(R.string.Fields_camera_permission))
            .setPositiveButton(getString(R.string.Common_aceptar)) { dialog, id ->
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.CAMERA),
                    Constant.REQUEST_PERMISSION_CAMERA
                )
            }
            .setNegativeButton(getString(R.string.Common_cancelar), null)
            .create()
            .show()
    }

    override fun openCamera() {
        if (mainActivity == null) {
            Timber.e("[MenuFragment::openCamera]: Parent activity is null")
            return
        }
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = mainActivity!!.packageManager
        // Continues only when some app can handle the capture intent; otherwise the call silently
        // does nothing.
        if (cameraIntent.resolveActivity(packageManager) != null) {
            tempPictureFile = mainActivity!!.createImageFile()
            if (tempPictureFile != null) {
                // The FileProvider authority used here is the app's package name, so it must match
                // the provider declared for that authority.
                val photoURI = FileProvider.getUriForFile(
                    mainActivity!!,
                    mainActivity!!.packageName, tempPictureFile!!
                )
                // With EXTRA_OUTPUT the camera writes the full image into tempPictureFile instead
                // of returning it in the result intent, which is why onActivityResult reads the
                // file rather than the intent data.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    override fun openGallery() {
        val pictureIntent = Intent()
        pictureIntent.type = "image/*"
        pictureIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                pictureIntent,
                getString(R.string.pick_image)
            ), REQUEST_PICK_PHOTO
        )
    }

    private fun disablePictureButton() {
        layoutPicture.setOnClickListener {}
    }

    private fun enablePictureButton() {
        layoutPicture.setOnClickListener { presenter.onChangePictureClick() }
    }

    override fun showPictureProgress() {
        pictureProgress.visibility = View.VISIBLE
        disablePictureButton()
    }

    private fun saveImage(bitmap: Bitmap) {
        if (activity == null) {
            Timber.e("[MenuFragment::saveImage]: activity null")
            return
        }
        val bytes = ByteArrayOutputStream()
        // Re-encodes the resized bitmap as JPEG at quality 80, so both camera and gallery images
        // reach the presenter as a JPEG file in a fresh file from createImageFile.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        val bitmapData = bytes.toByteArray()
        tempPictureFile = requireActivity().createImageFile()
        if (tempPictureFile != null) {
            val fos = FileOutputStream(tempPictureFile)
            fos.write(bitmapData)
            fos.close()
            // The presenter receives only the file; the camera's original file is no longer
            // referenced once tempPictureFile is replaced.
            presenter.onSelectPicture(tempPictureFile!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Camera result: the image is already in tempPictureFile, so it is resized to the Constant
        // size and quality limits before being saved again.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            if (tempPictureFile != null) {
                val bitmap = activity!!.resizeBitmap(tempPictureFile!!,
                    Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY)
                saveImage(bitmap)
            }
        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            // Gallery result: the image is read through the content resolver from the returned Uri
            // and goes through the same resize and save steps as the camera image.
            val selectedImage: Uri? = data?.data
            if (selectedImage != null) {
                val stream: InputStream? = mainActivity!!.contentResolver.openInputStream(selectedImage)
                if (stream != null) {
                    val bitmap = activity!!.resizeBitmap(stream,
                        Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY)
                    saveImage(bitmap)
                }
            }
        } else if (insuranceSheet != null) {
            insuranceSheet!!.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showPicture(file: File) {
        // Ends the progress state started by showPictureProgress and re-enables the picture tap
        // before drawing the local file.
        pictureProgress.visibility = View.GONE
        enablePictureButton()
        setPicture(file, imageProfile)
    }

    override fun showPicture(url: String) {
        enablePictureButton()
        // The url is relative: it is appended to the config_resources string to form the full
        // address.
        val requestBuilder = Glide.with(this)
            .load(getString(R.string.config_resources) + url)
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean
                ): Boolean {
                    pictureProgress.visibility = View.GONE
                    imageProfile.setImageDrawable(
                        activity!!.getDrawable(
                            R.drawable.ic_profile
                        )
                    )
                    // Returning true tells Glide the listener handled the failure, so Glide does
                    // not touch the target itself; the default profile icon is set here by hand.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    pictureProgress.visibility = View.GONE
                    imageProfile.setImageDrawable(resource)
                    // Returning true also stops Glide from setting the drawable on the target, so
                    // the image is set manually here.
                    return true
                }
            })
        requestBuilder.into(imageProfile)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Timber.i("[MenuFragment::onRequestPermissionsResult]")
        // Routes by request code: camera opens through the presenter, the QR code tells the QR
        // sheet to open the scanner, and contacts is forwarded to the settings sheet to handle
        // itself. An empty grantResults, which Android returns when the request is interrupted,
        // counts as not granted.
        if (requestCode == Constant.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.onOpenCamera()
            }
        } else if (requestCode == Constant.REQUEST_PERMISSION_CAMERA_QR) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sosQrSheetFragment?.navToQRScanner()
            }
        } else if (requestCode == Constant.REQUEST_PERMISSION_CONTACTS) {
            settingsSheetFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun setPicture(file: File, imageView: ImageView) {
        val targetW = imageView.width
        val targetH = imageView.height
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight
        val scaleFactor = Math.min(photoW / targetW, photoH / targetH)
        bmOptions.inJustDecodeBounds = false
        bmOptions.inSampleSize = scaleFactor
        bmOptions.inPurgeable = true
        val bitmap: Bitmap? = BitmapFactory.decodeFile(file.absolutePath, bmOptions)
        // The image view is left unchanged when the file cannot be decoded.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        }
    }

    override fun showPictureSourceDialog() {
        if (mainActivity == null) {
            Timber.e("[MenuFragment::showPictureSourceDialog]: activity is null")
            return
        }
        // The item order sets the indices in the click handler below: 0 camera, 1 gallery, 2
        // cancel, so the array and the when block must change together.
        val items: Array<CharSequence> = arrayOf(
            getString(R.string.Fields_take_image_camera),
            getString(R.string.Fields_take_image_gallery),
            getString(R.string.Common_cancelar)
        )
        AlertDialog
            .Builder(mainActivity!!)
            .setTitle(getString(R.string.source_image))
            .setItems(items) { dialog, item ->
                when (item) {
                    0 -> presenter.onOpenCameraClick()
                    1 -> presenter.onOpenGalleryClick()
                    2 -> dialog?.dismiss()
                }
            }
            .show()
    }

    private fun showWarning(message: String) {
        // requireActivity would throw once the fragment is detached, so the alert is dropped when
        // there is no activity or context.
        if (activity == null || context == null) {
            return
        }
        Yalert
            .create(requireActivity())
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    /**
     * Uses the same detached-fragment guard as showWarning before building the error alert.
     */
    override fun showError(message: String) {
        if (activity == null || context == null) {
            return
        }
        Yalert
            .error(requireActivity())
            .setTitle(getString(R.string.alert_error))
            .setMessage(message)
            .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showBike(bike: String) {
        textBike.text = bike
    }

    override fun showName(name: String) {
        textName.text = name
    }

    override fun showPhone(phone: String) {
        textPhone.text = phone
    }

    override fun openAssurance() {
        // A new sheet replaces the stored reference each time, so results are forwarded only to
        // the most recently opened insurance sheet.
        insuranceSheet = InsuranceSheet()
        insuranceSheet!!.show(mainActivity!!.supportFragmentManager, "INSURANCE_SHEET")
    }

    override fun hideInsuranceButton() {

    }

    override fun openFaqs() {
        openWebview(getString(R.string.url_faq))
    }

    override fun openFeedback() {
        activity?.let {
            FeedbackSheet().show(it.supportFragmentManager, "TAG")
        }
    }

    override fun openNews() {
        openWebview(getString(R.string.url_news))
    }


    /**
     * Shows the URL in a sheet on the activity's fragment manager; openFaqs and openNews both go
     * through this method with different string resources.
     */
    override fun openWebview(url: String) {
        val webviewFragment: WebviewSheetFragment = WebviewSheetFragment.createInstance(url)
        webviewFragment.show(mainActivity!!.supportFragmentManager, "TAG")
    }

    override fun openGenerator() {
        activity?.let {
            val intent = Intent(it, RouteGeneratorActivity::class.java)
            startActivity(intent)
        }
    }

    override fun openCommunityRoutes() {
        val webviewFragment: WebviewFullscreenSheetFragment =
            WebviewFullscreenSheetFragment.createInstance(getString(R.string.url_community_routes))
        webviewFragment.show(mainActivity!!.supportFragmentManager, "TAG")
    }

    override fun openShop() {
        val url = getString(R.string.url_shop)
        // ACTION_VIEW with the shop URL lets the system pick an app, such as a browser, to open
        // it.
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    override fun navToOfflineMaps() {
        activity?.let {
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_OFFLINEMAPDOWNLOADER.value)
            OfflineMapListSheetFragment().show(it.supportFragmentManager, "TAG")
        }
    }

    override fun navToPremium() {
        activity?.let {
            startActivity(Intent(it, PremiumSelectorActivity::class.java))
        }
    }

    override fun hidePremiumBadge() {
        // The presenter may report the badge state before onCreateView has run, so the view is
        // touched only once it has been looked up.
        if (::premiumBadge.isInitialized) {
            premiumBadge.visibility = View.GONE
        }
    }

    override fun showPremiumBadge() {
        if (::premiumBadge.isInitialized) {
            premiumBadge.visibility = View.VISIBLE
        }
    }

    override fun openSosQr() {
        activity?.let {
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_QRS.value)
            sosQrSheetFragment = SosQrSheetFragment()
            sosQrSheetFragment!!.show(it.supportFragmentManager, "TAG")
        }
    }

    override fun navToWaylet() {
        activity?.let {
            startActivity(Intent(it, WayletActivity::class.java))
        }
    }

    /**
     * The same instance must be passed to registerReceiver and unregisterReceiver, so it is held
     * in a property rather than created at each call; it only gets broadcasts between onResume and
     * onPause.
     */
    private val profileChangedBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                presenter.onProfileChanged()
            }
        }

    companion object {
        /**
         * Starts the fragment with an empty arguments bundle; no arguments are read anywhere in
         * this class.
         */
        fun createInstance(): MenuFragment {
            val fragment = MenuFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
