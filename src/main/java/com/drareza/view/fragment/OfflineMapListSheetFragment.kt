/*
 * Shows a bottom sheet that lists the offline map regions stored by the Mapbox OfflineManager and
 * lets the user delete a region or start adding one. The add and close buttons forward their
 * clicks to an OfflineMapListPresenter. The view-side contract methods here close the sheet, open
 * the downloader activity or show and hide the premium dialog. The order matters: onCreateView
 * inflates the layout, onViewCreated binds views, gets the OfflineManager and creates the
 * presenter, and onResume then loads the list. Each load queries the regions asynchronously and
 * builds a fresh adapter, and deleting a region triggers another load.
 */
package com.drareza.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.OfflineMapListContract
import com.drareza.presenter.OfflineMapListPresenter
import com.drareza.view.activity.OfflineMapDownloaderActivity
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.OfflineZoneAdapter
import com.drareza.view.dialog.DialogPremium
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

import es.dalvavan.yalert.Yalert

import org.json.JSONObject

import timber.log.Timber

class OfflineMapListSheetFragment : BottomSheetDialogFragment() , OfflineMapListContract.IView{
    /**
     * Set in onCreateView and read by bindViews, so it must be inflated before onViewCreated runs.
     */
    private var fragmentView: View? = null
    /**
     * The click listeners read this only when a button is tapped, so binding them in bindViews
     * before instancePresenter assigns it is fine.
     */
    private lateinit var presenter: OfflineMapListContract.IPresenter
    lateinit var list: RecyclerView
    lateinit var emptyLayout: LinearLayout
    lateinit var addButton: LinearLayout
    lateinit var buttonClose: ImageView
    /**
     * Stays null until onViewCreated has a context, and loadOfflineList returns early while it is
     * null.
     */
    var offlineManager: OfflineManager? = null
    /**
     * Held so a later showPremiumDialog can dismiss the earlier dialog before replacing it.
     */
    private var premiumDialog:DialogPremium? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.sheet_offlinemaplist, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()

        context?.apply {
            offlineManager = OfflineManager.getInstance(context!!)
        }

        instancePresenter()

        // The dialog's bottom sheet container and the decor view's measured height are only ready
        // after a layout pass. The listener removes itself first because changing the layout
        // params below triggers another layout, which would otherwise run this again.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Get the bottom sheet view
                val bottomSheet = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior =  BottomSheetBehavior.from(bottomSheet!!)
                // Modify the behavior
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

                // Falls back to 1920 when the activity or window is missing. For example, a
                // measured height of 2340 gives a sheet height of 2040 pixels.
                val screenHeight = activity?.window?.decorView?.measuredHeight?:1920
                // Sheet height: screen height minus 300px
                val layoutParams = bottomSheet.layoutParams
                layoutParams.height = screenHeight - 300
                bottomSheet.setLayoutParams(layoutParams)
            }
        })

        // Raises the view's elevation so it is drawn above sibling views with a lower Z.
        ViewCompat.setTranslationZ(view, 2.1474831E9f)
        fragmentView = view
    }

    /**
     * Reloading here means that regions downloaded in OfflineMapDownloaderActivity appear when the
     * user comes back to the sheet.
     */
    override fun onResume() {
        super.onResume()
        loadOfflineList()
    }

    private fun bindViews() {
        list = fragmentView!!.findViewById(R.id.list)
        addButton   = fragmentView!!.findViewById(R.id.addButton)
        emptyLayout = fragmentView!!.findViewById(R.id.emptyLayout)
        addButton.setOnClickListener {
            presenter.onAddClick()
        }
        buttonClose = fragmentView!!.findViewById(R.id.buttonClose)
        buttonClose.setOnClickListener{
            presenter.onCloseClick()
        }
    }

    private fun instancePresenter() {
        presenter = OfflineMapListPresenter(this)
    }


    /**
     * Broadcasts BROADCAST_PROFILE_CHANGED before dismissing, but only while attached to a
     * context. Dismissing with state loss avoids an exception if this is called after the host
     * state is saved.
     */
    override fun closeDialog() {
        context?.let {
            val intent = Intent(Constant.BROADCAST_PROFILE_CHANGED)
            context!!.sendBroadcast(intent)
        }
        dismissAllowingStateLoss()
    }

    /**
     * Uses the warning colours but still titles the alert with the error string.
     */
    override fun showWarning(message: String) {
        context?.let {
            activity?.let {
                Yalert.create(this)
                        .setBackgroundColor(R.color.alert_warning_color)
                        .setTextColor(R.color.alert_warning_text_color)
                        .setTitle(getString(R.string.alert_error))
                        .setMessage(message)
                        .show()
            }
        }
    }

    override fun showError(message: String) {
        context?.let {
            activity?.let {
                Yalert.create(this)
                        .setBackgroundColor(R.color.yalert_error_background)
                        .setTextColor(R.color.alert_warning_text_color)
                        .setTitle(getString(R.string.alert_error))
                        .setMessage(message)
                        .show()
            }
        }
    }

    /**
     * Called from the delete callback after the list reload has been requested.
     */
    fun showSuccess(message: String) {
        Yalert.create(this)
                .setBackgroundColor(R.color.yalert_success_background)
                .setTextColor(R.color.yalert_success_text)
                .setMessage(message)
                .show()
    }

    /**
     * Returns without querying if the fragment is detached or the manager is missing. Otherwise
     * the result arrives later in the callback, so the views are updated there and not on return.
     */
    override fun loadOfflineList() {
        Timber.i("[OfflineMapListActivity::loadOfflineList]")
        if (activity == null) {
            Timber.e("Activity is not ready")
            return
        }
        if (offlineManager == null) {
            Timber.e("Offline manager is not ready")
            return
        }

        offlineManager?.also {

            offlineManager!!.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                // A null result, or one arriving after the sheet has closed, is ignored and leaves
                // the list and empty layout in whatever state they were in before.
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    if (offlineRegions == null || activity == null) return

                    if (offlineRegions.isEmpty()) {
                        emptyLayout.visibility = View.VISIBLE
                        list.visibility = View.GONE
                    } else {
                        emptyLayout.visibility = View.GONE
                        list.visibility = View.VISIBLE
                        // Each successful load replaces the RecyclerView's adapter with a new one
                        // built from a copy of the returned regions.
                        val adapterList = ArrayList<OfflineRegion>()
                        adapterList.addAll(offlineRegions.asList())
                        list.adapter = OfflineZoneAdapter(activity!!, adapterList,
                                object : BaseAdapter.OnClickListener<OfflineRegion> {
                                    // Tapping a row only logs it, and nothing else happens.
                                    override fun onClick(element: OfflineRegion) {
                                        Timber.i("Offline region clicked")
                                    }
                                },
                                object : OfflineZoneAdapter.OfflineZoneListener {
                                    override fun onDelete(offlineRegion: OfflineRegion) {
                                        // Deleting is asynchronous. On success the list is queried
                                        // again, which rebuilds the adapter without the deleted
                                        // region, and a success alert follows.
                                        offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                            override fun onDelete() {
                                                loadOfflineList()
                                                context?.let { showSuccess(it.getString(R.string.OfflineMap_delete_success)) }
                                            }

                                            // Shows the SDK's error text when present, otherwise a
                                            // generic delete error string.
                                            override fun onError(error: String?) {
                                                if (error != null)
                                                    showError(error)
                                                else
                                                    context?.let { showError(it.getString(R.string.OfflineMap_error_delete)) }
                                            }

                                        })
                                    }
                                })
                        // Each region's metadata is read as UTF-8 JSON and its name entry is only
                        // logged. JSONObject throws if the bytes are not valid JSON, and get
                        // throws if the name key is absent.
                        offlineRegions.forEach { offlineRegion ->
                            //decode metadata from region

                            val json = JSONObject(String(offlineRegion.metadata, Charsets.UTF_8))
                            Timber.i("Region: ${json.get(Constant.OFFLINE_METADATA_NAME)}")
                        }


                    }
                }

                // A failure to list regions leaves the views unchanged and only raises an alert,
                // falling back to a generic message when the error is null.
                override fun onError(error: String?) {
                    if (error != null)
                        showError(error)
                    else
                        context?.let { showError(it.getString(R.string.OfflineMap_error_list)) }
                }

            })
        }
    }

    override fun navToCreateOfflineZone() {
        // Does nothing when the fragment is not attached to an activity.
        val activity = activity?:return
        val intent = Intent(activity, OfflineMapDownloaderActivity::class.java)
        startActivity(intent)
    }

    override fun hidePremiumDialog() {
        premiumDialog?.dismiss()
    }

    override fun showPremiumDialog() {
        val activity = activity?:return
        // Dismisses any dialog already shown so that only the newest one stays referenced and on
        // screen.
        hidePremiumDialog()
        premiumDialog = DialogPremium(activity,getString(R.string.Bepremium_offline_maps_message),getString(R.string.Bepremium_offline_maps_cancel_button) )
        premiumDialog?.show()
    }
}
