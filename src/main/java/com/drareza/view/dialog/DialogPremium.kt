/*
 * Shows a top-anchored premium offer dialog whose description and dismiss label come from the
 * caller. The join button closes the dialog and opens PremiumSelectorActivity; the dismiss label
 * only closes it.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.TextView
import com.drareza.R
import com.drareza.view.activity.PremiumSelectorActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DialogPremium(
    private val activity: Activity,
    private val descriptionText: String,
    private val dismissText: String
) : Dialog(activity, R.style.PremiumDialogStyle) {

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var joinText: TextView
    private lateinit var textDismiss: TextView
    private lateinit var buttonJoin: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_premium)

        // Gravity TOP places the window at the top of the screen; the attributes are reassigned so
        // the window picks them up.
        val params = window?.attributes
        params?.gravity = Gravity.TOP
        window?.attributes = params

        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The listener removes itself on the first global layout pass, so it runs only once.
            it.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    it.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }

        buttonJoin = findViewById(R.id.buttonJoin)
        title = findViewById(R.id.title)
        description = findViewById(R.id.description)
        joinText = findViewById(R.id.joinText)
        textDismiss = findViewById(R.id.textDismiss)

        // Only the description and dismiss texts are set here; title and joinText keep whatever
        // the layout defines.
        description.setText(descriptionText)
        textDismiss.setText(dismissText)

        buttonJoin.setOnClickListener {
            // The dialog is dismissed first; if starting the activity throws, the exception is
            // recorded to Crashlytics instead of crashing.
            dismiss()
            try {
                activity?.startActivity(Intent(activity, PremiumSelectorActivity::class.java))
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
        textDismiss.setOnClickListener {
            dismiss()
        }
        window?.decorView?.let { view ->
            (view as ViewGroup).getChildAt(0).animate().setDuration(1000).translationX(0f)
        }
    }


}
