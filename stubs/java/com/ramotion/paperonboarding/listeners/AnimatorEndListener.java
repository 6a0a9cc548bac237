// Stand-in for PaperOnboarding (the served 1.1.3 needs the old support library): an animator listener
// where only the end has to be written.
package com.ramotion.paperonboarding.listeners;

import android.animation.Animator;

public abstract class AnimatorEndListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
