/*
 * A route-tracking button bar that inflates a layout of start, pause, continue, finish, navigate
 * and remove-track controls and forwards each tap to a single OnRouteButtonClickListener. The show
 * methods for start, continue and pause keep exactly one of those three panels visible. The
 * navigation panel is shown or hidden on its own. Every visibility change is posted to the view's
 * message queue, so callers off the UI thread can use these methods, and the changes apply in the
 * order they were posted.
 */
package com.drareza.view.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.drareza.R

class RouteButtonView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    val ui: Ui = Ui()
    private var listener : OnRouteButtonClickListener? = null

    /**
     * Continue and finish taps come from buttonContinue and buttonFinish rather than from
     * layoutContinue. Start and pause taps are taken on their whole layouts.
     */
    interface OnRouteButtonClickListener {
        fun onContinueClick()
        fun onStartClick()
        fun onPauseClick()
        fun onFinishClick()
        fun onClearTrackClick()
        fun onNavigationClick()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_buttonroute  , this )
        ui.layoutContinue   = findViewById(R.id.layoutContinue)
        ui.layoutStart      = findViewById(R.id.layoutStart)
        ui.layoutPause      = findViewById(R.id.layoutPause)
        ui.buttonFinish     = findViewById(R.id.buttonFinish)
        ui.buttonContinue   = findViewById(R.id.buttonContinue)
        ui.layoutNavigation = findViewById(R.id.layoutNavigation)
        ui.buttonNavigate   = findViewById(R.id.buttonNavigate)
        ui.buttonRemoveTrack= findViewById(R.id.buttonRemoveTrack)

        // The listener field is read at click time, so a listener set after construction still
        // receives taps, and a null listener makes the taps do nothing.
        ui.buttonFinish.setOnClickListener {
            listener?.onFinishClick()
        }
        ui.buttonContinue.setOnClickListener {
            listener?.onContinueClick()
        }
        ui.layoutStart.setOnClickListener {
            listener?.onStartClick()
        }
        ui.layoutPause.setOnClickListener {
            listener?.onPauseClick()
        }
        ui.buttonNavigate.setOnClickListener {
            listener?.onNavigationClick()
        }
        ui.buttonRemoveTrack.setOnClickListener {
            listener?.onClearTrackClick()
        }
    }

    class Ui {
        lateinit var layoutContinue   : LinearLayout
        lateinit var layoutStart      : RelativeLayout
        lateinit var layoutPause      : RelativeLayout
        lateinit var buttonFinish     : RelativeLayout
        lateinit var buttonContinue   : RelativeLayout
        lateinit var layoutNavigation : LinearLayout
        lateinit var buttonNavigate   : RelativeLayout
        lateinit var buttonRemoveTrack: RelativeLayout
    }

    fun getListener() : OnRouteButtonClickListener? {
        return listener;
    }

    fun setListener(listener : OnRouteButtonClickListener?) {
        this.listener = listener
    }

    /**
     * When several show and hide calls are queued, the one posted last decides the final
     * visibility.
     */
    fun showNavigationButton() {
        post {
            ui.layoutNavigation.visibility = View.VISIBLE
        }
    }

    fun hideNavigationButton() {
        post {
            ui.layoutNavigation.visibility = View.GONE
        }
    }

    /**
     * GONE rather than INVISIBLE removes the hidden panels from layout, so the visible one takes
     * their space.
     */
    fun showStartButton() {
       post {
           ui.layoutContinue.visibility = View.GONE
           ui.layoutStart.visibility = View.VISIBLE
           ui.layoutPause.visibility = View.GONE
       }
    }
    fun showContinueButton() {
        post {
            ui.layoutContinue.visibility = View.VISIBLE
            ui.layoutStart.visibility = View.GONE
            ui.layoutPause.visibility = View.GONE
        }
    }
    fun showPauseButton() {
        post {
            ui.layoutContinue.visibility = View.GONE
            ui.layoutStart.visibility = View.GONE
            ui.layoutPause.visibility = View.VISIBLE
        }
    }
}
