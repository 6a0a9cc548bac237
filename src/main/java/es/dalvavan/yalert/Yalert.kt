/*
 * Builds a floating alert view and attaches it to a window's decor view through a chain of
 * setters. The factory methods pick the target: an activity's window, a given window, or a dialog
 * fragment's window. The info, success, warning and error variants preset background, text, icon
 * and icon colours. Each setter forwards to the YalertView as soon as it is called, turning
 * resource ids into colours, strings or drawables through context. show() then adds the view on
 * the UI thread.
 */
package es.dalvavan.yalert

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat

class Yalert {

	companion object {

		fun info(activity: Activity?): Yalert {
			return create(activity).setBackgroundColor(R.color.yalert_info_background).setTextColor(R.color.yalert_info_text).setIcon(R.drawable.ic_info).setIconColor(R.color.yalert_info_text)
		}

		fun success(activity: Activity?): Yalert {
			return create(activity).setBackgroundColor(R.color.yalert_success_background).setTextColor(R.color.yalert_success_text).setIcon(R.drawable.ic_check).setIconColor(R.color.yalert_success_text)
		}

		fun warning(activity: Activity?): Yalert {
			return create(activity).setBackgroundColor(R.color.yalert_warning_background).setTextColor(R.color.yalert_warning_text).setIcon(R.drawable.ic_warning).setIconColor(R.color.yalert_warning_text)
		}

		fun error(activity: Activity?): Yalert {
			return create(activity).setBackgroundColor(R.color.yalert_error_background).setTextColor(R.color.yalert_error_text).setIcon(R.drawable.ic_error).setIconColor(R.color.yalert_error_text)
		}

		fun create(activity: Activity?): Yalert {
			// A null activity yields an instance with no view and no window. The view setters are
			// skipped, and show() adds nothing.
			if (activity == null) return Yalert(null)
			Yalert(activity).apply {
				alertView = YalertView(activity)
				return this
			}
		}

		fun create(context: Context, window: Window): Yalert {
			Yalert(context, window).apply {
				alertView = YalertView(context)
				return this
			}

		}

		fun create(dialogFragment: AppCompatDialogFragment): Yalert {
			// A fragment that has no context or no dialog yet gets the same empty instance.
			return if (dialogFragment.context == null || dialogFragment.dialog == null) {
				Yalert(null)
			} else {
				val context = dialogFragment.context!!
				// Taking the dialog's window places the alert above the dialog rather than the
				// activity under it.
				val window = dialogFragment.dialog!!.window!!
				create(context, window)
			}
		}
	}

	private constructor(activity: Activity?) {
		this.activity = activity
		// Resources are resolved through the application context, while the activity is kept for
		// its window and UI thread.
		this.context = activity?.applicationContext
	}

	private var activity: Activity? = null
	private var context: Context? = null
	private var window: Window? = null
	private var alertView: YalertView? = null
	private var duration: Int = 0
	private var iconColor = 0
	private var textColor = 0
	private var backgroundcolor = 0

	private constructor(context: Context?, window: Window?) {
		this.window = window
		this.context = context
	}

	fun show() {
		if (activity != null) {
			// addView must run on the UI thread. runOnUiThread runs the block at once if the
			// caller is already on it.
			activity!!.runOnUiThread {
				val view = activity!!.window.decorView
				(view as ViewGroup).addView(alertView)
			}
		} else if (window != null) {
			(context as Activity).runOnUiThread {
				val view = window!!.decorView
				(view as ViewGroup).addView(alertView)
			}
		}
	}

	fun setButton(caption: String, onClickListener: View.OnClickListener): Yalert {
		alertView?.setButton(caption, onClickListener)
		// A textColor of 0 means no text colour was set. Otherwise the button takes the text
		// colour, so info() gives the button the info text colour.
		if (textColor != 0)
			alertView?.setButtonColor(ContextCompat.getColor(context!!, textColor))
		return this
	}

	fun setDuration(seconds: Int): Yalert {
		duration = seconds
		// The view takes milliseconds. The Long multiplication means 5 seconds becomes 5000L
		// without Int overflow.
		alertView?.setDuration(seconds * 1000L)
		return this
	}

	fun setIconColor(iconColor: Int): Yalert {
		this.iconColor = iconColor
		// The argument is a colour resource id, and ContextCompat turns it into a colour int
		// before it reaches the view.
		alertView?.setIconColor(ContextCompat.getColor(context!!, iconColor))
		return this
	}

	fun setTextColor(textColor: Int): Yalert {
		this.textColor = textColor
		alertView?.setTextColor(ContextCompat.getColor(context!!, textColor))
		return this
	}

	fun setBackgroundColor(backgroundcolor: Int): Yalert {
		this.backgroundcolor = backgroundcolor
		alertView?.setBackground(ContextCompat.getColor(context!!, backgroundcolor))
		return this
	}

	fun setTitle(title: Int): Yalert {
		alertView?.setTitle(context!!.getString(title))
		return this
	}

	fun setTitle(title: String): Yalert {
		alertView?.setTitle(title)
		return this
	}

	fun setMessage(message: String): Yalert {
		alertView?.setMessage(message)
		return this
	}

	fun setMessage(message: Int): Yalert {
		alertView?.setMessage(context!!.getString(message))
		return this
	}

	fun setIcon(icon: Int): Yalert {
		// The icon is a drawable resource id, loaded through the context's resources.
		alertView?.setIcon(context!!.resources.getDrawable(icon))
		return this
	}

	/**
	 * The listener goes to the whole alert view, not to the button.
	 */
	fun setOnClickListener(onClickListener: View.OnClickListener): Yalert {
		alertView?.setOnClickListener(onClickListener)
		return this
	}
}
