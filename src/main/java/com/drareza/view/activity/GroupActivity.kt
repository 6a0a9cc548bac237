/*
 * Shows one group's details screen and sends every user action to a presenter, which answers
 * through the view methods below. In onCreate the views are bound and their click handlers are
 * wired before the presenter exists. This works because each handler reads `presenter` only when
 * tapped, and the presenter is created and asked to load the group from the "groupId" extra in the
 * same onCreate. A picture change runs in this order: source dialog, then camera permission, then
 * camera or gallery, then onActivityResult resizes the image, saveImage writes it as JPEG, and the
 * presenter gets the file. `tempPictureFile` is the state shared along that path. lockView and
 * unlockView swap all button handlers between no-ops and presenter calls.
 */
package com.drareza.view.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.GroupContract
import com.drareza.model.entity.Group
import com.drareza.model.entity.GroupMember
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.presenter.GroupPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.Dater
import com.drareza.util.createImageFile
import com.drareza.util.dpToPx
import com.drareza.util.keepScreenOn
import com.drareza.util.resizeBitmap
import com.drareza.util.setTransparentStatusBar
import com.drareza.util.Secure
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.GroupMemberAdapter

import de.hdodenhof.circleimageview.CircleImageView

import es.dalvavan.yalert.Yalert

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class GroupActivity : AppCompatActivity(), GroupContract.IView {


    /**
     * Request codes that tell onActivityResult which launched activity is returning; they must
     * stay distinct from one another. The camera permission uses its own code from Constant.
     */
    private val REQUEST_TAKE_PHOTO = 1000
    private val REQUEST_PICK_PHOTO = 1100
    private val REQUEST_ADD_MEMBERS = 2000

    private lateinit var backButton: ImageView

    private lateinit var groupPicture: CircleImageView
    private lateinit var layoutPicture: RelativeLayout
    private lateinit var groupName: TextView
    private lateinit var textMembers: TextView
    private lateinit var date: TextView
    private lateinit var buttonAddMembers: TextView
    private lateinit var shareButton: ImageView

    private lateinit var memberList: RecyclerView

    private lateinit var textQuitGroup: TextView
    private lateinit var quitButton: ImageView
    /**
     * Assigned in instancePresenter during onCreate; the click lambdas set in unlockView read it
     * only when invoked, so they never see it unset.
     */
    lateinit var presenter: GroupContract.IPresenter

    private lateinit var membersAdapter: GroupMemberAdapter

    private lateinit var pictureProgress: ProgressBar
    /**
     * Set by openCamera as the camera's output target, then replaced by saveImage with a new file
     * holding the recompressed JPEG; onActivityResult reads it for camera results.
     */
    private var tempPictureFile: File? = null

    private lateinit var buttonEdit: ImageView

    private lateinit var activateButton: LinearLayout
    private lateinit var loading: ProgressBar
    private lateinit var switchEnable: ImageView
    private lateinit var toggleGroupLabel: TextView
    private lateinit var backgroundActivate: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        setTransparentStatusBar()
        setContentView(R.layout.activity_group)

        // Analytics only: a missing "groupId" key is tracked as "0", and nothing is tracked when
        // the intent has no extras.
        val bundle = this.intent.extras
        if (bundle != null) {
            val groupId = bundle.getInt("groupId", 0)
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_GROUP_DETAILS.value, hashMapOf("id" to groupId.toString()))
        }

        // Views are bound first so that any view method the presenter calls from loadGroup finds
        // its lateinit fields already set.
        this.bindViews()

        this.instancePresenter()


    }


    private fun instancePresenter() {
        val deviceId = Secure.getDeviceId(this)
        val repository = Injection.injectGroupRepository()
        val websocketService = Injection.injectWebSocketService()
        val interactor = GroupInteractor(deviceId, repository, websocketService)

        val pushService = Injection.injectNotificationPushService()
        val notificationRepository = Injection.injectNotificationRepository()
        val preferences = Injection.injectPreferences()
        val pushInteractor = PushInteractor(pushService, notificationRepository, preferences)

        this.presenter = GroupPresenter(this, interactor, pushInteractor)

        val bundle = this.intent.extras
        // Null only when the intent has no extras at all; a bundle without the key yields 0, as
        // Bundle.getInt does.
        val groupId = bundle?.getInt("groupId")
        this.presenter.loadGroup(groupId)

    }


    private fun bindViews() {
        backButton = findViewById(R.id.backButton)
        shareButton = findViewById(R.id.shareButton)
        quitButton = findViewById(R.id.quitButton)

        groupPicture = findViewById(R.id.groupPicture)
        date = findViewById(R.id.date)
        groupName = findViewById(R.id.groupName)

        buttonAddMembers = findViewById(R.id.buttonAddMembers)

        memberList = findViewById(R.id.memberList)
        textMembers = findViewById(R.id.textMembers)
        textQuitGroup = findViewById(R.id.textQuitGroup)
        pictureProgress = findViewById(R.id.pictureProgress)
        layoutPicture = findViewById(R.id.layoutPicture)
        buttonEdit = findViewById(R.id.buttonEdit)
        activateButton = findViewById(R.id.activateButton)
        loading = findViewById(R.id.loading)
        toggleGroupLabel = findViewById(R.id.toggleGroupLabel)
        switchEnable = findViewById(R.id.switchEnable)
        backgroundActivate = findViewById(R.id.backgroundActivate)

        this.unlockView()
    }


    /**
     * The transition override runs after finish so the screen leaves with the left-to-right
     * animation instead of the default one.
     */
    override fun navBack() {
        finish()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    /**
     * Its result is handled by the REQUEST_ADD_MEMBERS branch of onActivityResult, which reloads
     * the group only when the returned "reload" extra is true.
     */
    override fun navToEditMembers() {
        startActivityForResult(Intent(this, GroupMembersActivity::class.java), REQUEST_ADD_MEMBERS)
    }

    /**
     * Fills the header only and leaves the member list alone. A remote image hides the spinner and
     * loads from the resource base URL, while a local image loads directly and leaves the spinner
     * as it was.
     */
    override fun fillGroupData(group: Group) {
        groupName.text = group.name
        textMembers.text = String.format(getString(R.string.GroupsVC_format_members), group.memberAmounts)

        // A missing date hides the label with INVISIBLE so its layout space is kept; nothing in
        // this class makes it visible again.
        if (group.date != null) {

            val date = group.date as Date
            val months = resources.getStringArray(R.array.months)

            this.date.text = Dater.humanFormat(date, months)
        } else {
            this.date.visibility = View.INVISIBLE
        }

        if (group.image != null) {
            pictureProgress.visibility = View.GONE
            // The full URL is the configured resource base string followed by the group's relative
            // image path.
            Glide.with(this).load(getString(R.string.config_resources) + group.image!!).placeholder(R.drawable.ic_group_placeholder).into(groupPicture)
        } else if (group.localImage != null) {
            Glide.with(this).load(group.localImage!!).placeholder(R.drawable.ic_group_placeholder).into(groupPicture)
        }
    }

    /**
     * Unlike fillGroupData, this also rebuilds the member list, always hides the picture spinner,
     * and loads only a remote image, ignoring localImage.
     */
    override fun fillGroup(group: Group) {

        // The members are copied into a new ArrayList because fillMembers takes that type. The
        // adapter then owns this copy, and updateMember and removeMember mutate it in place.
        val memberList = ArrayList<GroupMember>()
        memberList.addAll(group.members)
        fillMembers(memberList)

        groupName.text = group.name
        textMembers.text = String.format(getString(R.string.GroupsVC_format_members), group.memberAmounts)

        if (group.date != null) {

            val date = group.date as Date
            val months = resources.getStringArray(R.array.months)

            this.date.text = Dater.humanFormat(date, months)
        } else {
            this.date.visibility = View.INVISIBLE
        }

        pictureProgress.visibility = View.GONE
        if (group.image != null) {
            Glide.with(this).load(getString(R.string.config_resources) + group.image!!).placeholder(R.drawable.ic_group_placeholder).into(groupPicture)
        }

    }

    /**
     * Each call builds a new adapter and replaces the previous one. Row taps do nothing, while
     * admin and remove taps go to the presenter, which later answers with updateMember or
     * removeMember.
     */
    override fun fillMembers(members: ArrayList<GroupMember>) {
        this.membersAdapter = GroupMemberAdapter(this, members, object : BaseAdapter.OnClickListener<GroupMember> {
            override fun onClick(element: GroupMember) {
            }
        },
                object : GroupMemberAdapter.MemberListener {
                    override fun onAdministratorClick(member: GroupMember) {
                        presenter.onMemberAdminClick(member)
                    }

                    override fun onRemoveClick(member: GroupMember) {
                        presenter.onRemoveMemberClick(member)
                    }

                }
        )
        memberList.adapter = membersAdapter
    }

    override fun showError(error: String) {
        Yalert.error(this).setTitle(getString(R.string.alert_error)).setMessage(error).show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    fun showWarning(msg: String) {
        Yalert.warning(this).setTitle(getString(R.string.alert_warning)).setMessage(msg).show()
    }


    /**
     * There are three outcomes. If the permission is granted, the camera opens via the presenter.
     * If it was denied before and a rationale is due, the explanation dialog is shown. Otherwise
     * the system prompt is shown, and its answer arrives in onRequestPermissionsResult.
     */
    override fun requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                showExplanation()

            } else {

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)

            }
        } else {
            this.presenter.onOpenCamera()
        }
    }

    private fun showExplanation() {

        // Accepting asks the system again with the same request code; cancelling just closes the
        // dialog without telling the presenter.
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.Fields_camera_permission))
                .setPositiveButton(getString(R.string.Common_aceptar)) { dialog, which ->
                    ActivityCompat.requestPermissions(this@GroupActivity,
                            arrayOf(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA)
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .create()
                .show()
    }


    /**
     * If no app can handle the capture intent, or createImageFile returns null, nothing happens
     * and the presenter is not told.
     */
    override fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(this.packageManager) != null) {
            // Create the File where the photo should go
            this.tempPictureFile = createImageFile()

            // Continue only if the File was successfully created
            if (this.tempPictureFile != null) {
                // The FileProvider authority used is the package name, so it must match the
                // provider authority declared for the app, or getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(this, this.packageName, this.tempPictureFile as File)

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    override fun openGallery() {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"
        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.pick_image)), REQUEST_PICK_PHOTO)
    }

    /**
     * An empty listener keeps the view clickable but makes taps do nothing, so a second upload
     * cannot start while one is in progress.
     */
    private fun disablePictureButton() {
        layoutPicture.setOnClickListener {  }
    }

    private fun enablePictureButton() {
        layoutPicture.setOnClickListener { presenter.onPictureClick() }
    }

    /**
     * Picture taps stay disabled until showPicture or unlockView restores the handler;
     * hidePictureProgress only hides the spinner.
     */
    override fun showPictureProgress() {
        pictureProgress.visibility = View.VISIBLE
        disablePictureButton()
    }

    /**
     * Recompresses the resized bitmap as JPEG at quality 80 into memory, then writes it to a
     * freshly created file that replaces tempPictureFile. If createImageFile returns null, nothing
     * is written and the presenter is not called.
     */
    private fun saveImage(bitmap: Bitmap) {

        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(CompressFormat.JPEG, 80, byteArrayOutputStream)
        val bitmapData = byteArrayOutputStream.toByteArray()

        // Save
        this.tempPictureFile = createImageFile()

        if (this.tempPictureFile != null) {

            // The stream is closed even when the write fails (e.g. storage full); the failure is
            // shown instead of escaping the result handler, and the presenter is not told.
            try {
                FileOutputStream(this.tempPictureFile).use { stream -> stream.write(bitmapData) }
            } catch (e: IOException) {
                showError(e.message ?: getString(R.string.Common_error))
                return
            }

            presenter.onSelectPicture(this.tempPictureFile as File)
        }
    }

    /**
     * Results that are not RESULT_OK, such as a cancelled camera or picker, match no branch and
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            if (this.tempPictureFile != null) {

                // For the camera branch, the full-size photo that the capture app wrote to
                // tempPictureFile is shrunk to the configured maximum size before being re-saved.
                val bitmap = resizeBitmap(this.tempPictureFile as File, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY)

                this.saveImage(bitmap)

            }

        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK) {
            if (data != null && data.data != null) {
                // A Uri the content resolver cannot open as a stream (null result) is skipped
                // silently.
                val stream = this.contentResolver.openInputStream(data.data as Uri)
                if (stream != null) {
                    val bitmap = resizeBitmap(stream, Constant.BITMAP_MAX_SIZE, Constant.BITMAP_MAX_QUALITY)

                    saveImage(bitmap)
                }
            }
        } else if (requestCode == REQUEST_ADD_MEMBERS && resultCode == RESULT_OK
                && data != null && data.extras != null) {

            // The group is reloaded only when the members screen returns a true "reload" flag; a
            // missing flag reads as false.
            if (data.extras!!.getBoolean("reload")) {
                this.presenter.reloadGroup()
            }

        }
    }

    /**
     * Ends the upload state for a local file: the spinner hides, taps are re-enabled, and the file
     * is decoded downscaled into the avatar.
     */
    override fun showPicture(file: File) {
        pictureProgress.visibility = View.GONE
        enablePictureButton()
        setPicture(file, groupPicture)
    }

    /**
     * Picture taps are re-enabled at once, but the spinner hides only when Glide finishes. Both
     * callbacks return true, so Glide leaves the target alone and the listener sets either the
     * loaded drawable or the placeholder itself.
     */
    override fun showPicture(url: String) {
        enablePictureButton()
        Glide.with(this)
                .load(getString(R.string.config_resources) + url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        pictureProgress.visibility = View.GONE
                        groupPicture.setImageDrawable(getDrawable(R.drawable.ic_group_placeholder))
                        return true
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        pictureProgress.visibility = View.GONE
                        groupPicture.setImageDrawable(resource)
                        return true
                    }
                })
                .into(groupPicture)
    }


    /**
     * Only the camera request is handled. An empty grantResults (an interrupted request) or a
     * denial leaves the camera closed and the presenter uninformed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == Constant.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.presenter.onOpenCamera()
            }
        }
    }

    /**
     * The view must already be laid out with non-zero width and height, since they are divisors
     * below.
     */
    private fun setPicture(file: File, imageView: ImageView) {
        // Get the dimensions of the View
        val targetW = imageView.width
        val targetH = imageView.height

        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the real
        // size is known before the full decode.
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bmOptions)

        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight

        // Determine how much to scale down the image
        val scaleFactor = Math.min(photoW / targetW, photoH / targetH)

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false
        // For example, a 4000x3000 photo in a 200x200 view gives min(20, 15) = 15. BitmapFactory
        // rounds this down to a power of two, 8, and decodes 500x375. A photo smaller than the
        // view gives 0, which is treated as 1.
        bmOptions.inSampleSize = scaleFactor
        bmOptions.inPurgeable = true

        val bitmap = BitmapFactory.decodeFile(file.absolutePath, bmOptions)
        // A file that cannot be decoded leaves the current image in place.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        }
    }

    /**
     * The item indexes match the order of `options`: 0 is camera, 1 is gallery, 2 is cancel.
     */
    override fun showPictureSourceDialog() {
        val options = arrayOf<CharSequence>(getString(R.string.Fields_take_image_camera), getString(R.string.Fields_take_image_gallery), getString(R.string.Common_cancelar))

        AlertDialog.Builder(this)
                .setTitle(getString(R.string.source_image))
                .setItems(options) { dialog, option ->
                    when (option) {
                        0 -> this.presenter.onOpenCameraClick()
                        1 -> this.presenter.onOpenGalleryClick()
                        2 -> dialog?.dismiss()
                    }


                }
                .show()
    }

    override fun hidePictureProgress() {
        pictureProgress.visibility = View.GONE
    }

    /**
     * Confirming and cancelling are both reported to the presenter, so it can react to either
     * answer.
     */
    override fun showQuitDialog() {
        AlertDialog.Builder(this)
                .setTitle(applicationContext.getString(R.string.GroupsVC_leave_group))
                .setMessage(applicationContext.getString(R.string.GroupsVC_ask_leave_group))
                .setPositiveButton(applicationContext.getString(R.string.GroupsVC_yes_leave)) { dialog, which ->
                    presenter.onConfirmExitGroupClick()
                }
                .setNegativeButton(getString(R.string.Common_cancelar)) { dialog, which ->
                    presenter.onCancelExit()
                    dialog.dismiss()
                }
                .show()
    }

    /**
     * Members are matched by id, and only isAdmin is copied onto the adapter's own item. Because
     * the adapter is lateinit, fillMembers must have run first.
     */
    override fun updateMember(member: GroupMember) {
        val items = this.membersAdapter.items!!

        for (m in items) {
            if (m.id == member.id) {
                m.isAdmin = member.isAdmin
            }
        }

        this.membersAdapter.notifyDataSetChanged()
    }

    /**
     * List.remove matches with GroupMember's equals. If no item matches, the list is unchanged but
     * still redrawn.
     */
    override fun removeMember(member: GroupMember) {
        val items = this.membersAdapter.items!!
        items.remove(member)
        this.membersAdapter.notifyDataSetChanged()
    }

    /**
     * The shared text is the localized share sentence, a space, then the url, sent as plain text
     * through a chooser without a title.
     */
    override fun showShareDialog(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.GroupsVC_share_text) + " " + url)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * INVISIBLE keeps the button's layout space, so showing it again does not shift the
     * surrounding views.
     */
    override fun hideAddMembersButton() {
        buttonAddMembers.visibility = View.INVISIBLE
    }

    override fun showAddMembersButton() {
        buttonAddMembers.visibility = View.VISIBLE
    }

    /**
     * Parse failures are shown with the same no-internet message as unreachable errors.
     */
    override fun showParseError() {
        this.showNotReachableError()
    }

    /**
     * The EditText is wrapped in a FrameLayout so its 32dp side margins take effect inside the
     * dialog. It starts prefilled with the current name.
     */
    override fun showEditNameDialog(text: String) {
        val builder = AlertDialog.Builder(this)

        val input = EditText(this)
        input.setSingleLine()

        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = dpToPx(32)
        params.rightMargin = dpToPx(32)
        input.layoutParams = params
        container.addView(input)
        builder.setView(container)

        input.hint = getString(R.string.GroupsVC_name)
        input.setText(text)

        builder.setTitle(getString(R.string.GroupsVC_change_name_title))
                .setMessage(getString(R.string.GroupsVC_change_name_body))
                .setPositiveButton(getString(R.string.GroupsVC_change_name), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val text = input.text
                        // Empty input is ignored and the dialog closes without a call;
                        // whitespace-only input still passes this check.
                        if (text.length > 0) {
                            presenter.editName(input.text.toString())
                        }
                    }

                })
                .setNegativeButton(getString(R.string.GroupsVC_cancel), null)

        builder.create().show()
    }

    /**
     * Replaces all eight handlers with no-ops, making the screen inert until unlockView restores
     * them; bindViews calls unlockView so the screen starts interactive.
     */
    override fun lockView() {

        this.activateButton.setOnClickListener { }
        this.buttonEdit.setOnClickListener { }
        this.layoutPicture.setOnClickListener {  }
        this.backButton.setOnClickListener { }
        this.shareButton.setOnClickListener { }
        this.textQuitGroup.setOnClickListener { }
        this.quitButton.setOnClickListener { }
        this.buttonAddMembers.setOnClickListener {  }
    }

    override fun unlockView() {

        this.activateButton.setOnClickListener { this.presenter.onActivateClick() }
        this.buttonEdit.setOnClickListener { this.presenter.onEditClick() }
        this.layoutPicture.setOnClickListener { this.presenter.onPictureClick() }
        this.backButton.setOnClickListener { this.presenter.onBackClick() }
        this.shareButton.setOnClickListener { this.presenter.onShareClick() }
        this.textQuitGroup.setOnClickListener { this.presenter.onQuitClick() }
        this.quitButton.setOnClickListener { this.presenter.onQuitClick() }
        this.buttonAddMembers.setOnClickListener { this.presenter.onAddMembersClick() }
    }

    /**
     * Both methods toggle the group loading indicator; hiding uses INVISIBLE so the layout does
     * not shift.
     */
    override fun showGroupLoading() {
        loading.visibility = View.VISIBLE
    }
    override fun hideGroupLoading() {
        loading.visibility = View.INVISIBLE
    }
    /**
     * The active state uses an opaque green tint and shows the highlight background;
     * showDisabledGroupLabel reverts to opaque white and hides it.
     */
    override fun showEnabledGroupLabel() {
        this.toggleGroupLabel.text = getString(R.string.GroupsVC_tap_to_deactivate)
        switchEnable.setColorFilter(Color.argb(255, 10, 200, 64))
        this.backgroundActivate.visibility = View.VISIBLE
    }

    override fun showDisabledGroupLabel() {
        this.toggleGroupLabel.text = getString(R.string.GroupsVC_tap_to_activate)
        switchEnable.setColorFilter(Color.argb(255, 255, 255, 255))
        this.backgroundActivate.visibility = View.INVISIBLE
    }


}
