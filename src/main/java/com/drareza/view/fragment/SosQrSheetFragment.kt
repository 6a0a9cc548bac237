/*
 * A bottom sheet that lists SOS QR entries and lets the user add one by scanning a code with the
 * camera. Once its view is created, it binds the views, builds its presenter and expands the sheet
 * after the first layout pass. From then on the presenter drives the screen through the view
 * methods: showQrs fills the list, and the alert methods report outcomes. The scan path runs
 * through requestCameraPermissions, then navToQRScanner, which starts ScannerActivity for a
 * result. onActivityResult then hands the scanned text back to presenter.assignQr.
 */
package com.drareza.view.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.SosQrSheetContract
import com.drareza.model.entity.SosQr
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.SosQrSheetPresenter
import com.drareza.service.Injection
import com.drareza.view.activity.ScannerActivity
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.SosQrAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import es.dalvavan.yalert.Yalert

import timber.log.Timber

class SosQrSheetFragment: BottomSheetDialogFragment(), SosQrSheetContract.IView {

    /**
     * Assigned in bindViews, so reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var list: RecyclerView
    private lateinit var presenter: SosQrSheetContract.IPresenter
    lateinit var buttonClose: ImageView
    lateinit var addButton: LinearLayout

    /**
     * bindViews reads this, so onCreateView must have set it first.
     */
    private var fragmentView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the dialog adds the returned view to its own container.
        fragmentView = inflater.inflate(R.layout.sheet_sosqrlist, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        instancePresenter()
        // The dialog's design_bottom_sheet container only has its final layout after a layout
        // pass, so the expansion waits for one. The listener removes itself so the sheet is
        // expanded only once.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The cast relies on BottomSheetDialogFragment creating a BottomSheetDialog by
                // default.
                val sheetDialog = dialog as BottomSheetDialog
                val bottomSheet = sheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
                // Opens the sheet at full height instead of its peek height.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        })
        ViewCompat.setTranslationZ(view, 2.1474831E9f)
        fragmentView = view
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * The click lambdas read presenter only when tapped. That is why assigning it afterwards in
     * instancePresenter still works, as long as no click arrives in between.
     */
    private fun bindViews() {
        fragmentView?.run {
            list = this.findViewById(R.id.list)
            buttonClose = this.findViewById(R.id.buttonClose)
            addButton = this.findViewById(R.id.addButton)
            buttonClose.setOnClickListener { closeDialog() }
            addButton.setOnClickListener { presenter.onAddQrClick() }
        }
    }

    /**
     * A new presenter and set of interactors is built each time the view is created, with their
     * dependencies supplied by Injection.
     */
    private fun instancePresenter() {
        presenter = SosQrSheetPresenter(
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
    }

    override fun closeDialog() {
        // Allowing state loss lets a presenter callback close the sheet even after the host has
        // saved its state, where a plain dismiss would throw.
        dismissAllowingStateLoss()
    }

    override fun showWarning(message: String) {
        // Skips the alert when the fragment is detached, because getString needs a context.
        if (context == null || activity == null) return
        Yalert.create(this)
                .setBackgroundColor(R.color.alert_warning_color)
                .setTextColor(R.color.alert_warning_text_color)
                .setTitle(getString(R.string.alert_error))
                .setMessage(message)
                .show()
    }

    override fun showError(message: String) {
        if (context == null || activity == null) return
        Yalert.create(this)
                .setBackgroundColor(R.color.yalert_error_background)
                .setTextColor(R.color.alert_warning_text_color)
                .setTitle(getString(R.string.alert_error))
                .setMessage(message).show()
    }

    /**
     * Unlike the other alerts, this one has no title and no attachment check.
     */
    fun showSuccess(message:String) {
        Yalert.create(this)
                .setBackgroundColor(R.color.yalert_success_background)
                .setTextColor(R.color.yalert_success_text)
                .setMessage(message)
                .show()
    }

    override fun showQrs(qrs: ArrayList<SosQr>) {
        // Runs only while attached. Each call replaces the adapter, so the list shows exactly the
        // qrs passed in.
        activity?.run {
            list.adapter = SosQrAdapter(this, qrs, object : BaseAdapter.OnClickListener<SosQr> {
                override fun onClick(element: SosQr) {
                    // No action on item click
                }
            })
        }
    }

    override fun requestCameraPermissions(){
        // If permission is already granted, the presenter proceeds to onScanQr. Otherwise the user
        // either gets an explanation dialog first or the system prompt directly. The grant result
        // goes to the host activity's permission callback, not to this fragment.
        if (ContextCompat.checkSelfPermission(context!!,
                        Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                            Manifest.permission.CAMERA)) {
                showExplanation()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.CAMERA),
                        Constant.REQUEST_PERMISSION_CAMERA_QR)
            }
        } else
            presenter.onScanQr()
    }

    /**
     * Accepting repeats the system request with the same request code. Cancelling just closes the
     * dialog, so no scan starts.
     */
    private fun showExplanation() {
        AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.TravelContainerVC_camera_permission))
                .setPositiveButton(getString(R.string.Common_aceptar)) { _, _ ->
                    ActivityCompat.requestPermissions(activity!!, arrayOf<String>(Manifest.permission.CAMERA), Constant.REQUEST_PERMISSION_CAMERA_QR)
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .create().show()

    }

    override fun navToQRScanner(){
        Timber.i("[SettingsSheetFragment::navToQRScanner]")
        activity?.run {
            val intent = Intent(this, ScannerActivity::class.java)
            // The mode extra tells ScannerActivity which kind of QR it is scanning for.
            intent.putExtra("mode", Constant.QR_SCANNER_SOS)
            // Starting from the fragment rather than the activity routes the result to this
            // fragment's onActivityResult under REQUEST_QR_SCANNER.
            this@SosQrSheetFragment.startActivityForResult(intent, Constant.REQUEST_QR_SCANNER)
        }
    }

    override fun showAssignQrSuccess() {
        Yalert.create(this)
                .setBackgroundColor(R.color.yalert_success_background)
                .setTextColor(R.color.yalert_success_text)
                .setTitle(getString(R.string.alert_success))
                .setMessage(getString(R.string.ModalEditProfileVC_add_qr_success))
                .setDuration(20)
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode == Constant.REQUEST_QR_SCANNER){
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is read from the "resource" extra. A missing intent, missing
                // extras or a missing key all yield null, and nothing is assigned.
                val code = data?.extras?.getString("resource", null)
                Timber.i("[SosQrSheetFragment::onActivityResult]: Code = $code")
                code?.run {
                    presenter.assignQr(this)
                }
            } else {
                // Every non-OK result, including the user backing out, is only logged, and no
                // alert is shown.
                Timber.e("[SettingsSheetFragment::onACtivityResult]: Error scanning QR: Not valid SOS QR")
            }
        }
    }

    override fun showNotReachableError() {
        // Reuses showError, so the same attachment guard and error styling apply.
        showError(getString(R.string.Fields_no_internet_connection))
    }
}
