/*
 * Chains a second animation onto one that has just finished. When the watched animation ends, the
 * given view fades from fully opaque to transparent over 500 ms with a back-out easing. A remove
 * listener then detaches the view from the fragment.
 */
package com.drareza.view.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

import com.daasuu.ei.Ease
import com.daasuu.ei.EasingInterpolator

class MapFragmentFadeOutListener(private val groupInteractionView: View, private val fragment: MapFragment): Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        val fadeOutAnimator = ObjectAnimator.ofFloat(groupInteractionView, "alpha", 1f, 0f)
        fadeOutAnimator.interpolator = EasingInterpolator(Ease.BACK_OUT)
        fadeOutAnimator.startDelay = 0
        fadeOutAnimator.duration = 500
        fadeOutAnimator.start()
        // The listener is added after start(), so removal happens only when this fade ends.
        fadeOutAnimator.addListener(MapFragmentRemoveViewListener(fragment, groupInteractionView))
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
