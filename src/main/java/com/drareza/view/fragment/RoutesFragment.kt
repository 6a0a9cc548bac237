/*
 * Runs the routes screen, which has three tab buttons, a search field and an add button. Each
 * widget event goes to a RoutesMenuContract.IPresenter, which answers through the IView methods
 * here to switch tabs, open dialogs, navigate or report errors. onCreateView wires the listeners,
 * but the presenter is only assigned later in onActivityCreated, so no listener may fire before
 * that. Each tab's list is a RoutesListFragment, created on first show, added to the child
 * fragment manager under its tab id as tag, and later only shown or hidden. The QR scanner and
 * route details are opened for a result, and the camera permission is requested first; their
 * results come back through onActivityResult and onRequestPermissionsResult and go to the
 * presenter.
 */
package com.drareza.view.fragment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.drareza.Constant.REQUEST_PERMISSION_CAMERA
import com.drareza.Constant.REQUEST_QR_SCANNER
import com.drareza.Constant.REQUEST_ROUTE_DETAILS
import com.drareza.Constant.TAB_MYROUTES
import com.drareza.Constant.TAB_PLANNED
import com.drareza.Constant.TAB_SEARCH
import com.drareza.Constant.TAB_SHARED
import com.drareza.R
import com.drareza.contract.RoutesMenuContract
import com.drareza.model.entity.Route
import com.drareza.model.interactor.RouteInteractor
import com.drareza.presenter.RoutesMenuPresenter
import com.drareza.service.Injection
import com.drareza.util.dpToPx
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.RouteActivity
import com.drareza.view.activity.RouteGeneratorActivity
import com.drareza.view.activity.ScannerActivity

import es.dalvavan.yalert.Yalert

import timber.log.Timber

class RoutesFragment: Fragment(), RoutesMenuContract.IView {

    /**
     * Assigned only in onActivityCreated, and only when an activity is attached; any access before
     * that throws because it is lateinit.
     */
    lateinit var presenter: RoutesMenuContract.IPresenter

    private lateinit var tabMyRoutes: Button
    private lateinit var tabPlanned: Button
    private lateinit var tabShared: Button
    private lateinit var buttonAdd: ImageView
    private lateinit var textSearch: EditText

    /**
     * Kept across onCreateView calls so that a view from an earlier call can be detached from its
     * old parent before a new one is inflated.
     */
    var theView: View? = null
    /**
     * Cached list fragment for one tab, created on its first show and reused for the lifetime of
     * this fragment instance; filterResults and onActivityResult reach the lists through these
     * fields.
     */
    var myRoutesListFragment: RoutesListFragment? = null
    var sharedListFragment: RoutesListFragment? = null
    var plannedListFragment: RoutesListFragment? = null
    /**
     * Most recently shown tab fragment, or null if the requested id matched no tab.
     */
    var currentSection: Fragment? = null
    /**
     * Hard cast of the host: a host that is not a MainActivity makes onActivityCreated throw
     * ClassCastException.
     */
    var mainActivity: MainActivity? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (this.theView != null) {
            // detach the previously created view from its old parent
            val parent = theView?.parent as? ViewGroup
            if (parent != null) {
                parent.removeView(theView)
            }
        }
        // On InflateException only a log line is written, and theView keeps its previous value,
        // which is null on a first call; the findViewById calls below dereference it with !!.
        try {
            this.theView = inflater.inflate(R.layout.fragment_routes, container, false)
        } catch (ie: InflateException) {
            Timber.e("[RoutesFragment::onCreateView]: inflate exception: ${ie.message}")
        }

        tabMyRoutes = theView!!.findViewById(R.id.tabMyRoutes)
        tabPlanned = theView!!.findViewById(R.id.tabPlanned)
        tabShared = theView!!.findViewById(R.id.tabShared)
        buttonAdd = theView!!.findViewById(R.id.buttonAdd)
        textSearch = theView!!.findViewById(R.id.textSearch)

        textSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Sends the whole current text on every change, not just the delta; the presenter
                // decides whether to call filterResults.
                s?.let { presenter.onSearchTextChanged(it.toString()) }
            }
        })

        tabMyRoutes.setOnClickListener {
            presenter.onMyRoutesClick()
        }

        tabPlanned.setOnClickListener {
            presenter.onRoutesPlannedClick()
        }

        tabShared.setOnClickListener {
            presenter.onRoutesSharedClick()
        }

        buttonAdd.setOnClickListener {
            presenter.onAddClick()
        }
        return this.theView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity != null) {
            mainActivity = activity as MainActivity
            Timber.i("[RoutesFragment::onActivityCreated]")
            this.presenter = RoutesMenuPresenter(this, RouteInteractor(Injection.injectRouteRepository()))
            this.presenter.init()
        }
    }

    /**
     * The tag is the tab id as a string, the same tag replaceFragment passes to add; a tag with no
     * fragment leaves the transaction unchanged.
     */
    private fun hideFragment(fragmentTransaction: FragmentTransaction, id: Int) {
        val fragment = childFragmentManager.findFragmentByTag(id.toString())
        fragment?.let { fragmentTransaction.hide(it) }
    }

    /**
     * Lazily creates and caches one fragment per tab id; for example, the first call with
     * TAB_SHARED creates and stores sharedListFragment, and a second call returns that same
     * instance. Any other id returns null.
     */
    private fun createFragmentById(id: Int): RoutesListFragment? {
        if (id == TAB_MYROUTES) {
            if (this.myRoutesListFragment == null) {
                this.myRoutesListFragment = RoutesListFragment.createInstance(TAB_MYROUTES)
            }
            return this.myRoutesListFragment
        } else if (id == TAB_SHARED) {
            if (this.sharedListFragment == null) {
                this.sharedListFragment = RoutesListFragment.createInstance(TAB_SHARED)
            }
            return this.sharedListFragment
        } else if (id == TAB_PLANNED) {
            if (this.plannedListFragment == null) {
                this.plannedListFragment = RoutesListFragment.createInstance(TAB_PLANNED)
            }
            return this.plannedListFragment
        }
        return null
    }

    /**
     * Reports whether the tab's fragment is cached, which replaceFragment takes to mean it was
     * already added to the child manager.
     */
    private fun isFragmentCreated(id: Int): Boolean {
        if (id == TAB_MYROUTES) {
            return myRoutesListFragment != null
        } else if (id == TAB_SHARED) {
            return sharedListFragment != null
        } else if (id == TAB_PLANNED) {
            return plannedListFragment != null
        }
        return false
    }

    /**
     * Builds a single transaction with a fade animation that hides every tab fragment and then
     * shows or adds the requested one. Show and hide are used instead of replace, so each list
     * keeps its state between tab switches.
     */
    private fun replaceFragment(id: Int, forwardTransition: Boolean) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)

        // Hides tags from 0 up to the value of TAB_SHARED inclusive; a tab whose id lies outside
        // that range would stay visible under the new one.
        TAB_SHARED.let {
            for (i in 0..it) {
                hideFragment(fragmentTransaction, i)
            }
        }

        // An already cached fragment has been added before, so showing it is enough;
        // createFragmentById here only returns the cached instance.
        if (this.isFragmentCreated(id)) {
            currentSection = this.createFragmentById(id)
            fragmentTransaction.show(currentSection!!)
            fragmentTransaction.commit()
        } else {
            currentSection = this.createFragmentById(id)
            if (currentSection != null) {
                with (fragmentTransaction) {
                    // Adding under the id string is what lets hideFragment find this fragment by
                    // tag in later transactions.
                    this.add(R.id.tabContainer, currentSection!!, id.toString())
                    commit()
                }
            } else {
                Timber.e("[RoutesFragment::replaceFragment]: could not create fragment id $id")
            }
        }
    }

    /**
     * Each show method first switches the child fragment and then moves the highlight, so the
     * highlighted tab matches the visible list.
     */
    override fun showMyRoutes(forwardTransition: Boolean) {
        replaceFragment(TAB_MYROUTES, forwardTransition)
        activateTab(tabMyRoutes)
    }

    override fun showPlannedRoutes(forwardTransition: Boolean) {
        replaceFragment(TAB_PLANNED, forwardTransition)
        activateTab(tabPlanned)
    }

    override fun showSharedRoutes(forwardTransition: Boolean) {
        replaceFragment(TAB_SHARED, forwardTransition)
        activateTab(tabShared)
    }

    private fun deactivateTabs() {
        tabMyRoutes.setBackgroundColor(resources.getColor(android.R.color.transparent))
        tabPlanned.setBackgroundColor(resources.getColor(android.R.color.transparent))
        tabShared.setBackgroundColor(resources.getColor(android.R.color.transparent))
    }

    /**
     * Clearing all three tabs first keeps exactly one tab with the checked background.
     */
    private fun activateTab(view: View) {
        deactivateTabs()
        view.background = resources.getDrawable(R.drawable.tab_button_checked_background)
    }


    override fun showAddOptionsDialog() {
        Timber.i("[RoutesFragment::showAddOptionsDialog]")
        if (context == null) {
            return
        }
        // The when block below maps items by index, so its branches must follow this array's
        // order: 0 new route, 1 type a code, 2 cancel.
        val options = arrayOf<CharSequence>(getString(R.string.TravelContainerVC_new_route), getString(R.string.TravelContainerVC_code_route), getString(R.string.Common_cancelar))
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setItems(options, { dialog, which ->
                when (which) {
                    0 -> presenter.onNewRouteClick()
                    1 -> presenter.onTypeCodeClick()
                    2 -> dialog?.dismiss()
                }
            }).show()
        }
    }

    /**
     * Only the lists created so far are filtered; a tab created later does not get this text until
     * the search field changes again.
     */
    override fun filterResults(text: String) {
        myRoutesListFragment?.filter(text)
        sharedListFragment?.filter(text)
        plannedListFragment?.filter(text)
    }

    override fun navToQRScanner() {
        Timber.i("[RoutesFragment::navToQRScanner]")
        // The scanner's answer returns to onActivityResult under REQUEST_QR_SCANNER.
        startActivityForResult(Intent(activity!!, ScannerActivity::class.java), REQUEST_QR_SCANNER)
    }

    override fun onResume() {
        super.onResume()
        // Locks the screen to portrait while this fragment is resumed; onPause gives full-sensor
        // rotation back before calling super.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onPause() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onPause()
    }

    /**
     * Dispatches on the request code; codes not handled here reach only the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.i("RESULT?")
        when (requestCode) {
            REQUEST_QR_SCANNER -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    // The scanned code arrives in the "resource" extra and goes to
                    // presenter.onSearchRoute, the same path a code typed in
                    // showSearchTravelDialog takes.
                    val code = data.extras!!.getString("resource")
                    if (code != null) {
                        presenter.onSearchRoute(code)
                    }
                }
            }
            REQUEST_ROUTE_DETAILS -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                    if (data.extras != null) {
                        //Imported a route
                        if (data.extras!!.getBoolean("import")) {
                            mainActivity?.importRoute()
                        }
                    }
                    plannedListFragment?.updateList()
                }
            }
        }
            super.onActivityResult(requestCode, resultCode, data)
        }

        override fun showNotReachableError() {
            // Skipped while the fragment has no context, because getString needs one.
            context?.let {
                showError(getString(R.string.Fields_no_internet_connection))
            }
        }

        /**
         * Needs both an activity and a context; when either is missing, the message is dropped
         * without being shown.
         */
        override fun showError(message: String) {
            if (this.activity != null && this.context != null) {
                Yalert.error(activity as Activity)
                    .setTitle(getString(R.string.alert_error))
                    .setMessage(message)
                    .show()
            }
        }

        /**
         * Opens the route screen with the route id and TAB_SEARCH as the tab, and expects a
         * REQUEST_ROUTE_DETAILS result handled in onActivityResult.
         */
        override fun navToRoute(route: Route) {
            val intent = Intent(activity!!, RouteActivity::class.java)
            intent.putExtra("routeId", route.id)
            intent.putExtra("tabId", TAB_SEARCH)
            startActivityForResult(intent, REQUEST_ROUTE_DETAILS)
            activity!!.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A single permission is requested, so only the first grant result is checked; a denial or
        // an empty result array does nothing.
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                presenter.onScanQr()
            }
        }
    }

    /**
     * When the camera is already granted, this goes straight to presenter.onScanQr; otherwise the
     * request's answer arrives through onRequestPermissionsResult with REQUEST_PERMISSION_CAMERA.
     */
    override fun requestCameraPermissions() {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
// Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.CAMERA
                )
            ) {
// Show an explanation to the user *asynchronously* -- don't block
// this thread waiting for the user's response! After the user
// sees the explanation, try again to request the permission.
                showExplanation()
            } else {
// No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.CAMERA),
                    REQUEST_PERMISSION_CAMERA
                )
            }
        } else {
            presenter.onScanQr()
        }
    }


    /**
     * Accepting sends the same camera request with the same request code, and cancelling just
     * closes the dialog without asking.
     */
    private fun showExplanation() {
        AlertDialog.Builder(activity!!)
            .setMessage(getString(R.string.TravelContainerVC_camera_permission))
            .setPositiveButton(
                getString(R.string.Common_aceptar),
                { _, _ ->
                    ActivityCompat.requestPermissions(
                        activity!!,
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_PERMISSION_CAMERA
                    )
                })
            .setNegativeButton(getString(R.string.Common_cancelar), null)
            .create()
            .show()
    }

    /**
     * Shows a single-line input with 32dp margins on both sides, and searches the typed code only
     * when the field is not empty.
     */
    override fun showSearchTravelDialog() {
        if (activity == null) {
            return
        }

        val dialog = AlertDialog.Builder(activity!!)
        val text = EditText(activity!!)
        text.setSingleLine(true)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        lp.marginEnd = context!!.dpToPx(32)
        lp.marginStart = context!!.dpToPx(32)
        text.layoutParams = lp

        dialog.setView(text)
        dialog.setMessage(getString(R.string.TravelContainerVC_find_code_route))
            .setPositiveButton(
                getString(R.string.TravelContainerVC_find),
                DialogInterface.OnClickListener { _, _ ->
                    if (text.text.isNotEmpty()) {
                        presenter.onSearchRoute(text.text.toString())
                    }
                }).setNegativeButton(
                getString(R.string.Common_cancelar),
                null
            )
        dialog.create().show()
    }

    /**
     * Started without a result code, so nothing here reacts when the generator closes.
     */
    override fun navToRouteGenerator() {
        context?.let {
            val intent = Intent(it, RouteGeneratorActivity::class.java)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Sets an empty arguments bundle; nothing here reads arguments back.
         */
        fun createInstance(): RoutesFragment {
            val fragment = RoutesFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
