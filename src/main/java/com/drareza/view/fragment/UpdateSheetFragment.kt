/*
 * Shows an app-update offer as a non-cancelable bottom sheet whose feature notes are rendered in a
 * WebView. The update travels as JSON in the fragment arguments and is parsed again on every
 * access, while the listener is held as the target fragment. onCreate fixes the sheet behavior;
 * onViewCreated binds views, creates the presenter, and sizes the sheet once on the first layout
 * pass. Button clicks go to the presenter, and the IView methods below carry its decisions back to
 * the sheet and the listener. After each page load, JavaScript reports the body height through the
 * "Android" bridge so the WebView can be resized.
 */
package com.drareza.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.drareza.R
import com.drareza.contract.UpdateContract
import com.drareza.model.entity.Update
import com.drareza.model.interactor.UpdateInteractor
import com.drareza.presenter.UpdatePresenter
import com.drareza.util.loadData
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson

import java.lang.reflect.Field

import timber.log.Timber

class UpdateSheetFragment : BottomSheetDialogFragment(), UpdateContract.IView {

    companion object {
        fun createInstance(
            update: Update,
            listener: UpdateSheetDialogListener
        ): UpdateSheetFragment {
            val fragment = UpdateSheetFragment()
            // The update is kept in the arguments and the listener as the target fragment, so a
            // fragment recreated by the system gets both back.
            fragment.arguments = Bundle().apply { putString("update", Gson().toJson(update)) }
            // The listener must also be a Fragment, otherwise this cast throws ClassCastException.
            fragment.setTargetFragment(listener as Fragment, 0)
            return fragment
        }
    }

    interface UpdateSheetDialogListener {
        fun onIgnoreClick()
        fun onDownloadClick()
    }

    private lateinit var layout: LinearLayout
    private lateinit var textTitle: TextView
    private lateinit var textSubtitle: TextView
    private lateinit var webviewFeatures: WebView
    private lateinit var buttonDownload: Button
    private lateinit var buttonIgnore: TextView
    private var fragmentView: View? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var bottomSheet: ConstraintLayout? = null
    private lateinit var presenter: UpdateContract.IPresenter
    /**
     * Parsed again on each read, so every caller gets a new object; it throws if the arguments or
     * the "update" key are missing.
     */
    private val update: Update get() = Update.fromJson(arguments!!.getString("update")!!)
    /**
     * Cast again on each read; a missing or non-listener target fragment fails only when a click
     * is forwarded.
     */
    private val listener: UpdateSheetDialogListener get() = targetFragment as UpdateSheetDialogListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before any view exists, because it only needs the dialog fragment's
        // behavior field.
        setupBehaviour()
        UpdateInteractor.Cache.clearUpdate()
    }

    private fun setupBehaviour() {
        // Back presses and outside taps can't dismiss the sheet, so closeDialog is the only way
        // out in this code.
        isCancelable = false
        try {
            // The sheet behavior is not exposed publicly, so it is read via reflection
            val field: Field = BottomSheetDialogFragment::class.java.getDeclaredField("behavior")
            field.isAccessible = true
            val behavior = field[this] as BottomSheetBehavior<View>
            behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        // Any drag is immediately forced back to expanded, so the user can't pull
                        // the sheet down.
                        BottomSheetBehavior.STATE_DRAGGING -> {
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_update, container, false)
        this.fragmentView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews()
        instancePresenter()

        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the sizing below runs only once, on the first layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                val dialog = dialog as BottomSheetDialog
                val layout: FrameLayout? = dialog.findViewById(R.id.design_bottom_sheet)
                if (layout != null) {
                    // Clears the click handler on the area around the sheet, so taps outside it do
                    // nothing.
                    dialog.window!!.decorView.findViewById<View>(R.id.touch_outside).setOnClickListener(null)

                    // Falls back to 1500 px if the window is missing. Example: a 2000 px decor
                    // gives a 1800 px sheet and a 1620 px peek height.
                    val screenHeight = dialog.window?.decorView?.measuredHeight ?: 1500
                    val responsiveHeight = (screenHeight.toDouble() * 0.90).toInt()
                    layout.layoutParams.height = responsiveHeight
                    // Assigning the params again makes the view apply the changed height.
                    layout.layoutParams = layout.layoutParams

                    BottomSheetBehavior.from(
                        layout
                    ).apply {
                        val responsivePeekHeight = (responsiveHeight.toDouble() * 0.90).toInt()
                        peekHeight = responsivePeekHeight
                        // In the collapsed state the sheet shows its peek height, which is 81% of
                        // the screen.
                        state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
            }
        }.also { layoutListener = it })

        fragmentView = view

        ViewCompat.setTranslationZ(view, 2.1474831E9F)
    }

    override fun onDestroyView() {
        // Also covers the case where the view is destroyed before its first layout, when the
        // listener has not yet removed itself.
        fragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun bindViews() {
        fragmentView!!.apply {
            buttonIgnore = findViewById(R.id.buttonIgnore)
            buttonDownload = findViewById(R.id.buttonDownload)
            webviewFeatures = findViewById(R.id.webviewFeatures)
            textSubtitle = findViewById(R.id.textSubtitle)
            textTitle = findViewById(R.id.textTitle)
            layout = findViewById(R.id.layout)

            // Clicks go through the presenter, which decides whether to call the fragment's
            // onIgnoreClick or onDownloadClick.
            buttonIgnore.setOnClickListener { presenter.onIgnoreClick() }
            buttonDownload.setOnClickListener { presenter.onDownloadClick() }

            webviewFeatures.settings.javaScriptEnabled = true
            webviewFeatures.settings.javaScriptCanOpenWindowsAutomatically = true
            webviewFeatures.isVerticalScrollBarEnabled = true
            webviewFeatures.isHorizontalScrollBarEnabled = false
            webviewFeatures.settings.setSupportMultipleWindows(false)
            webviewFeatures.settings.setSupportZoom(false)
            webviewFeatures.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            webviewFeatures.settings.loadWithOverviewMode = true
            webviewFeatures.settings.loadWithOverviewMode = true
            // The bridge name "Android" must match the object the script in onPageFinished calls.
            webviewFeatures.addJavascriptInterface(WebviewJavascriptInterface(this@UpdateSheetFragment), "Android")
            webviewFeatures.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Reports the rendered content height back so the WebView can be resized to fit
                    webviewFeatures.loadUrl("javascript:Android.resizeWebview(document.querySelector('body').offsetHeight)");
                    Timber.i("height -> ${fragmentView?.height}")
                }
            }
        }
    }

    private fun instancePresenter() {
        // Must run after bindViews, because presenter.init may call showUpdate or
        // showRequiredUpdate, and both use the bound views.
        presenter = UpdatePresenter(this, update)
        presenter.init()
    }

    override fun closeDialog() {
        dismiss()
    }

    override fun showRequiredUpdate(features: String) {
        textTitle.text = getString(R.string.AppUpdateVC_update_needed)
        // With ignore hidden, download is the only action left, since the sheet can't be
        // cancelled.
        buttonIgnore.visibility = View.GONE
        webviewFeatures.loadData(features)
    }

    override fun showUpdate(features: String) {
        textTitle.text = getString(R.string.AppUpdateVC_update_available)
        buttonIgnore.visibility = View.VISIBLE
        webviewFeatures.loadData(features)
    }

    /**
     * Ignoring notifies the listener and then dismisses the sheet; download leaves the sheet open.
     */
    override fun onIgnoreClick() {
        listener.onIgnoreClick()
        closeDialog()
    }

    override fun onDownloadClick() {
        listener.onDownloadClick()
    }

    class WebviewJavascriptInterface(val parent: UpdateSheetFragment) {
        @JavascriptInterface
        fun resizeWebview(height: Int) {
            // Skips resizing once the fragment is detached from its activity.
            if (parent.activity != null) {
                // Density is truncated to an integer. Example: a body height of 300 at density
                // 2.625 gives 300 × 2 × 2 = 1200 px.
                parent.webviewFeatures.layoutParams.height = height * 2 * parent.activity!!.resources.displayMetrics.density.toInt()
                parent.activity!!.runOnUiThread {
                    parent.webviewFeatures.requestLayout()
                }
            }
        }
    }

}
