/*
 * Shows an alarm bottom sheet that plays a looping sound for as long as the fragment exists. It
 * hands button taps to a presenter and draws a countdown as a progress bar. onCreate reads the
 * restartTimer flag and starts the sound. onViewCreated binds the views, builds the presenter,
 * then waits for the first layout pass to size the sheet, its filler space and the bar area. The
 * presenter calls back through updateCountdown, showAccidentView, blockView, unblockView and
 * closeDialog. closeDialog stops the sound, dismisses the sheet and notifies the listener.
 */
package com.drareza.view.fragment

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.EctsContract
import com.drareza.model.interactor.AccidentInteractor
import com.drareza.presenter.EctsPresenter
import com.drareza.service.Injection
import com.drareza.util.Secure
import com.drareza.util.dpToPx
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import timber.log.Timber

class EctsSheetFragment : BottomSheetDialogFragment(), EctsContract.IView {
    private var fragmentView: View? = null
    internal lateinit var presenter: EctsContract.IPresenter
    private var mediaPlayer: MediaPlayer? = null

    private var listener: EctsSheetListener? = null

    lateinit var buttonCall: Button
    lateinit var buttonCancel: TextView
    lateinit var progress: View
    lateinit var buttonBar: LinearLayout
    lateinit var titleDescription: TextView
    lateinit var healthInfo: TextView
    lateinit var blankSpace: View
    lateinit var image: ImageView
    lateinit var subtitle: TextView
    lateinit var title: TextView
    lateinit var layout: LinearLayout

    lateinit var progress_container: RelativeLayout
    internal var layoutWidth = 0
    private var restartTimer = true

    companion object {
        /**
         * restartTimer goes into the arguments bundle so onCreate can read it. The listener is
         * only assigned to a field on this instance.
         */
        fun createInstance(restartTimer: Boolean, listener: EctsSheetListener): EctsSheetFragment {
            val frag = EctsSheetFragment()
            val args = Bundle()
            args.putBoolean("restartTimer", restartTimer)
            frag.arguments = args
            frag.listener = listener

            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.i("ECTS: show fragment")

        arguments?.let {
            // A missing key gives true, which matches the field's default when there are no
            // arguments at all.
            restartTimer = it.getBoolean("restartTimer", true)
        }

        // The sound is created at most once per instance. If MediaPlayer.create returns null, the
        // let block is skipped and no alarm plays.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.alarm)

            mediaPlayer?.let {
                it.setAudioStreamType(AudioManager.STREAM_MUSIC)
                it.isLooping = true
                it.setVolume(100f, 100f)
                it.start()
            }
        }
    }

    override fun onDestroy() {
        // The player is stopped, released and then nulled, so the safe call in closeDialog cannot
        // reach a released player.
        mediaPlayer?.stop()
        mediaPlayer?.release()

        mediaPlayer = null

        super.onDestroy()
    }

    interface EctsSheetListener {
        fun onClose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is stored because bindViews reads its children through fragmentView
        // before onViewCreated reassigns it.
        fragmentView = inflater.inflate(R.layout.layout_ects_sheet, container, false)
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()

        // This runs after bindViews so that presenter callbacks made during init find bound views.
        // Until the layout listener runs, layoutWidth is 0, so countdown updates set the bar width
        // to 0.
        instancePresenter()

        view.viewTreeObserver.addOnGlobalLayoutListener (object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first, so the resizing below runs only once even
                // though changing layoutParams causes another layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                (dialog as BottomSheetDialog).let { dialog ->
                    val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

                    if (bottomSheet != null) {
                        // taps outside the sheet must not dismiss it
                        dialog.window!!.decorView.findViewById<View>(R.id.touch_outside).setOnClickListener(null)
                        // The usable width is the sheet width minus 32dp, which leaves a 16dp
                        // margin on each side. That matches the 16dp x offset set for
                        // progress_container.
                        layoutWidth = bottomSheet.width - activity!!.dpToPx(32)
                        
                        // Example: a decor height of 2000px gives a sheet height of 1800px and a
                        // peek height of 1620px.
                        val decorHeight = dialog.window?.decorView?.measuredHeight ?: 1500
                        val height = (decorHeight * 0.9).toInt()
                        
                        val sheetParams = bottomSheet.layoutParams
                        sheetParams.height = height
                        bottomSheet.layoutParams = sheetParams

                        BottomSheetBehavior.from(bottomSheet).apply {
                            peekHeight = (height * 0.9).toInt()
                            state = BottomSheetBehavior.STATE_COLLAPSED
                        }

                        // Any dismissal, including the one closeDialog triggers, is routed to the
                        // presenter's cancel handler.
                        dialog.setOnDismissListener {
                            presenter.onCancelClick()
                        }

                        // The filler space takes whatever height the content does not use.
                        // Example: with a height of 1800, a layout height of 900 and a density of
                        // 3, the result is 1800 - 900 - 162 - 48 = 690px. Without a context it
                        // falls back to subtracting 0 and 16.
                        var blankHeight = height
                        blankHeight -= layout.height
                        blankHeight -= context?.let { it.dpToPx(54) } ?: 0
                        blankHeight -= context?.let { it.dpToPx(16) } ?: 16

                        val params = blankSpace.layoutParams

                        params.height = blankHeight
                        blankSpace.layoutParams = params
                        blankSpace.invalidate()

                        progress_container.layoutParams.width = layoutWidth
                        progress_container.x = context?.let { it.dpToPx(16).toFloat() } ?: 16f
                    }
                }
            }

        })

        // A very large Z translation draws this view above its elevated siblings.
        ViewCompat.setTranslationZ(view, 2.1474831E9f)

        fragmentView = view
    }

    private fun bindViews() {
        buttonCall = fragmentView!!.findViewById(R.id.buttonCall)
        buttonCancel = fragmentView!!.findViewById(R.id.buttonCancel)
        progress = fragmentView!!.findViewById(R.id.progress)
        buttonBar = fragmentView!!.findViewById(R.id.buttonBar)
        titleDescription = fragmentView!!.findViewById(R.id.titleDescription)
        healthInfo = fragmentView!!.findViewById(R.id.healthInfo)
        blankSpace = fragmentView!!.findViewById(R.id.blankSpace)
        image = fragmentView!!.findViewById(R.id.image)
        subtitle = fragmentView!!.findViewById(R.id.subtitle)
        title = fragmentView!!.findViewById(R.id.title)
        layout = fragmentView!!.findViewById(R.id.layout)
        progress_container = fragmentView!!.findViewById(R.id.progress_container)

        buttonCall.setOnClickListener {
            Timber.i("[EctsSheetFragment::bindViews@buttonCallClick]")
            // Each button removes its own click listener before forwarding, so repeated taps reach
            // the presenter only once.
            it.setOnClickListener(null)
            presenter.onCallClick()
        }

        buttonCancel.setOnClickListener {
            Timber.i("[EctsSheetFragment::bindViews@buttonCancelClick]")
            it.setOnClickListener(null)
            presenter.onCancelClick()
        }
    }
    
    private fun instancePresenter() {
        // init receives the restartTimer flag read in onCreate.
        val deviceId = Secure.getDeviceId(context)
        val repository = Injection.injectEctsRepository()
        val interactor = AccidentInteractor(deviceId, repository)

        presenter = EctsPresenter(this, interactor)
        presenter.init(restartTimer)
    }

    override fun closeDialog() {
        mediaPlayer?.stop()

        if (context != null) {
            // A fragment that is no longer attached skips the dismissal, but the listener below is
            // still notified.
            dismissAllowingStateLoss()
        }

        listener?.onClose()
    }

    override fun updateCountdown(seconds: Int) {
        // Updates may come from a non-UI thread. If there is no activity, the update is dropped.
        activity?.runOnUiThread {
            buttonCall.text = getString(R.string.EctsVC_notify) + " (" + seconds + ")"
            val params = progress.layoutParams
            // The bar grows as the remaining seconds fall, and the division truncates. Example:
            // with layoutWidth 900 and seconds equal to a third of ECTS_COUNTDOWN, the width is
            // 900 - 300 = 600. When seconds equals ECTS_COUNTDOWN the width is 0, and when seconds
            // is 0 it is the full width.
            params.width = layoutWidth - (seconds * layoutWidth) / Constant.ECTS_COUNTDOWN
            progress.layoutParams = params
            progress.invalidate()
        }
    }

    override fun showAccidentView(healthInfo: String) {
        titleDescription.visibility = View.GONE
        buttonBar.visibility = View.GONE

        // healthInfo is a non-null String, so this block always runs.
        healthInfo?.let {
            this.healthInfo.text = it
            this.healthInfo.visibility = View.VISIBLE
        }

        val params = progress.layoutParams
        // ECTS_COUNTDOWN * layoutWidth / ECTS_COUNTDOWN equals layoutWidth, so the bar width here
        // comes out as 0.
        params.width = layoutWidth - (Constant.ECTS_COUNTDOWN * layoutWidth) / Constant.ECTS_COUNTDOWN
        progress.layoutParams = params
        progress.invalidate()
    }

    override fun blockView() {
        // This stops the back button from closing the sheet. Outside taps were already disabled in
        // the layout listener.
        isCancelable = false
    }

    override fun unblockView() {
        isCancelable = true
    }
}
