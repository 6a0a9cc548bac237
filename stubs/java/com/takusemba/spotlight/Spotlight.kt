// Stand-in for Spotlight (com.takusemba:spotlight, not served): a full-window overlay that shows its
// targets in turn (a hole around the anchor view, plus the target's overlay view) and reports start
// and end of the whole run and of each target through the listeners.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.takusemba.spotlight.shape.Shape

interface OnSpotlightListener {
    fun onStarted()
    fun onEnded()
}

interface OnTargetListener {
    fun onStarted()
    fun onEnded()
}

class Target private constructor(
        internal val anchor: View?,
        internal val shape: Shape?,
        internal val overlay: View?,
        internal val listener: OnTargetListener?
) {
    class Builder {
        private var anchor: View? = null
        private var shape: Shape? = null
        private var overlay: View? = null
        private var listener: OnTargetListener? = null

        fun setAnchor(view: View) = apply { anchor = view }
        fun setShape(shape: Shape) = apply { this.shape = shape }
        fun setOverlay(overlay: View) = apply { this.overlay = overlay }
        fun setOnTargetListener(listener: OnTargetListener) = apply { this.listener = listener }
        fun build() = Target(anchor, shape, overlay, listener)
    }
}

class Spotlight private constructor(
        private val activity: Activity,
        private val targets: List<Target>,
        backgroundColor: Int,
        private val duration: Long,
        private val interpolator: TimeInterpolator,
        private val listener: OnSpotlightListener?
) {
    private val container = SpotlightView(activity, backgroundColor)
    private var index = -1
    private var shown: Target? = null

    fun start() {
        (activity.window.decorView as ViewGroup).addView(container,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        container.alpha = 0f
        container.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        listener?.onStarted()
        next()
    }

    /**
     * Ends the shown target and shows the following one; after the last one the spotlight finishes.
     */
    fun next() {
        endShown()
        index++
        if (index >= targets.size) {
            finish()
            return
        }
        val target = targets[index]
        shown = target
        target.overlay?.let { container.addView(it) }
        container.target = target
        target.shape?.let { shape ->
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = shape.duration
                interpolator = shape.interpolator
                addUpdateListener {
                    container.value = it.animatedValue as Float
                    container.invalidate()
                }
                start()
            }
        }
        target.listener?.onStarted()
    }

    fun finish() {
        if (container.parent == null) {
            return
        }
        endShown()
        (activity.window.decorView as ViewGroup).removeView(container)
        listener?.onEnded()
    }

    private fun endShown() {
        val target = shown ?: return
        shown = null
        container.target = null
        target.overlay?.let { container.removeView(it) }
        target.listener?.onEnded()
    }

    class Builder(private val activity: Activity) {
        private var targets: List<Target> = emptyList()
        private var backgroundColor = 0
        private var duration = 1000L
        private var interpolator: TimeInterpolator = android.view.animation.DecelerateInterpolator(2f)
        private var listener: OnSpotlightListener? = null

        fun setTargets(targets: List<Target>) = apply { this.targets = targets }

        // The app hands a colour resource here, so it is resolved against the activity.
        fun setBackgroundColor(colorRes: Int) = apply { backgroundColor = ContextCompat.getColor(activity, colorRes) }
        fun setDuration(duration: Long) = apply { this.duration = duration }
        fun setAnimation(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }
        fun setOnSpotlightListener(listener: OnSpotlightListener) = apply { this.listener = listener }
        fun build() = Spotlight(activity, targets, backgroundColor, duration, interpolator, listener)
    }

    /**
     * Covers the window with the background colour and cuts the target's shape out of it; it takes
     * the touches so the screen below cannot be used while the spotlight runs.
     */
    private class SpotlightView(context: Context, private val color: Int) : FrameLayout(context) {
        var target: Target? = null
        var value = 0f
        private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

        init {
            setWillNotDraw(false)
            // The CLEAR paint needs its own layer to cut through the background only.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            isClickable = true
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(color)
            val target = target ?: return
            val anchor = target.anchor ?: return
            val location = IntArray(2)
            anchor.getLocationInWindow(location)
            val center = PointF(location[0] + anchor.width / 2f, location[1] + anchor.height / 2f)
            target.shape?.draw(canvas, center, value, clear)
        }
    }
}
