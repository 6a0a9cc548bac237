/*
 * Shows the feedback form as a bottom sheet and acts as the view side of the feedback contract.
 * onCreateView inflates the layout. onViewCreated binds every widget to a presenter call, builds
 * the presenter with a new interactor, makes the dialog non-cancelable and expands it after the
 * first layout. Widget changes flow through the presenter into the interactor's draft. Save
 * outcomes come back as closeSheet or one of the alert methods, each of which does nothing once
 * the fragment is detached.
 */
package com.drareza.features.feedback.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner

import androidx.core.view.ViewCompat

import com.drareza.R
import com.drareza.features.feedback.contract.FeedbackContract
import com.drareza.features.feedback.domain.FeedbackInteractor
import com.drareza.service.Injection
import com.drareza.view.view.RatingView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import es.dalvavan.yalert.Yalert

import javax.inject.Inject

class FeedbackSheet : BottomSheetDialogFragment(), FeedbackContract.IView {

    private lateinit var buttonSave: Button
    private lateinit var buttonClose: ImageView
    private lateinit var ratingUse: RatingView
    private lateinit var ratingEasy: RatingView
    private lateinit var spinnerSubject: Spinner
    private lateinit var editReason: EditText
    private lateinit var routeYes: RadioButton
    private lateinit var routeNo: RadioButton
    private lateinit var editComment: EditText
    /**
     * Holds the inflated root. It is set in onCreateView and read in onViewCreated to bind the
     * widgets.
     */
    private var sheetView: View? = null

    /**
     * Assigned by instancePresenter in onViewCreated. The widget listeners read it only when they
     * fire, so it must be set before any callback runs.
     */
    @Inject
    lateinit var presenter: FeedbackContract.IPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        sheetView = inflater.inflate(R.layout.layout_feedback_sheet, container, false)
        return sheetView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Widgets are bound before the presenter is built. Their listeners dereference presenter
        // only when triggered later, after instancePresenter has run.
        sheetView?.run { bindViews(this) }
        instancePresenter()
        // Back presses cannot cancel the dialog, so the sheet leaves through closeSheet, triggered
        // by the close button or a successful save.
        isCancelable = false

        // Once laid out, open the sheet fully expanded and ignore taps outside it
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first so this runs once, on the first layout
                    // pass, rather than on every relayout.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Relies on the fragment's dialog being a BottomSheetDialog that contains a
                    // design_bottom_sheet frame. Otherwise the cast or the !! throws.
                    val dialog: BottomSheetDialog = dialog as BottomSheetDialog
                    val sheetFrameLayout: FrameLayout? =
                        dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    val sheetBehavior: BottomSheetBehavior<FrameLayout> =
                        BottomSheetBehavior.from(sheetFrameLayout!!)
                    sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    dialog.window!!.decorView.findViewById<View>(R.id.touch_outside)
                        .setOnClickListener(null)
                }
            })

        ViewCompat.setTranslationZ(view, 2.1474831E9f)

        sheetView = view
    }

    private fun bindViews(view: View) {
        buttonSave = view.findViewById(R.id.buttonSave)
        ratingUse = view.findViewById(R.id.ratingUse)
        ratingEasy = view.findViewById(R.id.ratingEasy)
        spinnerSubject = view.findViewById(R.id.spinnerSubject)
        editComment = view.findViewById(R.id.editComment)
        routeYes = view.findViewById(R.id.routeYes)
        routeNo = view.findViewById(R.id.routeNo)
        editReason = view.findViewById(R.id.editReason)
        buttonClose = view.findViewById(R.id.buttonClose)

        // Empty text is forwarded too, so clearing the field clears the draft's reason and
        // validation asks for it again.
        editReason.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let { presenter.onChangeReason(it.toString()) }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Same rule as the reason field: deleting all text clears the stored comment.
        editComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let { presenter.onChangeComment(it.toString()) }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Each button forwards only when it becomes checked, sending true for routeYes and false
        // for routeNo. Uncheck events are ignored, so switching buttons sends a single value.
        routeYes.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) presenter.onChangeRoutes(true)
        }

        routeNo.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) presenter.onChangeRoutes(false)
        }

        buttonClose.setOnClickListener { presenter.onCloseClick() }

        // Preset to four stars before the listener below is attached, so this preset does not pass
        // through that listener.
        ratingUse.rate(4)

        ratingUse.setRatingListener(object : RatingView.RatingListener {
            override fun onRate(stars: Int) {
                presenter.onRateRecommend(stars)
            }
        })

        // Same preset-before-listener order as ratingUse.
        ratingEasy.rate(4)

        ratingEasy.setRatingListener(object : RatingView.RatingListener {
            override fun onRate(stars: Int) {
                presenter.onRateSimplicity(stars)
            }
        })

        buttonSave.setOnClickListener { presenter.onSaveClick() }

        spinnerSubject.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner position is stored as the subject index. A selected position is
                // never -1, so any selection satisfies the subject check. onNothingSelected keeps
                // the previous value.
                presenter.onSelectSubject(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun instancePresenter() {
        // Builds the chain by hand: a repository from Injection, wrapped by a new interactor. Each
        // call creates a fresh interactor, so a recreated view starts with a new draft.
        presenter = FeedbackPresenter(this, FeedbackInteractor(Injection.injectFeedbackRepository()))
    }

    override fun closeSheet() {
        // Skipped when the fragment has no context. The state-loss variant still dismisses after
        // the host has saved its state, for example when a save result arrives late.
        context?.let { dismissAllowingStateLoss() }
    }

    override fun showError(message: String) {
        // The alert needs a live activity. Without one, the message is dropped.
        activity?.let {
            Yalert.error(it)
                .setTitle(this.getString(R.string.alert_error))
                .setMessage(message)
                .show()
        }
    }

    override fun showNetworkError() {
        // Reuses the error alert with the no-connection string resource as its message.
        context?.let { showError(this.getString(R.string.Fields_no_internet_connection)) }
    }

    override fun showWarning(message: String) {
        activity?.let {
            Yalert.warning(it)
                .setTitle(this.getString(R.string.alert_warning))
                .setMessage(message)
                .show()
        }
    }

    override fun showFillError() {
        context?.let {
            // Unlike the other alerts, this text is fixed in code rather than loaded from
            // resources.
            showWarning("Es necesario rellenar los campos obligatorios.")
        }
    }
}
