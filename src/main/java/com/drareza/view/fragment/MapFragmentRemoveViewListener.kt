/*
 * Last step of the fade-out chain. When the fade ends, the faded view is removed from the
 * fragment's root view, and nothing happens if that root is not a ViewGroup.
 */
package com.drareza.view.fragment

import android.animation.Animator
import android.view.View
import android.view.ViewGroup

class MapFragmentRemoveViewListener(private val fragment: MapFragment, private val groupInteractionView: View): Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        (this.fragment.theView as? ViewGroup)?.removeView(groupInteractionView)
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}

}
