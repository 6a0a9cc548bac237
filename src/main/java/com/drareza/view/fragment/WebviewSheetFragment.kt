/*
 * Shows a URL in a WebView inside an expanded bottom sheet dialog, with back, forward and close
 * buttons routed to a presenter that is given this fragment as its view. createInstance puts the
 * URL in the arguments, and onViewCreated binds the views, creates the presenter, configures the
 * WebView, sizes the sheet once on first layout and then loads the URL. Links with the drareza
 * scheme are opened as an activity for result, and that result dismisses the sheet. After each
 * page finishes, script in the page passes its body height to a JavaScript bridge that only logs
 * it.
 */
package com.drareza.view.fragment

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.drareza.R
import com.drareza.contract.WebviewContract
import com.drareza.presenter.WebviewPresenter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import timber.log.Timber

class WebviewSheetFragment : BottomSheetDialogFragment(), WebviewContract.IView {

  /**
   * Set in onCreateView and read by bindViews with !!, so bindViews must run after onCreateView
   * has returned a view.
   */
  private var fragmentView: View? = null
  /**
   * Kept so onDestroyView can detach the layout listener if the view is torn down before its first
   * layout pass.
   */
  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  /**
   * Assigned in instancePresenter, which runs after bindViews; the click lambdas and
   * onPageFinished read it only when they fire, so they see the assigned value.
   */
  private lateinit var presenter: WebviewContract.IPresenter

  private lateinit var bottomSheet: ConstraintLayout
  private lateinit var webview: WebView
  private lateinit var progress: ProgressBar
  private lateinit var scroll: NestedScrollView
  private lateinit var navigateNext: ImageView
  private lateinit var navigatePrev: ImageView
  private lateinit var close: ImageView

  private lateinit var webviewContainer: FrameLayout

  companion object {
    /**
     * The URL is stored under the "url" key, which onViewCreated reads back to load the page.
     */
    fun createInstance(url: String): WebviewSheetFragment {
      val instance = WebviewSheetFragment()

      val bundle = Bundle()

      bundle.putString("url", url)

      instance.arguments = bundle

      return instance
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Lifecycle methods
  // ---------------------------------------------------------------------------------------------
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    fragmentView = inflater.inflate(R.layout.layout_webview_sheet, container, false)
    return fragmentView
  }
  // ---------------------------------------------------------------------------------------------
  // ---------------------------------------------------------------------------------------------
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    bindViews()

    instancePresenter()

    // bindViews has already applied its own WebView settings, so any setting touched in both
    // places ends with the value written here.
    webview.setBackgroundColor(Color.TRANSPARENT)
    webview.settings.javaScriptEnabled = true
    webview.settings.domStorageEnabled = true
    webview.settings.builtInZoomControls = true
    webview.settings.displayZoomControls = true
    webview.settings.useWideViewPort = true
    webview.settings.loadWithOverviewMode = true

    // Setup the bottom sheet: expand it and size it to the window height minus a margin
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // Removed first so the sizing runs once; changing the layout params below starts a new
        // layout pass, which would otherwise call this again.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // design_bottom_sheet is the container the Material bottom sheet dialog wraps the content
        // in; dialog!! requires the fragment to be shown as a dialog.
        val parentLayout = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behaviour = BottomSheetBehavior.from(parentLayout!!)
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        val height = activity?.window?.decorView?.measuredHeight
        val layoutParams = parentLayout.layoutParams
        height?.let {
          // For a decor view measured at 1920 pixels the sheet becomes 1720 high; if the activity
          // or its window is null, the sheet is only expanded and keeps its height.
          layoutParams.height = it - 200
          parentLayout.layoutParams = layoutParams
        }
      }
    }.also { layoutListener = it })

    // With no arguments nothing is loaded and the error is only logged.
    arguments?.let { bundle ->
      webview.loadUrl(bundle.getString("url", ""))
    } ?: run { Timber.e("[WebviewSheetFragment::onViewCreated]: not URL was found!") }

    // The same view inflated in onCreateView, stored again so onDestroyView can reach its tree
    // observer.
    fragmentView = view
  }

  // ---------------------------------------------------------------------------------------------
  override fun onDestroyView() {
    // Removing a listener that already removed itself leaves the observer unchanged.
    fragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    super.onDestroyView()
  }

  // ---------------------------------------------------------------------------------------------
  // Localized functions
  // ---------------------------------------------------------------------------------------------
  private fun bindViews() {
    bottomSheet = fragmentView!!.findViewById(R.id.bottomSheet)
    webview = fragmentView!!.findViewById(R.id.webview)
    progress = fragmentView!!.findViewById(R.id.progress)
    scroll = fragmentView!!.findViewById(R.id.scroll)
    navigateNext = fragmentView!!.findViewById(R.id.navigateNext)
    navigatePrev = fragmentView!!.findViewById(R.id.navigatePrev)
    close = fragmentView!!.findViewById(R.id.close)
    webviewContainer = fragmentView!!.findViewById(R.id.webviewContainer)


    webview.settings.javaScriptEnabled = true
    webview.settings.javaScriptCanOpenWindowsAutomatically = true
    webview.isVerticalScrollBarEnabled = true
    webview.isHorizontalScrollBarEnabled = false

    webview.settings.setSupportMultipleWindows(false)
    webview.settings.setSupportZoom(false)
    webview.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
    webview.settings.loadWithOverviewMode = true

    // Exposes the bridge to page script as the global Android object, which the script in
    // onPageFinished calls.
    webview.addJavascriptInterface(WebviewJavascriptInterface(this), "Android")

    navigatePrev.setOnClickListener { presenter.prev() }
    navigateNext.setOnClickListener { presenter.next() }
    close.setOnClickListener { presenter.close() }

    webview.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val uri = Uri.parse(url)
        // Only the drareza scheme is taken out of the WebView. Every other scheme, market
        // included, returns false and loads inside the WebView.
        when (uri.scheme) {
          "drareza" -> {
            // Request code 10000 is the one onActivityResult checks before dismissing; returning
            // true keeps the WebView from loading the deep link itself.
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 10000)
            return true
          }
          "market" -> { }

          else -> {
          }
        }
        return false
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        presenter.onLoadComplete()

        // Runs script in the loaded page that reads the body's offsetHeight and hands it to
        // resizeWebview on the bridge.
        webview.loadUrl("javascript:Android.resizeWebview(document.querySelector('body').offsetHeight)");

        Timber.i("height -> ${view?.height}")
      }
    }
  }


  // ---------------------------------------------------------------------------------------------
  private fun instancePresenter() {
    presenter = WebviewPresenter(this)
    presenter.init()
  }

  // ---------------------------------------------------------------------------------------------
  class WebviewJavascriptInterface(val parent: WebviewSheetFragment) {
    @JavascriptInterface
    fun resizeWebview(height: Int) {
      Timber.i("HEIGHT: $height")
    }
  }
  // ---------------------------------------------------------------------------------------------
  // Interface IView
  // ---------------------------------------------------------------------------------------------
  override fun showProgress() {
    progress.visibility = View.VISIBLE
  }
  // ---------------------------------------------------------------------------------------------
  override fun hideProgress() {
    // INVISIBLE hides the bar but keeps its space in the layout, so the content does not shift.
    progress.visibility = View.INVISIBLE
  }

  override fun closeDialog() {
    dismiss()
  }

  // ---------------------------------------------------------------------------------------------
  // Navigation
  // ---------------------------------------------------------------------------------------------
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only results from the drareza deep link close the sheet; the result code and data are
    // ignored, so a cancelled screen closes it too.
    if (requestCode == 10000)
      dismiss()
  }

  // ---------------------------------------------------------------------------------------------
  override fun next() {
    // At the newest history entry this does nothing.
    if (webview.canGoForward())
      webview.goForward()
  }

  // ---------------------------------------------------------------------------------------------
  override fun prev() {
    // Back walks the WebView history first; on the first loaded page, with nothing to go back to,
    // it closes the sheet instead.
    if (webview.canGoBack())
      webview.goBack()
    else
      closeDialog()
  }

  // ---------------------------------------------------------------------------------------------
  override fun close() {
    // Same path as closeDialog, so the close button and a back press on the first page both end in
    // dismiss.
    closeDialog()
  }
  // ---------------------------------------------------------------------------------------------

}
