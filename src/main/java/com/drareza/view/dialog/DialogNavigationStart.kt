/*
 * Shows a route-start dialog at the top of the screen with two options, skip highways and skip
 * tolls, which exclude each other. Start sends both checkbox states to the listener and then
 * dismisses. Cancel calls onCancel before dismissing, while the close icon only dismisses.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import com.drareza.R

class DialogNavigationStart(val activity: Activity, private val listener: DialogNavigationStartListener) : AlertDialog(activity) {

    interface DialogNavigationStartListener {
        fun onStart(skipHighway: Boolean, skipToll: Boolean)
        fun onCancel()
    }

    // ▮ Var
    lateinit var buttonStart: Button
    lateinit var buttonCancel: Button
    lateinit var checkHighway: CheckBox
    lateinit var checkToll: CheckBox
    lateinit var buttonClose: ImageView

    // ● Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ● Window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Changing gravity on the window attributes and assigning them back pins the dialog to the
        // top edge. When window is null, every step here does nothing.
        val params: WindowManager.LayoutParams? = window?.attributes
        params?.gravity = Gravity.TOP
        window?.attributes = params

        // The content view is set after the window setup, and the views below are only looked up
        // once it is inflated.
        setContentView(R.layout.dialog_navigation_start)

        buttonStart = findViewById(R.id.buttonStart)
        buttonCancel = findViewById(R.id.buttonCancel)
        checkHighway = findViewById(R.id.checkHighway)
        checkToll = findViewById(R.id.checkToll)
        buttonClose = findViewById(R.id.buttonClose)

        buttonClose.setOnClickListener { dismiss() }
        // Cancel tells the listener, but buttonClose above dismisses without calling onCancel.
        buttonCancel.setOnClickListener { onCloseClick() }
        buttonStart.setOnClickListener {
            listener.onStart(checkHighway.isChecked, checkToll.isChecked)
            dismiss()
        }

        // Each box clears the other when clicked, so at most one is checked. Ticking highway after
        // toll leaves (true, false), and unticking the checked box leaves both false.
        checkHighway.setOnClickListener { checkToll.isChecked = false }
        checkToll.setOnClickListener { checkHighway.isChecked = false }
    }

    // ● Action
    private fun onCloseClick() {
        listener.onCancel()
        dismiss()
    }
}
