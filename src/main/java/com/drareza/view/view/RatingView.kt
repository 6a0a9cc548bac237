/*
 * A five-star rating control that inflates its star images and records the tapped star as a rating
 * from 1 to 5. Each star's click handler and the public rate method both go through onRate, which
 * repaints the stars and then notifies the optional RatingListener. The Ui holder keeps the child
 * views found after inflation, and its lateinit fields are filled once in init. Reading them
 * before init completes throws an UninitializedPropertyAccessException.
 */
package com.drareza.view.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.drareza.R

/**
 * Only the two-argument constructor exists and the AttributeSet is non-null, so the view is
 * created through layout inflation or with attributes supplied explicitly.
 */
class RatingView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    val ui: Ui = Ui()
    private var ratingListener : RatingListener? = null

    init {
        // Passing this as the root attaches the inflated children to this view, which is why the
        // findViewById lookups below can only succeed after this call.
        LayoutInflater.from(context).inflate(R.layout.view_rating  , this )
        ui.star0        = findViewById(R.id.star0)
        ui.star1        = findViewById(R.id.star1)
        ui.star2        = findViewById(R.id.star2)
        ui.star3        = findViewById(R.id.star3)
        ui.star4        = findViewById(R.id.star4)
        ui.container    = findViewById(R.id.container)

        // Star indices are zero-based while ratings are one-based: star0 gives 1 and star4 gives
        // 5.
        ui.star0.setOnClickListener {
            onRate(1)
        }

        ui.star1.setOnClickListener {
            onRate(2)
        }

        ui.star2.setOnClickListener {
            onRate(3)
        }

        ui.star3.setOnClickListener {
            onRate(4)
        }

        ui.star4.setOnClickListener {
            onRate(5)
        }

        // ViewGroups skip onDraw by default, and clearing this flag lets this view's own drawing
        // run.
        setWillNotDraw(false)
    }

    fun getRatingListener() : RatingListener? {
        return ratingListener;
    }

    fun setRatingListener(listener : RatingListener?) {
        ratingListener = listener
    }


    /**
     * The rating fills every star up to its position and empties the rest, so rate 3 fills star0
     * to star2 and empties star3 and star4. A value outside 1..5 matches no branch and leaves the
     * stars as they were, but it is still passed to the listener.
     */
    private fun onRate(rate: Int) {
        if(rate == 1) {
            ui.star0.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star1.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
            ui.star2.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
            ui.star3.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
            ui.star4.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
        }  else  if(rate==2) {
            ui.star0.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star1.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star2.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
            ui.star3.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
            ui.star4.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
        } else if(rate==3) {
            ui.star0.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star1.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star2.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star3.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
            ui.star4.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
        } else if(rate==4) {
            ui.star0.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star1.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star2.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star3.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star4.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_empty))
        } else if(rate==5) {
            ui.star0.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star1.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star2.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star3.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
            ui.star4.setImageDrawable(resources.getDrawable(R.drawable.ic_rating_fill))
        }

        // The listener fires after the stars are repainted. With no listener set, the change is
        // only visual.
        ratingListener?.onRate(rate)
    }

    /**
     * Setting the rating from code takes the same path as a tap, so the listener is notified here
     * too.
     */
    fun rate(stars: Int) {
        onRate(stars)
    }

    class Ui {
        lateinit var star0 : ImageView
        lateinit var star1 : ImageView
        lateinit var star2 : ImageView
        lateinit var star3 : ImageView
        lateinit var star4 : ImageView

        lateinit var container : LinearLayout
    }

    interface RatingListener {
        fun onRate(rating: Int)
    }
}
