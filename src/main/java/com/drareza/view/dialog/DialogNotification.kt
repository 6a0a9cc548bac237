/*
 * Shows a notification's title and HTML body in a dialog with a close icon. When the title is null
 * or empty, a fallback string is shown instead. When there is content, it is parsed as HTML, has
 * links added for plain URLs, emails and phone numbers, is turned back into HTML and is loaded
 * into a WebView through the project's loadData extension. Empty content leaves the WebView as the
 * layout set it up.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.util.Linkify
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.drareza.R
import com.drareza.model.entity.Notification
import com.drareza.util.loadData

class DialogNotification(
    val activity: Activity,
    val notification: Notification
) : Dialog(activity) {

    // ▮ Var
    lateinit var textTitle: TextView
    lateinit var webviewContent: WebView
    lateinit var buttonClose: ImageView
    lateinit var imageDecoration: View

    // ● Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_notification)

        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        textTitle = findViewById(R.id.textTitle)
        webviewContent = findViewById(R.id.webviewContent)

        buttonClose = findViewById(R.id.buttonClose)
        imageDecoration = findViewById(R.id.imageDecoration)
        // clipToOutline limits the decoration's drawing to the outline of its background.
        imageDecoration.clipToOutline = true

        buttonClose.setOnClickListener { dismiss() }

        if (notification.title != null && notification.title!!.isNotEmpty()) {
            textTitle.text = notification.title
        } else {
            textTitle.text = context.getString(R.string.TravelContainerVC_no_title)
        }

        // Html.fromHtml removes the markup into spans, Linkify.ALL adds link spans over plain web
        // addresses, emails, phone numbers and map addresses, and Html.toHtml writes all the spans
        // back as tags.
        if (notification.content != null && notification.content!!.isNotEmpty()) {
            val value = SpannableString(Html.fromHtml(notification.content))
            Linkify.addLinks(value, Linkify.ALL)

            val html = Html.toHtml(value)
            webviewContent.loadData(html)
        }
    }

    /**
     * Wraps content in a full HTML page with no body margin or padding and a 16px font.
     */
    private fun buildHtmlCode(content: String): String {
        return "<html><head><style>body{margin:0; padding:0;font-size:16px;}</style></head><body>" + content + "</body></html>"
    }
}
