/*
 * Shows a notification's title and content in a top-anchored, non-focusable dialog, plays a sound
 * chosen by the notification's subtype, and closes itself after twenty seconds. onCreate sets up
 * the window, starts the auto-hide timer, wires both buttons, fills the text and starts playback.
 * onStart then lightens the background dim, and onStop cancels the timer. The view button calls
 * the listener's onOpen and then dismisses; the close button only dismisses.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.drareza.R
import com.drareza.model.entity.Notification
import com.drareza.model.entity.NotificationSubtype
import java.util.Timer
import java.util.TimerTask

class DialogNotificationSummary(
    private val activity: Activity,
    private val notification: Notification,
    private val listener: ClickListener,
) : Dialog(activity) {
    private lateinit var body: TextView
    private lateinit var title: TextView

    private lateinit var buttonClose: TextView
    private lateinit var buttonView: TextView


    /**
     * One Timer per dialog instance; once it is cancelled in onStop it cannot schedule another
     * task.
     */
    private val timerHide = Timer()
    /**
     * Stays null until playSound creates it, so the null check there makes at most one player per
     * dialog.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_notification_summary)

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val params = window?.attributes
        // Pins the window to the top of the screen; the attributes are assigned back so the window
        // applies the change.
        params?.gravity = Gravity.TOP
        window?.attributes = params

        // With FLAG_NOT_FOCUSABLE the window never takes key focus and touches outside it reach
        // the activity behind, so that activity stays usable while the banner shows.
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        // The task runs on the Timer's own thread, 20000 ms (twenty seconds) after creation; the
        // timer is cancelled when the dialog closes (onStop).
        timerHide.schedule(
            object : TimerTask() {
                override fun run() {
                    dismiss()
                }
            },
            20000
        )


        buttonClose = findViewById(R.id.buttonClose)
        buttonClose.setOnClickListener {
            this.dismiss()
        }

        buttonView = findViewById(R.id.buttonView)
        buttonView.setOnClickListener {
            // onOpen runs before the dialog is dismissed.
            listener.onOpen()
            this.dismiss()
        }


        title = findViewById(R.id.title)
        body = findViewById(R.id.body)

        title.setText(notification.title)
        body.setText(notification.content)

        // Playback starts once, when the dialog is created.
        playSound()
    }

    override fun onStart() {
        super.onStart()
        window?.let {
            val windowParams = it.attributes
            if (windowParams != null) {
                // A dim of 0.1 on a scale from 0 (none) to 1 (opaque) darkens the content behind
                // only slightly.
                windowParams.dimAmount = 0.1f
                it.attributes = windowParams
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends the timer's thread, which otherwise stays alive holding the dialog and activity.
        timerHide.cancel()
    }

    /**
     * Callback supplied by whoever shows the dialog; only the view button triggers it.
     */
    interface ClickListener {
        fun onOpen()
    }

    private fun playSound() {
        if (mediaPlayer == null) {
            // ACCIDENT_MANUAL and ACCIDENT_AUTO get the accident sound; every other subtype gets
            // the generic one.
            mediaPlayer = if (notification.subtype == NotificationSubtype.ACCIDENT_MANUAL || notification.subtype == NotificationSubtype.ACCIDENT_AUTO){
                MediaPlayer.create(context, R.raw.accident)
            } else {
                MediaPlayer.create(context,R.raw.notification)
            }

            // MediaPlayer.create returns null when it fails, in which case this block is skipped
            // and nothing plays.
            mediaPlayer?.let {
                // Plays on the media (music) stream, so the media volume controls it, and with
                // looping off it plays once.
                it.setAudioStreamType(AudioManager.STREAM_MUSIC)
                it.isLooping = false
                it.setVolume(100F, 100F)
                it.start()
            }
        }

    }
}
