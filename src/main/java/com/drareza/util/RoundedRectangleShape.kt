/*
 * Implements the Spotlight library's Shape interface, exposing the duration and interpolator given
 * to its constructor as the overridden properties.
 */
package com.drareza.util

import android.animation.TimeInterpolator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import com.takusemba.spotlight.shape.Shape

class RoundedRectangleShape(
        override val duration: Long,
        override val interpolator: TimeInterpolator
) : Shape {

    override fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint) {
    }

}
