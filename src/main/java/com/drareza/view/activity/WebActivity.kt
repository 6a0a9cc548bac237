/*
 * An in-app browser that takes its URL from an intent extra and configures a WebView. It then
 * hands the URL to a WebPresenter. Page-finish events and the prev, next and close buttons are
 * forwarded to the presenter. The presenter calls back into loadUrl, the progress toggles and the
 * navigation methods. The WebViewClient is attached before the presenter exists, but loading only
 * starts through the presenter.
 */
package com.drareza.view.activity

import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.WebContract
import com.drareza.presenter.WebPresenter
import com.drareza.util.setTransparentStatusBar
import timber.log.Timber

class WebActivity : AppCompatActivity(), WebContract.IView {
    lateinit var presenter: WebContract.IPresenter
    private lateinit var webview: WebView
    private lateinit var navigateNext: ImageView
    private lateinit var navigatePrev: ImageView
    private lateinit var progress: ProgressBar
    private lateinit var close: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.i("[WebActivity::onCreate]")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setTransparentStatusBar()
        setContentView(R.layout.activity_web)
        webview = findViewById(R.id.webview)
        navigateNext = findViewById(R.id.navigateNext)
        navigatePrev = findViewById(R.id.navigatePrev)
        progress = findViewById(R.id.progress)
        close = findViewById(R.id.close)

        // JavaScript and DOM storage are enabled. Built-in zoom is off, so displayZoomControls has
        // no visible effect.
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.builtInZoomControls = false
        webview.settings.displayZoomControls = true
        // Together these lay the page out at its own viewport width and zoom out to fit the
        // screen.
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true

        webview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Every finished page, including each back or forward step, reports to the
                // presenter.
                presenter.onLoadComplete()
            }
        }

        // Without extras the URL is empty. With extras but no such key, the null is cast to String
        // and throws.
        val url = if (intent.extras != null) intent.extras!!.getString(Constant.PARAMETER_URL) as String else ""
        presenter = WebPresenter(this)
        presenter.init(url)

        navigatePrev.setOnClickListener { presenter.prev() }
        navigateNext.setOnClickListener { presenter.next() }
        close.setOnClickListener { presenter.close() }
    }

    /** IView */
    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun loadUrl(url: String) {
        webview.loadUrl(url)
    }

    override fun next() {
        if (webview.canGoForward())
            webview.goForward()
    }

    override fun prev() {
        // Back walks the WebView history first and closes the screen only when there is nothing
        // left to go back to.
        if (webview.canGoBack())
            webview.goBack()
        else {
            finishWeb()
        }
    }

    override fun close() {
        finishWeb()
    }

    private fun finishWeb() {
        Timber.i("[WebActivity::finishWeb]")
        finish()
        // This slide-down pair runs as the screen leaves, whether the exit comes from close or
        // from prev.
        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_down)
    }
}
