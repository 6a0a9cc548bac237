/*
 * A CardView button that inflates its own content during construction and takes its click handler
 * through setListener. The handler is dropped again when the view is detached from its window. A
 * slide-up animation is built only after inflation from XML finishes.
 */
package com.drareza.view.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import androidx.cardview.widget.CardView
import com.drareza.R

class SkipWaypointButton @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, defStyleAttr: Int = -1) : CardView(context, attr, defStyleAttr) {
    private var slideUpBottom: Animation? = null

    init {
        init()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initAnimation()
    }

    /**
     * Removing the click listener on detach releases the reference it holds. A reattached view has
     * no handler until setListener is called again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearListeners()
    }

    private fun clearListeners() {
        setOnClickListener(null)
    }

    fun setListener(listener: View.OnClickListener) {
        setOnClickListener(listener)
    }

    private fun init() {
        inflate(context, R.layout.skip_waypoint_button, this)
    }

    /**
     * The animation moves the view from 125 pixels below its place to 0 over 300 ms. Overshoot
     * tension 2 carries it past the end before it settles. Because this runs from onFinishInflate,
     * a view created in code keeps slideUpBottom null.
     */
    private fun initAnimation() {
        slideUpBottom = TranslateAnimation(0f, 0f, 125f, 0f)
        slideUpBottom!!.duration = 300
        slideUpBottom!!.interpolator = OvershootInterpolator(2f)
    }

}
