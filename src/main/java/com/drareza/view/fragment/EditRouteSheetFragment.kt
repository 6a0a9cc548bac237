/*
 * Bottom sheet for editing or deleting one route, serving as the view side of EditRouteContract.
 * onViewCreated binds the widgets, builds an EditRoutePresenter over a RouteInteractor and calls
 * init with the route and tab ids from the arguments, then expands the sheet after the first
 * layout pass. Clicks go to the presenter, which calls back into showData, showError,
 * showRemoveDialog, showDescriptionBox and close. close broadcasts whether the route was removed
 * or changed, then dismisses the sheet. bindViews runs before the presenter is created, so every
 * lateinit widget is set before any presenter callback can reach it.
 */
package com.drareza.view.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.EditRouteContract
import com.drareza.model.entity.Route
import com.drareza.model.interactor.RouteInteractor
import com.drareza.presenter.EditRoutePresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.Dater
import com.drareza.view.dialog.DialogWebview
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import es.dalvavan.yalert.Yalert

class EditRouteSheetFragment: BottomSheetDialogFragment(),
    EditRouteContract.IView {

    /**
     * Set in onCreateView; bindViews dereferences it with !!, so bindViews must not run before
     * onCreateView.
     */
    private var fragmentView: View? = null
    /**
     * Kept so onDestroyView can detach the layout listener if the first layout pass never
     * happened.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var bottomSheet: ConstraintLayout? = null
    private var buttonNext: ImageView? = null
    /**
     * Assigned in instancePresenter; the click handlers and dialog buttons rely on it, so they
     * only work after onViewCreated.
     */
    private lateinit var presenter: EditRouteContract.IPresenter

    /**
     * Bound in bindViews; reading any of these before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editTime: EditText
    lateinit var editDistance: EditText
    lateinit var editSpeed: EditText
    lateinit var editDate: EditText
    lateinit var editGroup: EditText
    lateinit var editName: EditText
    lateinit var editType: Spinner
    lateinit var buttonSave: Button
    lateinit var buttonDelete: TextView
    lateinit var addDescription: TextView
    lateinit var editDescription: EditText
    lateinit var buttonInfo: ImageView
    lateinit var checkPublic: CheckBox

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.layout_route_edit, container, false)
        return fragmentView
    }

    companion object {


        /**
         * Puts both ids into the arguments, which instancePresenter reads back, and logs a view
         * event with the route id as a string.
         */
        fun createInstance(routeId: Int, tabId: Int): EditRouteSheetFragment {
            val fragment = EditRouteSheetFragment()
            val args = Bundle()
            args.putInt("tabId", tabId)
            args.putInt("routeId", routeId)
            fragment.arguments = args
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_EDIT_ROUTE.value,
                hashMapOf("id" to routeId.toString()))
            return fragment
        }

        /**
         * Leaves the arguments empty, so instancePresenter passes -1 for both ids to init.
         */
        fun createInstance(): EditRouteSheetFragment {
            val fragment = EditRouteSheetFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

    }

    // Swallows the back key so it does not reach the sheet
    private fun setupBackPressListener() {
        // The view needs focus to get key events. The listener returns true only for the back key,
        // which consumes it; other keys return false and pass on.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
        instancePresenter()
        setupBackPressListener()

        // The listener removes itself first, so it runs once. It then sets STATE_EXPANDED on the
        // dialog's design_bottom_sheet frame, so the sheet opens at full height instead of its
        // collapsed height.
        view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Both !! calls throw if the dialog is gone or the frame is not found.
                val layout = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(layout!!)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }.also { layoutListener = it })

        fragmentView = view
    }

    override fun onDestroyView() {
        // Removes the layout listener in case the first layout pass never ran and the listener
        // never removed itself.
        fragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun bindViews() {
        editTime = fragmentView!!.findViewById(R.id.editTime)
        editDistance = fragmentView!!.findViewById(R.id.editDistance)
        editSpeed = fragmentView!!.findViewById(R.id.editSpeed)
        editDate = fragmentView!!.findViewById(R.id.editDate)
        editGroup = fragmentView!!.findViewById(R.id.editGroup)
        editName = fragmentView!!.findViewById(R.id.editName)
        editType = fragmentView!!.findViewById(R.id.editType)
        buttonSave = fragmentView!!.findViewById(R.id.buttonSave)
        buttonDelete = fragmentView!!.findViewById(R.id.buttonDelete)
        addDescription = fragmentView!!.findViewById(R.id.addDescription)
        editDescription = fragmentView!!.findViewById(R.id.editDescription)
        checkPublic = fragmentView!!.findViewById(R.id.checkPublic)
        buttonInfo = fragmentView!!.findViewById(R.id.buttonInfo)

        buttonInfo.setOnClickListener {
            presenter.onInfoClick()
        }

        addDescription.setOnClickListener {
            presenter.onAddDescriptionClick()
        }

        // Only these four values go to the presenter. Date, distance, time, speed and group are
        // filled by showData but never read back.
        buttonSave.setOnClickListener {
            presenter.onSaveClick(
                editName.text.toString(),
                editType.selectedItemPosition,
                    editDescription.text.toString(),
                    checkPublic.isChecked
            )
        }

        buttonDelete.setOnClickListener {
            presenter.onRemoveClick()
        }

    }

    private fun instancePresenter() {
        val interactor = RouteInteractor(Injection.injectRouteRepository())
        this.presenter = EditRoutePresenter(this, interactor)
        val args = arguments
        // -1 is kept when there are no arguments or a key is missing; e.g. the no-arg
        // createInstance gives init(-1, -1).
        var routeId = -1
        var tabId = -1

        if (args != null) {
            routeId = args.getInt("routeId", -1)
            tabId = args.getInt("tabId", -1)
        }

        this.presenter.init(routeId, tabId)
    }

    /**
     * A null field leaves its widget as the layout set it. createdAt is parsed as yyyy-MM-dd and
     * shown through Dater.humanFormat with the months array.
     */
    override fun showData(route: Route) {

        if (route.createdAt != null) {
            editDate.setText(Dater.humanFormat(
                    Dater.createFrom(route.createdAt!!, "yyyy-MM-dd"),
                    resources.getStringArray(R.array.months)
                )
            )
        }

        if (route.name != null) {
            editName.setText(route.name)
        }

        editDistance.setText(route.distanceFormatted)
        editTime.setText(route.duration)
        editSpeed.setText(route.speedFormatted)

        if (route.group != null) {
            editGroup.setText(route.group!!.name)
        }

        if (route.typeTour != null) {
            // typeTour's value is used directly as a spinner index, so the order of the spinner
            // entries has to match those values.
            editType.setSelection(route.typeTour!!.value)
        }

        // Copied to a local so the null check smart-casts. A non-null comment also reveals the
        // description box before filling it.
        val comment = route.comment
        if (comment != null) {
            showDescriptionBox()
            editDescription.setText(comment)
        }

        checkPublic.isChecked = route.isPublic
    }

    /**
     * Without a context no broadcast is sent, but the sheet is still dismissed.
     * dismissAllowingStateLoss lets this run even after the fragment's state has been saved.
     */
    override fun close(removed: Boolean) {
        if (context != null) {
            if (removed) {
                context!!.sendBroadcast(Intent(Constant.BROADCAST_ROUTE_REMOVED))
            } else {
                context!!.sendBroadcast(Intent(Constant.BROADCAST_ROUTE_CHANGED))
            }
        }

        dismissAllowingStateLoss()
    }

    override fun showError(message: String) {
        // Returns quietly when the fragment is detached, because the !! calls below would
        // otherwise throw.
        if (activity == null || context == null || dialog == null) {
            return
        }

        Yalert.create(context!!, dialog!!.window!!)
            .setBackgroundColor(R.color.yalert_error_background)
            .setTitle(getString(R.string.alert_error))
            .setMessage(message)
            .setTextColor(R.color.alert_warning_text_color)
            .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    /**
     * Yes calls presenter.removeRoute. Cancel calls onCancelRemove and then closes the dialog.
     */
    override fun showRemoveDialog() {
        val alert = AlertDialog.Builder(this.context)
        alert.setMessage(getString(R.string.TravelContainerVC_delete_route))
        alert.setPositiveButton(getString(R.string.Common_yes_delete)) { _, _ ->
            presenter.removeRoute()
        }

        alert.setNegativeButton(getString(R.string.Common_cancelar)) { dialog, _ ->
            presenter.onCancelRemove()
            dialog.dismiss()
        }

        alert.show()
    }

    override fun showDescription(description: String) {
        editDescription.setText(description)
    }

    /**
     * Swaps the add-description link for the editable box, which showData also does when a comment
     * exists.
     */
    override fun showDescriptionBox() {
        addDescription.visibility = View.GONE
        editDescription.visibility = View.VISIBLE
    }

    override fun showInfoDialog() {
        // Shows nothing when the fragment is not attached to an activity.
        activity?.let { DialogWebview(it, getString(R.string.url_info_publicroutes)).show() }
    }



}
