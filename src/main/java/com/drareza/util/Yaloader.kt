/*
 * Puts a full-window loading overlay on top of an activity's or a dialog's window, and takes it
 * off again. The show and with calls look through the direct children of the window's decor view
 * for a YaloaderView already there and reuse it. If none is found, they build a new one and add it
 * through runOnUiThread. On a background thread that call only queues the add, so a second show
 * before it runs finds nothing and can add a second overlay. The hide calls remove every overlay
 * they find.
 */
package com.drareza.util

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.ViewCompat

import com.drareza.R
import com.wang.avi.AVLoadingIndicatorView

class Yaloader private constructor(val activity: Activity){
    class YaloaderView: FrameLayout{
        private lateinit var background: RelativeLayout
        private lateinit var indicator: AVLoadingIndicatorView

        /**
         * Inflates layout_loading into this frame. It sets translationZ to the largest Int as a
         * float so the overlay draws above sibling views with lower elevation in the decor view.
         */
        constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): super(context, attrs, defStyle){
            View.inflate(context, R.layout.layout_loading, this)
            isHapticFeedbackEnabled = true
            ViewCompat.setTranslationZ(this, Int.MAX_VALUE.toFloat())

            background = findViewById(R.id.background)
            indicator = findViewById(R.id.indicator)

            // Swallow touches so views underneath the loader can't be clicked
            background.setOnClickListener{}
        }
    }
    companion object{
        /**
         * Needs both the context and the dialog. It returns the overlay already on the dialog
         * window, or a new one. The new view is only added when the fragment's activity is not
         * null. Called off the UI thread, it returns before the view is attached.
         */
        fun show(dialogFragment: AppCompatDialogFragment): YaloaderView{
            if (dialogFragment.context == null || dialogFragment.dialog == null){
                throw IllegalArgumentException("Context is null")
            }
            // Throws if the dialog window is missing. The decor view is searched, the same parent
            // the loader is added to.
            val parent = dialogFragment.dialog!!.window?.decorView as ViewGroup? ?: throw IllegalArgumentException("Parent view is null")
            // Only direct children are checked, so an overlay nested deeper in the hierarchy is
            // not reused.
            for (i in 0 until parent.childCount) {
                val view = parent.getChildAt(i)
                if (view is YaloaderView) {
                    return view
                }
            }
            val view = YaloaderView(dialogFragment.context!!)
            dialogFragment.activity?.runOnUiThread { (dialogFragment.dialog!!.window?.decorView as ViewGroup).addView(view) }
            return view
        }
        /**
         * Works like the dialog version, but on the activity window. The window must exist, or the
         * cast on the decor view fails.
         */
        fun show(activity: Activity?): YaloaderView{
            if (activity == null) {
                throw IllegalArgumentException("Activity is null")
            }
            val parent = activity.window.decorView as ViewGroup
            for (i in 0 until parent.childCount) {
                val view = parent.getChildAt(i)
                if (view is YaloaderView) {
                    return view
                }
            }
            val view = YaloaderView(activity)
            activity.runOnUiThread { (activity.window.decorView as ViewGroup).addView(view) }
            return view
        }
        fun hide(activity: Activity?){
            if (activity == null) {
                throw IllegalArgumentException("Activity is null")
            }
            // This scans the decor view, the same parent that show adds to, and posts removal of
            // every loader it finds, duplicates included. It scans from the end, so a removal run
            // at once on the UI thread shifts no loader still to be looked at.
            val parent = activity.window.decorView as ViewGroup
            for (i in parent.childCount - 1 downTo 0) {
                val view = parent.getChildAt(i)
                if (view is YaloaderView) {
                    // Holding the view in a val makes each queued lambda remove exactly the
                    // overlay found at this index.
                    val childView = view
                    activity.runOnUiThread { (activity.window.decorView as ViewGroup).removeView(childView) }
                }
            }
        }
        /**
         * Needs a dialog that has a window. If the window is missing, the !! throws a
         * NullPointerException rather than the IllegalArgumentException.
         */
        fun hide(dialogFragment: AppCompatDialogFragment){
            if (dialogFragment.dialog == null) {
                throw IllegalArgumentException("Activity is null")
            }
            val parent = dialogFragment.dialog!!.window!!.decorView as ViewGroup
            for (i in parent.childCount - 1 downTo 0) {
                val view = parent.getChildAt(i)
                if (view is YaloaderView) {
                    val childView = view
                    dialogFragment.activity?.runOnUiThread { (dialogFragment.dialog!!.window!!.decorView as ViewGroup).removeView(childView) }
                }
            }
        }
        /**
         * Works like show(activity), but returns nothing, so it can be called just to make sure an
         * overlay is present.
         */
        fun with(activity: Activity?){
            if (activity == null) {
                throw IllegalArgumentException("Activity is null")
            }

            val parent = activity.window.decorView as ViewGroup
            for (i in 0 until parent.childCount) {
                val view = parent.getChildAt(i)
                if (view is YaloaderView) {
                    return
                }
            }
            val view = YaloaderView(activity)
            activity.runOnUiThread { (activity.window.decorView as ViewGroup).addView(view) }
        }
    }
}
