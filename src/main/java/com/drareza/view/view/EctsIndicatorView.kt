package com.drareza.view.view

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.drareza.Constant
import com.drareza.R
import java.util.Timer
import java.util.TimerTask
import timber.log.Timber

class EctsIndicatorView(context: Context, attrs: AttributeSet): RelativeLayout(context, attrs) {


    var timer: Timer? = null
    var pulseIterations = 0

    class Ui {
        lateinit var icon: ImageView
        lateinit var circle: ImageView
        lateinit var container: RelativeLayout
    }
    val ui: Ui = Ui()


    init {
        LayoutInflater.from(context).inflate(R.layout.view_ectsindicator, this)
        ui.icon = findViewById(R.id.icon)
        ui.circle = findViewById(R.id.circle)
        ui.container = findViewById(R.id.container)
        setWillNotDraw(false)
    }




    /**
     * Stops the running beat sequence; the IllegalStateException is caught and only logged, so
     * calling this when no sequence is running is harmless. A task still sleeping inside run()
     * sees the field no longer holding its timer and stops there.
     */
    @Synchronized private fun cancelBeat() {
        try {
            timer?.cancel()
            timer?.purge()
        }
        catch(exception: IllegalStateException) {
            Timber.d("[EctsIndicatorView::beat]: timer is already cancelled/stopped.")
        }
        timer = null
    }
    /**
     * Cancels any earlier sequence first, so only one timer drives the indicator at a time.
     */
    @Synchronized private fun beat(times: Int, enabled: Boolean) {
        cancelBeat()
        pulseIterations = 0
        val timer = Timer()
        this.timer = timer
        val view = this
        val timerTask = object : TimerTask() {
            // Sleeps run on the timer thread, not the UI thread; each pulse is posted to the UI
            // thread. The two thumps are 250 ms apart and each run lasts about 750 ms. A run that
            // wakes after its sequence was cancelled or replaced posts and counts nothing more, and a
            // thump already posted is dropped if the sequence stops before it runs.
            override fun run() {

                post { // first thump, unless the sequence was stopped before it is shown
                    if (view.timer === timer) pulse(enabled)
                }
                Thread.sleep(250)
                synchronized(view) {
                    if (view.timer !== timer) return
                    post { // second thump
                        if (view.timer === timer) pulse(enabled)
                    }
                }
                Thread.sleep(500)
                // After `times` runs the timer cancels itself, so a sequence ends with `times`
                // double thumps.
                synchronized(view) {
                    if (view.timer !== timer) return
                    pulseIterations++
                    if (pulseIterations >= times) {
                        timer.cancel()
                        timer.purge()
                    }
                }
            }
        }
        timer.schedule(timerTask, 0, 500)
    }


    fun activate() {
        Timber.i("[EctsIndicatorView::activate]")
        beat(Constant.ECTS_BEATS_START, true)
    }
    fun init() {
        Timber.i("[EctsIndicatorView::init]")
        beat(Constant.ECTS_BEATS_INIT, false)
    }
    fun deactivate() {
        Timber.i("[EctsIndicatorView::deactivate]")
        cancelBeat()
        largePulse(false)
    }
    fun pause() {
        Timber.i("[EctsIndicatorView::pause]")
        cancelBeat()
        largePulse(false)
    }

    private fun largePulse(enabled: Boolean) {
        vibrate(250L)
        setBackground(enabled)
    }
    /**
     * Pulses use a 50 ms vibration; largePulse uses 250 ms.
     */
    internal fun pulse(enabled: Boolean) {
        vibrate(50L)
        setBackground(enabled)
    }
    private fun vibrate(duration: Long) {
        val vibrator: Vibrator? = ContextCompat.getSystemService(
            context,
            Vibrator::class.java
        )
        // VibrationEffect needs API 26; older devices use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator!!.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator!!.vibrate(duration)
        }
    }

    @Synchronized private fun setBackground(enabled: Boolean) {
        post {
            ui.icon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse))
            ui.circle.startAnimation(AnimationUtils.loadAnimation(context, R.anim.pulse))

            // A new drawable is loaded on every pulse, so each transition starts again from its
            // first layer and runs for 130 ms.
            val background: TransitionDrawable = if (enabled)
                ContextCompat.getDrawable(context, R.drawable.ects_background_transition) as TransitionDrawable
            else
                ContextCompat.getDrawable(context, R.drawable.ects_background_transition_disabled) as TransitionDrawable
            ui.circle.background = background
            background.startTransition(130)
        }

    }

}
