package com.drareza.view.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Round placeholder avatar: a circle filled with shapeColor and the contact's initial(s) centred on
 * it. Used in member and contact rows when there is no photo.
 */
class LetterIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    /**
     * Each setter invalidates so the view redraws. None of them requests layout, because the
     * view's size never depends on these values.
     */
    var shapeColor: Int = Color.GRAY
        set(value) {
            field = value
            invalidate()
        }

    var letter: String? = null
        set(value) {
            field = value
            invalidate()
        }

    // With isInitials the first letter of up to initialsNumber words is shown; otherwise only the
    // first character.
    var isInitials: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var initialsNumber: Int = 2
        set(value) {
            field = value
            invalidate()
        }

    // In sp, like text sizes in the layouts.
    var letterSize: Int = 26
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        shapePaint.color = shapeColor
        // The radius is half the shorter side, so a non-square view shows a centred circle, not an
        // oval.
        canvas.drawCircle(cx, cy, minOf(cx, cy), shapePaint)

        // Converted on every draw, so the size follows the font scale. For example, 26 sp at scale
        // 1 and density 3 gives 78 px.
        letterPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, letterSize.toFloat(), resources.displayMetrics
        )
        // The baseline is moved down by half the glyph height so the text sits in the centre.
        val y = cy - (letterPaint.descent() + letterPaint.ascent()) / 2
        canvas.drawText(getText(), cx, y, letterPaint)
    }

    private fun getText(): String {
        val value = letter?.trim() ?: return ""
        if (value.isEmpty()) return ""
        // uppercase() uses the invariant locale, so the result does not depend on the device
        // language.
        if (!isInitials) return value.substring(0, 1).uppercase()
        // After trim, splitting on runs of whitespace yields no empty words, so substring(0, 1)
        // cannot fail. For example, "ana maría lópez" with 2 gives "AM", and 0 gives "". A
        // negative initialsNumber makes take throw.
        return value.split(Regex("\\s+"))
            .take(initialsNumber)
            .joinToString("") { it.substring(0, 1) }
            .uppercase()
    }
}
