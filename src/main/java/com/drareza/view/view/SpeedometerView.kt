/*
 * Shows the current speed in a white, shadowed circle that slides in from the left when the speed
 * reaches a threshold and slides back out after ten seconds without a new reading. Each assignment
 * to speed drives everything: it posts a text refresh, may post show(), and restarts the hide
 * timer. The timer fires on its own thread and posts hide() back to the view. The shown flag is
 * shared by show(), hide() and the speed setter, so that each slide runs only once per state
 * change.
 */
package com.drareza.view.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.animation.doOnEnd
import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator
import com.drareza.Constant
import com.drareza.R
import com.drareza.util.dpToPx
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

class SpeedometerView: RelativeLayout {
	/**
	 * Setting a value posts the text refresh and show() to the UI thread rather than touching the
	 * views directly.
	 */
	var speed = 0f
		set(value) {
			Timber.i("[SpeedometerView::setSpeed]: $field; $value")
			field = value
			post { updateUi() }
			// Auto-show needs three things: the view is hidden, the speed has reached speedToShow,
			// and canShow is true. For example, with a threshold of 10, a reading of 9.5 leaves
			// the view hidden.
			if (!shown && field >= speedToShow && canShow) {
				post { show() }
			}
			// Every reading restarts the countdown, so the view hides only after HIDE_DELAY ms
			// with no new speed.
			runTimerCheck()
		}

	var topSpeed = 0f

	private val FORMAT_SPEED = "%.0f"
	private val UNITS = "Km/h"
	private val ANIMATION_DURATION = 250L
	private val HIDE_DELAY = 10000L

	/**
	 * Diameter of the background circle in px. It also sets how far left hide() moves the view.
	 */
	var size = context.dpToPx(48)
	var margin = context.dpToPx(12)
	/**
	 * Resting translationX that show() slides to and hide() slides from.
	 */
	var posx = 0f
	/**
	 * Gates only the automatic show in the speed setter. A direct call to show() ignores it.
	 */
	var canShow = true
	private val paintBackground = Paint()

	/*
	TIMERS
	*/
	private var timerCheck: Timer? = null

	/*
	UI
	*/

	class Ui {
		lateinit var textSpeed: TextView
		lateinit var textUnits: TextView
		lateinit var container: LinearLayout
	}

	private var ui = Ui()

	/*
	INTERNALS
	 */
	private var shown = true

	/*
	CONFIG
	*/
	var speedToShow = Constant.SPEEDOMETER_SHOW_SPEED

	/*
	CONSTRUCT
	 */
	constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
		Timber.i("[SpeedometerView::init]")
		// load layout and get references
		LayoutInflater.from(context).inflate(R.layout.view_speedometer, this)
		ui.textSpeed = findViewById(R.id.speed)
		ui.textUnits = findViewById(R.id.units)
		ui.container = findViewById(R.id.container)

		// background paint
		createPaintBackground(paintBackground)

		// draw?
		setWillNotDraw(false)
	}

	private fun createPaintBackground(paint: Paint) {
		paint.style = Paint.Style.FILL
		paint.color = Color.WHITE
		// The shadow blurs 10px and is offset 2px down, which needs the software layer or a
		// supporting renderer to appear.
		paint.setShadowLayer(10f, 0f, 2f, resources.getColor(R.color.groupMemberShadow))
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		// The circle is centred in the view and sized from size, not from the view's own bounds.
		canvas?.drawCircle(width / 2f, height / 2f, size / 2f, paintBackground)
	}

	private fun updateUi() {
		Timber.i("[SpeedometerView::updateUi]: $speed")
		// data
		ui.textSpeed.text = String.format(FORMAT_SPEED, speed)
		ui.textUnits.text = UNITS
	}

	/**
	 * Only one thread at a time can cancel and replace timerCheck, so two rapid readings cannot
	 * leave two live timers behind.
	 */
	@Synchronized
	private fun runTimerCheck() {
		Timber.i("[SpeedometerView::runTimerCheck]")
		// Cancel old
		try {
			timerCheck?.cancel()
			timerCheck?.purge()
		} catch (e: IllegalStateException) {
			Timber.i("[SpeedometerView::runTimerCheck]: timer is already cancelled/stopped.")
		}

		// timer
		timerCheck = Timer().apply {
			schedule(object : TimerTask() {
				override fun run() {
					// The TimerTask runs on the Timer's background thread, so hide() is posted
					// back to the view's thread.
					this@SpeedometerView.post {
						hide()
					}
				}
			}, HIDE_DELAY)
		}
	}

	/*
	SHOW / HIDE
	 */
	fun show() {
		Timber.i("[SpeedometerView::show]")
		// Because shown starts as true, the first call does nothing until hide() has run once.
		if (shown) return
		visibility = View.VISIBLE

		// Setting the flag before the animation lets a hide() that finishes later see that show()
		// has run meanwhile.
		shown = true

		Timber.i("[SpeedometerView::show]: Ok")
		// Slides from the hidden offset -(size + margin) to posx.
		ObjectAnimator.ofFloat(this, "translationX", -size - margin.toFloat(), posx).apply {
			// ended property
			doOnEnd {
				Timber.i("[SpeedometerView::show]: Shown")
			}
			// run the animator
			interpolator = EasingInterpolator(Ease.BACK_OUT)
			startDelay = 0L
			duration = ANIMATION_DURATION
			start()
		}

	}

	fun hide() {
		Timber.i("[SpeedometerView::hide]")
		if (!shown) return

		// Debug output
		Timber.i("[SpeedometerView::hide]: Ok")

		// Move it
		shown = false
		ObjectAnimator.ofFloat(this, "translationX", posx, -size - margin.toFloat()).apply {
			// ended property
			addListener(object : Animator.AnimatorListener {
				override fun onAnimationRepeat(animation: Animator) {}

				override fun onAnimationEnd(animation: Animator) {
					Timber.i("[SpeedometerView::hide]: Hidden")
					// GONE only after the slide ends, so the exit animation stays visible; not if
					// show() ran meanwhile.
					if (!shown) visibility = View.GONE
				}

				override fun onAnimationCancel(animation: Animator) {}

				override fun onAnimationStart(animation: Animator) {}
			})
			// run the animator
			interpolator = EasingInterpolator(Ease.BACK_IN)
			startDelay = 0L
			duration = ANIMATION_DURATION
			start()
		}
	}
}
