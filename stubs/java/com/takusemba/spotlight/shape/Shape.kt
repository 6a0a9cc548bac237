// Stand-in for Spotlight (com.takusemba:spotlight, not served): the shape of the hole cut around a
// target, grown from 0 to 1 over its duration.
package com.takusemba.spotlight.shape

import android.animation.TimeInterpolator
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.animation.DecelerateInterpolator

interface Shape {
    val duration: Long
    val interpolator: TimeInterpolator

    fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint)
}

class Circle(private val radius: Float) : Shape {
    /**
     * Duration and interpolator are fixed here; Spotlight's Circle and RoundedRectangle take them
     * as constructor arguments that default to these values.
     */
    override val duration = 500L
    override val interpolator: TimeInterpolator = DecelerateInterpolator(2f)

    override fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint) {
        canvas.drawCircle(point.x, point.y, value * radius, paint)
    }
}

class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Int) : Shape {
    override val duration = 500L
    override val interpolator: TimeInterpolator = DecelerateInterpolator(2f)

    override fun draw(canvas: Canvas, point: PointF, value: Float, paint: Paint) {
        val halfWidth = value * width / 2
        val halfHeight = value * height / 2
        val rect = RectF(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight)
        canvas.drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
    }
}
