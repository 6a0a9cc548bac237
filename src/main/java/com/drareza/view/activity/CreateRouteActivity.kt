/*
 * Shows a web page in a WebView that the presenter fills by POSTing data, either to a URL it
 * supplies or to the configured generator URL. onCreate binds the close button and configures the
 * WebView before it builds the presenter and calls init, so any openUrl call made from init finds
 * the WebView ready. Closing hands a result flagged for refresh back to the caller.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.drareza.R
import com.drareza.contract.CreateRouteContract
import com.drareza.presenter.CreateRoutePresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.setTransparentStatusBar

class CreateRouteActivity : AppCompatActivity(), CreateRouteContract.IView {

    lateinit var presenter: CreateRouteContract.IPresenter
    lateinit var webview: WebView
    lateinit var buttonClose: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_createroute)
        buttonClose = findViewById(R.id.buttonClose)
        // The lambda reads presenter only when the button is tapped, and by then onCreate has
        // assigned it further down, so binding it first is fine.
        buttonClose.setOnClickListener { presenter.onCloseClick() }
        setupWebview()
        presenter = CreateRoutePresenter(this, Injection.injectPreferences())
        presenter.init()
    }

    private fun setupWebview(){
        webview = findViewById(R.id.webview)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser. JavaScript and DOM storage let the page's scripts run and use local
        // storage.
        webview.webViewClient = WebViewClient()
        webview.webChromeClient = WebChromeClient()
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = true
        // A wide viewport with overview mode loads the page zoomed out to fit the screen width.
        webview.settings.useWideViewPort = true
        webview.settings.loadWithOverviewMode = true
    }

    override fun openUrl(url: String, data: ByteArray){
        // postUrl sends a POST with data as the request body, which the WebView expects to be
        // form-urlencoded.
        webview.postUrl(url, data)
    }

    override fun openUrl(data: ByteArray){
        webview.postUrl(getString(R.string.config_url_generator), data)
    }

    override fun close(){
        var intent: Intent = Intent()
        // RESULT_OK with the refresh extra set to true tells the caller to reload. The transition
        // override follows finish so that the exit slides down.
        intent.putExtra("refresh", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_down)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so each return to this screen is tracked as another view.
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_NEW_ROUTE.value)
    }
}
