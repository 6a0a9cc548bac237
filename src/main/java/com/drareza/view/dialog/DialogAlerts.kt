/*
 * Shows a title-less dialog with a transparent background and a grid of five alert choices plus a
 * close button. Each choice hands its GroupAlertType to the listener given at construction and
 * then dismisses the dialog. Close dismisses without calling the listener. The view fields are
 * lateinit and are only looked up in onCreate after setContentView, so touching them before the
 * dialog is created throws.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import com.drareza.R
import com.drareza.model.entity.GroupAlertType

class DialogAlerts(private val activity: Activity,
                   private val groupAlertClickListener: GroupAlertClickListener) : Dialog(activity) {

    private lateinit var buttonClose: ImageView

    private lateinit var alertAccident: LinearLayout
    private lateinit var alertFuel: LinearLayout
    private lateinit var alertFault: LinearLayout
    private lateinit var alertPrick: LinearLayout
    private lateinit var alertLost: LinearLayout


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)


        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_alerts)

        val window = this.window
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Detaches itself after the first layout pass
        window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(
            object:ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

        buttonClose  = findViewById(R.id.buttonClose)
        buttonClose.setOnClickListener { dismiss() }

        alertAccident  = findViewById(R.id.alertAccident)
        alertAccident.setOnClickListener { onAlertClick(GroupAlertType.ACCIDENT_MANUAL) }

        alertFuel  = findViewById(R.id.alertFuel)
        alertFuel.setOnClickListener { onAlertClick(GroupAlertType.PETROL) }

        alertFault  = findViewById(R.id.alertFault)
        alertFault.setOnClickListener { onAlertClick(GroupAlertType.BREAK) }

        alertPrick  = findViewById(R.id.alertPrick)
        alertPrick.setOnClickListener { onAlertClick(GroupAlertType.PRICK) }

        alertLost  = findViewById(R.id.alertLost)
        alertLost.setOnClickListener { onAlertClick(GroupAlertType.LOST) }

    }

    /**
     * Callers implement this to learn which alert was picked, and each tap on a choice yields
     * exactly one call.
     */
    interface GroupAlertClickListener {

        fun onGroupAlertClick(type: GroupAlertType)

    }

    /**
     * The listener runs first, while the dialog is still showing, and the dialog is dismissed only
     * after the callback returns.
     */
    fun onAlertClick(type: GroupAlertType) {

        groupAlertClickListener.onGroupAlertClick(type)
        dismiss()
    }
}
