/*
 * Builds a horizontal banner in code from an icon, a weighted column holding the title and
 * message, and a button that stays hidden until setButton gives it a caption and click handler.
 * Its layout params place it at the top of a FrameLayout parent at full width. Once attached, it
 * schedules its own removal after the current duration, so setDuration takes effect only if called
 * before attachment. The other setters only change colours, texts and the icon.
 */
package es.dalvavan.yalert

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The banner Yalert adds to the top of a decor view: icon, title, message and an optional button.
 * It removes itself once the duration has passed after it is attached.
 */
class YalertView(context: Context) : LinearLayout(context) {

    private val icon = ImageView(context)
    private val title = TextView(context)
    private val message = TextView(context)
    private val button = Button(context)
    /**
     * In milliseconds; read once, in onAttachedToWindow.
     */
    private var duration = 3000L

    init {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 16 dp converted to pixels; at density 2.0 this gives 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.setPadding(padding, 0, padding, 0)
        texts.addView(title)
        texts.addView(message)
        button.visibility = View.GONE
        addView(icon)
        // A width of 0 with weight 1 lets the text column take the space left after the icon and
        // the button.
        addView(texts, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(button)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // If the view has already been removed, parent is null and the callback does nothing.
        postDelayed({ (parent as? ViewGroup)?.removeView(this) }, duration)
    }

    fun setButton(caption: String, onClickListener: View.OnClickListener) {
        button.text = caption
        button.setOnClickListener(onClickListener)
        button.visibility = View.VISIBLE
    }

    fun setButtonColor(color: Int) {
        button.setTextColor(color)
    }

    fun setDuration(milliseconds: Long) {
        duration = milliseconds
    }

    fun setIconColor(color: Int) {
        icon.setColorFilter(color)
    }

    fun setTextColor(color: Int) {
        title.setTextColor(color)
        message.setTextColor(color)
    }

    fun setBackground(color: Int) {
        setBackgroundColor(color)
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setMessage(text: String) {
        message.text = text
    }

    fun setIcon(drawable: Drawable) {
        icon.setImageDrawable(drawable)
    }
}
