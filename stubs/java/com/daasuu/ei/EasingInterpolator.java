// Stand-in for EasingInterpolator (com.daasuu.ei, not served): Robert Penner's "back" easing, which
// pulls back below 0 before starting (BACK_IN) or overshoots past 1 before settling (BACK_OUT).
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    // The usual overshoot amount, about 10%.
    private static final float S = 1.70158f;
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
        switch (ease) {
            case BACK_IN:
                return t * t * ((S + 1) * t - S);
            case BACK_OUT:
                float u = t - 1;
                return u * u * ((S + 1) * u + S) + 1;
            default:
                return t;
        }
    }
}
