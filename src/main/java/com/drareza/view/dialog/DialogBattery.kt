/*
 * Shows a non-cancelable battery dialog with OK and settings buttons and a remember checkbox. It
 * attaches no click handlers itself, so callers must wire the public buttons after the dialog has
 * been created.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import com.drareza.R
import com.drareza.service.IPreferencesService

class DialogBattery(private val activity: Activity, private val preferences: IPreferencesService) : AlertDialog
(activity) {

    lateinit var buttonOk: Button
    lateinit var buttonSettings: Button
    lateinit var checkRemember: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_battery)
        // Back presses and outside touches do not close it, so one of the caller-wired buttons has
        // to dismiss it.
        setCancelable(false)

        checkRemember = findViewById(R.id.checkRemember)
        buttonOk = findViewById(R.id.buttonOk)
        buttonSettings = findViewById(R.id.buttonSettings)

    }

    // Reads the checkbox directly and works only after onCreate, since an uninitialized
    // checkRemember throws.
    fun isChecked() = checkRemember.isChecked
}
