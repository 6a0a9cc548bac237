/*
 * Shows a title-less dialog pinned to the top of the screen that asks whether to continue or
 * finish a route. An analytics event is tracked when the dialog is created. The continue and
 * finish buttons each track their own event, call the matching listener method and dismiss. The
 * close button calls onFinish without tracking anything.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import com.drareza.R
import com.drareza.service.MixPanelAnalyticsService

class DialogFinishTravel(private val activity: Activity, private val listener: DialogFinishTravelListener) :
    Dialog(activity) {

    lateinit var buttonContinue: Button
    lateinit var buttonFinish: Button
    lateinit var buttonClose: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.DIALOG_NOT_FINISHED_ROUTE
            .value)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The attributes are copied, changed and assigned back, because the new gravity only takes
        // effect once they are set on the window again.
        val params = window?.attributes
        params?.gravity = Gravity.TOP
        window?.attributes = params

        setContentView(R.layout.dialog_finishtravel)

        buttonContinue = findViewById(R.id.buttonContinue)
        buttonFinish = findViewById(R.id.buttonFinish)
        buttonClose = findViewById(R.id.buttonClose)

        // Closing counts as finishing for the listener, but unlike buttonFinish it records no
        // analytics event.
        buttonClose.setOnClickListener {
            listener.onFinish()
            dismiss()
        }

        buttonContinue.setOnClickListener {
            MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType
                .ACTION_DIALOG_CONTINUE_ROUTE.value)
            listener.onContinue()
            dismiss()
        }

        buttonFinish.setOnClickListener {
            MixPanelAnalyticsService.track(
                MixPanelAnalyticsService.AnalyticsEventType
                    .ACTION_DIALOG_FINISH_ROUTE.value
            )
            listener.onFinish()
            dismiss()
        }
    }

    /**
     * Exactly one of these methods is called per button tap, always before the dialog is
     * dismissed.
     */
    interface DialogFinishTravelListener {
        fun onContinue()
        fun onFinish()
    }
}
