/*
 * Shows a web page full screen inside a bottom sheet dialog, loading the URL that createInstance
 * stores in the fragment arguments. onViewCreated binds the views and creates the presenter. The
 * prev, next and close buttons go through the presenter, which calls back into prev, next, close
 * and closeDialog here. A one-shot layout listener expands the sheet, sizes it to the activity
 * window's height minus 200 pixels and keeps it expanded. Links with the drareza scheme are opened
 * by another activity, and its result dismisses the sheet.
 */
package com.drareza.view.fragment

import android.annotation.SuppressLint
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

import com.drareza.R
import com.drareza.contract.WebviewContract
import com.drareza.presenter.WebviewPresenter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import timber.log.Timber

class WebviewFullscreenSheetFragment : BottomSheetDialogFragment(), WebviewContract.IView {

  /**
   * Assigned in instancePresenter. The button listeners and onPageFinished read it only when they
   * fire, so it can be assigned after bindViews.
   */
  private lateinit var presenter: WebviewContract.IPresenter
  /**
   * Set in onCreateView and read by bindViews, so inflation must come first. onDestroyView also
   * uses it to unregister the layout listener.
   */
  private var fragmentView: View? = null
  /**
   * Kept so onDestroyView can remove the listener if no layout pass ever ran it.
   */
  private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
  private lateinit var bottomSheet: ConstraintLayout
  private lateinit var webview: WebView
  private lateinit var progress: ProgressBar
  private lateinit var navigateNext: ImageView
  private lateinit var navigatePrev: ImageView
  private lateinit var close: ImageView

  override fun hideProgress() {
    progress.visibility = View.INVISIBLE
  }

  override fun showProgress() {
    progress.visibility = View.VISIBLE
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    fragmentView = inflater.inflate(R.layout.layout_webview_fullscreen_sheet, container, false)
    return fragmentView
  }

  override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
    super.onViewCreated(rootView, savedInstanceState)
    bindViews()
    instancePresenter()

    webview.setBackgroundColor(Color.TRANSPARENT)
    rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // Removing itself on the first pass means expanding and resizing happen once, not on every
        // later relayout.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // The `!!` throws if the fragment has no dialog or the container view is not found.
        val bottomSheet = dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = BottomSheetBehavior.from<FrameLayout>(bottomSheet!!)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val actParent = activity
        // Example: a decor view measured at 1920 px gives a sheet 1720 px tall. With no activity
        // or window the height is null and the layout params are left unchanged.
        val height: Int? = if (actParent != null)
          actParent.window?.decorView?.measuredHeight
        else
          null
        val layoutParams = bottomSheet.layoutParams
        if (height != null) {
          layoutParams.height = height - 200
          bottomSheet.layoutParams = layoutParams
        }
        // Keep the sheet expanded: dragging snaps it back instead of collapsing
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
          override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
              behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
          }

          override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
      }
    }.also { layoutListener = it })

    // Missing arguments only log an error. A bundle without the "url" key loads an empty string.
    val args = arguments
    if (args != null) {
      val url = args.getString("url")
      webview.loadUrl(url?:"")
    } else {
      Timber.e("[WebviewSheetFragment::onViewCreated]: not URL was found!")
    }

    fragmentView = rootView
  }

  override fun onDestroyView() {
    // Covers the case where the view is destroyed before the one-shot listener ran and removed
    // itself.
    fragmentView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
    super.onDestroyView()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun bindViews() {
    bottomSheet = fragmentView!!.findViewById(R.id.bottomSheet)
    webview = fragmentView!!.findViewById(R.id.webview)
    progress = fragmentView!!.findViewById(R.id.progress)
    navigateNext = fragmentView!!.findViewById(R.id.navigateNext)
    navigatePrev = fragmentView!!.findViewById(R.id.navigatePrev)
    close = fragmentView!!.findViewById(R.id.close)
    val webSettings = webview.settings
    // JavaScript and DOM storage are enabled for the loaded pages. The cache is bypassed, so each
    // load goes to the network.
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

    navigatePrev.setOnClickListener { presenter.prev() }
    navigateNext.setOnClickListener { presenter.next() }
    close.setOnClickListener { presenter.close() }

    webview.webViewClient = object : WebViewClient() {
      // Returning true stops the WebView from loading the URL. drareza links launch ACTION_VIEW
      // with request code 10000. market links are neither loaded nor opened here. Any other scheme
      // loads in place.
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val parsedUri = Uri.parse(url)
        return if (parsedUri.scheme == "drareza") {
          // App deep links are handed off; the sheet is dismissed when the result comes back
          startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 10000)
          true
        } else if (parsedUri.scheme == "market") {
          true
        } else {
          false
        }
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        // Runs for every finished page, including back and forward navigations, not just the first
        // load.
        presenter.onLoadComplete()
        Timber.i("height -> " + view?.height)
      }
    }
  }

  private fun instancePresenter() {
    presenter = WebviewPresenter(this)
    presenter.init()
  }

  override fun closeDialog() {
    dismiss()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only the request code used for drareza links dismisses the sheet. The result code and the
    // data are ignored.
    if (requestCode == 10000) {
      dismiss()
    }
  }

  override fun next() {
    // At the end of the history, forward does nothing.
    if (webview.canGoForward()) {
      webview.goForward()
    }
  }

  override fun prev() {
    // With no history left, back closes the sheet instead of doing nothing.
    if (webview.canGoBack()) {
      webview.goBack()
    } else {
      closeDialog()
    }
  }

  override fun close() {
    closeDialog()
  }


  class WebviewJavascriptInterface(val parent: WebviewFullscreenSheetFragment) {

    /**
     * Only logs the height a page reports. The WebView is not resized.
     */
    @JavascriptInterface
    fun resizeWebview(height: Int) {
      Timber.i("HEIGHT: " + height)
    }
  }

  companion object {
    /**
     * Stores the URL under the "url" key that onViewCreated reads. Passing it through the
     * arguments bundle lets it survive the fragment being recreated.
     */
    fun createInstance(url: String): WebviewFullscreenSheetFragment {
      val instance = WebviewFullscreenSheetFragment()
      val bundle = Bundle()
      bundle.putString("url", url)
      instance.arguments = bundle
      return instance
    }
  }
}
