/*
 * Collects a new group's name and optional picture and hands both to the presenter. The IView
 * overrides are how the presenter drives the screen: the source dialog, the camera permission
 * check, the camera or gallery, the name error and the members screen. A picture from either
 * source comes back in onActivityResult, is resized and re-encoded by saveImage into a new JPEG
 * file, and reaches the presenter through onSelectPicture. The screen closes itself when the
 * members screen returns RESULT_OK with the "reload" extra set to true.
 */
package com.drareza.view.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.CreateGroupContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.presenter.CreateGroupPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.createImageFile
import com.drareza.util.keepScreenOn
import com.drareza.util.resizeBitmap
import com.drareza.util.setTransparentStatusBar

import de.hdodenhof.circleimageview.CircleImageView

import es.dalvavan.yalert.Yalert

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * First step of a new group: name and optional picture. The group is staged in
 * GroupInteractor.Cache and created by GroupMembersActivity once members are chosen.
 */
class CreateGroupActivity : AppCompatActivity(), CreateGroupContract.IView {

    /**
     * Request codes that onActivityResult uses to tell the camera, gallery and members results
     * apart; they only need to differ from one another. The camera permission answer comes back
     * separately, under Constant.REQUEST_PERMISSION_CAMERA.
     */
    private val REQUEST_TAKE_PHOTO = 1000
    private val REQUEST_PICK_PHOTO = 1100
    private val REQUEST_ADD_MEMBERS = 2000

    private lateinit var backButton: ImageView
    private lateinit var layoutPicture: RelativeLayout
    private lateinit var groupPicture: CircleImageView
    private lateinit var pictureProgress: ProgressBar
    private lateinit var editName: EditText
    private lateinit var buttonNext: TextView

    /**
     * Set in onCreate right after the click listeners are attached; clicks can only arrive after
     * onCreate returns, so the listeners never find it unset.
     */
    lateinit var presenter: CreateGroupContract.IPresenter

    /**
     * The file the camera writes into, replaced by the re-encoded JPEG once saveImage runs. It
     * stays null until a camera app is actually opened or a picture has been saved.
     */
    private var tempPictureFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        this.setTransparentStatusBar()
        setContentView(R.layout.activity_create_group)

        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_NEW_GROUP.value)

        bindViews()

        // init() calls back into the view, so the views must be bound first.
        instancePresenter()
    }

    private fun instancePresenter() {
        presenter = CreateGroupPresenter(this)
        presenter.init()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.backButton)
        layoutPicture = findViewById(R.id.layoutPicture)
        groupPicture = findViewById(R.id.groupPicture)
        pictureProgress = findViewById(R.id.pictureProgress)
        editName = findViewById(R.id.editName)
        buttonNext = findViewById(R.id.buttonNext)

        // Leaving needs no presenter decision: nothing has been sent yet.
        backButton.setOnClickListener { navBack() }
        layoutPicture.setOnClickListener { presenter.onPictureClick() }
        // The name is trimmed before the presenter sees it. A name of only spaces therefore
        // arrives as an empty string.
        buttonNext.setOnClickListener { presenter.onAddMembersClick(editName.text.toString().trim()) }
    }

    override fun navBack() {
        finish()
        // Called after finish so the closing screen slides out to the right.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun openMembersScreen() {
        // Started for a result so that onActivityResult can close this step as well when the
        // members screen answers with reload.
        startActivityForResult(Intent(this, GroupMembersActivity::class.java), REQUEST_ADD_MEMBERS)
    }

    override fun showNotValidGroupNameError() {
        Yalert.warning(this)
                .setTitle(getString(R.string.alert_warning))
                .setMessage(getString(R.string.CreateGroupVC_not_valid_name))
                .show()
    }

    override fun requestCameraPermissions() {
        // Granted opens the camera at once; a previous denial shows the rationale first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // The rationale dialog's accept button makes the same permission request. Cancel
                // just closes the dialog and leaves the camera unopened.
                showExplanation()
            } else {
                // The answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
            }
        } else {
            presenter.onOpenCamera()
        }
    }

    private fun showExplanation() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.Fields_camera_permission))
                .setPositiveButton(getString(R.string.Common_aceptar)) { _, _ ->
                    ActivityCompat.requestPermissions(this@CreateGroupActivity,
                            arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .create()
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a granted camera request opens the camera. A denial, or an empty result from an
        // interrupted request, does nothing.
        if (requestCode == Constant.REQUEST_PERMISSION_CAMERA
                && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            presenter.onOpenCamera()
        }
    }

    override fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without a camera app nothing is started and no temp file is created.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // A new file is created on every camera launch, and onActivityResult later reads the
            // photo back from this field.
            tempPictureFile = createImageFile()
            // The FileProvider of this app is declared with the package name as authority.
            val photoURI = FileProvider.getUriForFile(this, packageName, tempPictureFile as File)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
        }
    }

    override fun openGallery() {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"
        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        // The chooser lists every app that can return an image. Its content Uri is read in
        // onActivityResult.
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.pick_image)), REQUEST_PICK_PHOTO)
    }

    override fun showPictureSourceDialog() {
        val options = arrayOf<CharSequence>(getString(R.string.Fields_take_image_camera), getString(R.string.Fields_take_image_gallery), getString(R.string.Common_cancelar))

        AlertDialog.Builder(this)
                .setTitle(getString(R.string.source_image))
                .setItems(options) { dialog, option ->
                    when (option) {
                        // The item index selects the action: 0 is the camera, 1 the gallery, and 2
                        // only dismisses. This order must match the options array above.
                        0 -> presenter.onOpenCameraClick()
                        1 -> presenter.onOpenGalleryClick()
                        2 -> dialog?.dismiss()
                    }
                }
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled camera or picker, meaning any result other than RESULT_OK, leaves the
        // current picture and the presenter untouched.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera wrote the full-size photo into tempPictureFile through EXTRA_OUTPUT.
            tempPictureFile?.let {
                // Camera and gallery pictures go through the same resizeBitmap limits, so
                // saveImage treats both sources alike.
                saveImage(resizeBitmap(it, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY))
            }
        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            // A result without a data Uri stops here. If openInputStream returns null, the let
            // below skips the picture.
            val uri = data?.data ?: return
            contentResolver.openInputStream(uri)?.let {
                saveImage(resizeBitmap(it, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY))
            }
        } else if (requestCode == REQUEST_ADD_MEMBERS && resultCode == RESULT_OK
                && data?.extras?.getBoolean("reload") == true) {
            // The members screen has created the group, so this step is done too.
            navBack()
        }
    }

    private fun saveImage(bitmap: Bitmap) {
        // Re-encoded as JPEG whatever the camera or gallery produced.
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 80 out of 100. The bytes are buffered in memory first and then written to a
        // fresh file from createImageFile.
        bitmap.compress(CompressFormat.JPEG, 80, byteArrayOutputStream)

        val file = createImageFile()
        val fos = FileOutputStream(file)
        fos.write(byteArrayOutputStream.toByteArray())
        fos.close()

        // From here the field points at the JPEG copy rather than the camera's original file.
        tempPictureFile = file
        // The presenter gets the file only once the bytes are written and the stream closed.
        presenter.onSelectPicture(file)
    }

    override fun showPicture(file: File) {
        pictureProgress.visibility = View.GONE
        // The spinner is hidden right away for a local file. The url overload below waits for
        // Glide to finish first.
        Glide.with(this).load(file).placeholder(R.drawable.ic_group_placeholder).into(groupPicture)
    }

    override fun showPicture(url: String) {
        Glide.with(this)
                .load(getString(R.string.config_resources) + url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        pictureProgress.visibility = View.GONE
                        // Returning false lets Glide still update the target itself. Both the
                        // failure path and the ready path hide the spinner.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        pictureProgress.visibility = View.GONE
                        return false
                    }
                })
                .placeholder(R.drawable.ic_group_placeholder)
                .into(groupPicture)
    }

    override fun showPictureProgress() {
        pictureProgress.visibility = View.VISIBLE
    }

    override fun hidePictureProgress() {
        pictureProgress.visibility = View.GONE
    }
}
