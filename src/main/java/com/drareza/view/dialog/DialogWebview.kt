/*
 * Loads a given URL with JavaScript enabled in a WebView inside a transparent, non-focusable
 * dialog. A progress bar stays visible until the page finishes loading, and a close button
 * dismisses the dialog.
 */
package com.drareza.view.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.drareza.R

/**
 * Suppresses the lint warning for turning on JavaScript in the WebView below.
 */
@SuppressLint("SetJavaScriptEnabled")
class DialogWebview(private val activity: Activity, private val url: String) : Dialog(activity) {
    private lateinit var webview: WebView

    private lateinit var progress: ProgressBar
    private lateinit var webviewContainer: RelativeLayout
    private lateinit var buttonClose: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_webview)

        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A not-focusable window takes no key focus and does not interact with the soft input
            // method, so fields in the page cannot bring up a keyboard.
            it.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            // Removes itself on the first layout pass, so it runs only once.
            it.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
                override fun onGlobalLayout() {
                    it.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }

            })

        }

        progress = findViewById(R.id.progress)
        webviewContainer = findViewById(R.id.webviewContainer)
        // Clips the WebView to the container's outline, which by default follows its background
        // shape.
        webviewContainer.clipToOutline = true
        buttonClose = findViewById(R.id.buttonClose)
        buttonClose.setOnClickListener {
            this.dismiss()
        }
        webview = findViewById(R.id.webview)
        webview.settings.javaScriptEnabled = true
        webview.webViewClient = object : WebViewClient() {
            // This can fire more than once, for example on redirects; setting GONE again changes
            // nothing.
            override fun onPageFinished(view: WebView?, url: String?) {
                progress.setVisibility(View.GONE)
                super.onPageFinished(view, url)
            }
        }
        // Loading starts as soon as the dialog is created; the progress bar stays visible until
        // the first onPageFinished.
        webview.loadUrl(url)

    }
}
