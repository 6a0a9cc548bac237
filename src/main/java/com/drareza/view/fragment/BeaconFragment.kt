/*
 * Shows beacon activation buttons for 1, 3, 8 and 24 hours, or, once a beacon is enabled, a link
 * panel with share and link actions. Taps go to a BeaconPresenter. The presenter calls back
 * through the view methods to swap panels, show errors, lock or unlock the buttons and manage the
 * premium dialog. The layout is inflated in onCreateView before the presenter exists, so the click
 * handlers only reach the presenter once onActivityCreated has built it. Panel changes are posted
 * to the UI thread through mainActivity.
 */
package com.drareza.view.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.drareza.R
import com.drareza.contract.BeaconContract
import com.drareza.model.interactor.BeaconInteractor
import com.drareza.presenter.BeaconPresenter
import com.drareza.service.Injection
import com.drareza.view.activity.MainActivity
import com.drareza.view.dialog.DialogPremium

import es.dalvavan.yalert.Yalert

import timber.log.Timber

class BeaconFragment: Fragment(), BeaconContract.IView {

    /**
     * Set only in onActivityCreated and only when an activity is attached; every click handler and
     * onNotifyBeaconChanged read it, so they need that step to have run first.
     */
    private lateinit var presenter: BeaconContract.IPresenter

    var mainActivity: MainActivity? = null

    /**
     * Kept across onCreateView calls, so a failed inflation falls back to the view from the
     * previous call.
     */
    var theView: View? = null
    lateinit var background: ImageView
    lateinit var beaconButton_1: TextView
    lateinit var beaconButton_3: TextView
    lateinit var beaconButton_8: TextView
    lateinit var beaconButton_24: TextView
    lateinit var shareButton: ImageView
    lateinit var layoutLink : LinearLayout
    lateinit var layoutButtons : ScrollView
    lateinit var linkText : TextView
    lateinit var beaconDisable : TextView

    private var premiumDialog : DialogPremium? = null

    companion object {
        fun createInstance() = BeaconFragment().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A reused view must be detached from its old container first, since Android rejects
        // adding a view that already has a parent.
        if (theView != null) {
            val parent = theView!!.parent as? ViewGroup
            if (parent != null) {
                parent.removeView(theView)
            }
        }

        try {
            theView = inflater.inflate(R.layout.fragment_beacon, container, false)
        } catch (e: InflateException) {
            // keep the previous view if inflation fails
            Timber.e("[BeaconFragment::onCreateView]: inflate exception: "+e.message)
        }

        // If inflation failed and no earlier view exists, this block is skipped and the lateinit
        // view fields stay unset.
        theView?.let {
            background = it.findViewById(R.id.background)
            Glide.with(this).load(R.drawable.preview_beacon).into(background)

            beaconButton_1 = it.findViewById(R.id.beaconButton_1)
            beaconButton_3 = it.findViewById(R.id.beaconButton_3)
            beaconButton_8 = it.findViewById(R.id.beaconButton_8)
            beaconButton_24 = it.findViewById(R.id.beaconButton_24)
            shareButton = it.findViewById(R.id.shareButton)
            linkText = it.findViewById(R.id.linkText)
            layoutLink = it.findViewById(R.id.layoutLink)
            layoutButtons = it.findViewById(R.id.layoutButtons)
            beaconDisable = it.findViewById(R.id.beaconDisable)

            // One format string is filled with each button's hour count, so the second button gets
            // 3.
            beaconButton_1.text = String.format(getString(R.string.BeaconVC_activate), 1)
            beaconButton_3.text = String.format(getString(R.string.BeaconVC_activate), 3)
            beaconButton_8.text = String.format(getString(R.string.BeaconVC_activate), 8)
            beaconButton_24.text = String.format(getString(R.string.BeaconVC_activate), 24)


            // The listeners set here look up presenter only when tapped, so binding them before
            // the presenter exists is allowed.
            unlockLayout()
            shareButton.setOnClickListener {
                presenter.onShareClick()
            }

            linkText.setOnClickListener {
                presenter.onLinkClick()
            }
        }

        return theView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // The cast requires the host to be MainActivity; any other host throws
            // ClassCastException.
            mainActivity = activity as MainActivity
            presenter = BeaconPresenter(this,
                BeaconInteractor(
                    Injection.injectBeaconRepository(),
                    Injection.injectWebSocketService()
                )
            )
            presenter.init()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so portrait is forced whenever the fragment returns to the
        // foreground.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun showDisabledBeacon() {
        // Does nothing once the fragment has no context; the UI-thread post lets the method be
        // called from any thread.
        context?.let{
            mainActivity?.runOnUiThread {
                layoutButtons.visibility = View.VISIBLE
                layoutLink.visibility = View.GONE
            }
        }
    }

    override fun showEnabledBeacon(url: String) {
        context?.let{
            mainActivity?.runOnUiThread {
                layoutButtons.visibility = View.GONE
                // The link shown is the config_url_beacon prefix plus url; copyToClipboard and
                // share build the same string.
                linkText.text = getString(R.string.config_url_beacon) +url
                layoutLink.visibility = View.VISIBLE
            }
        }
    }

    override fun showError(message: String) {
        // The alert is shown only while an activity is attached.
        activity?.let { act->
            Yalert.error(act).setTitle(getString(R.string.alert_error))
                .setMessage(message)
                .show()
        }
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showParseError() {
        showError(getString(R.string.BeaconVC_error))
    }

    /**
     * The four hour buttons get empty listeners, so taps do nothing until unlockLayout runs;
     * beaconDisable keeps its handler.
     */
    override fun lockLayout() {
        beaconButton_1.setOnClickListener {}
        beaconButton_3.setOnClickListener {}
        beaconButton_8.setOnClickListener {}
        beaconButton_24.setOnClickListener {}
    }

    override fun unlockLayout() {
        beaconButton_1.setOnClickListener {
            presenter.onBeaconClick(1)
        }
        beaconButton_3.setOnClickListener {
            presenter.onBeaconClick(3)
        }
        beaconButton_8.setOnClickListener {
            presenter.onBeaconClick(8)
        }
        beaconButton_24.setOnClickListener {
            presenter.onBeaconClick(24)
        }

        // Only this method sets the disable handler; lockLayout leaves it in place.
        beaconDisable.setOnClickListener {
            presenter.onDisableBeaconClick()
        }
    }

    override fun copyToClipboard(url: String) {
        val text = getString(R.string.config_url_beacon) + url
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // The same string is used for both the clip label and the clip text.
        val clip = ClipData.newPlainText(text, text)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context,getString(R.string.BeaconVC_link_clipboard),Toast.LENGTH_LONG).show()
    }

    override fun share(url: String) {
        val text = getString(R.string.config_url_beacon) + url

        val share = Intent()
        share.action = Intent.ACTION_SEND
        // The shared text is the share message, one space, then the full link, for example
        // "message prefixurl".
        share.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.BeaconVC_share_text)+" "+text)
        share.type = "text/plain"
        // A null chooser title lets the system choose its default heading.
        this.startActivity(Intent.createChooser(share, null))
    }

    /**
     * Public entry point that routes a beacon change to the presenter, which can answer through
     * notifyBeaconChanged.
     */
    fun onNotifyBeaconChanged(){
        presenter.onBeaconChanged()
    }

    override fun notifyBeaconChanged() {
        // Forwards to the host activity; nothing happens if the fragment was never attached.
        mainActivity?.notifyBeaconChanged()
    }

    override fun hidePremiumDialog() {
       // Dismisses the dialog only if one has been created; the reference is kept after dismissal.
       premiumDialog?.let {
           it.dismiss()
       }
    }

    override fun showPremiumDialog() {
        activity?.let{ activity->

            hidePremiumDialog()

            // The earlier dialog is dismissed first, so replacing this reference never leaves an
            // old dialog on screen.
            premiumDialog = DialogPremium(activity, getString(R.string.Bepremium_beacon24_message),getString(R.string.Bepremium_beacon24_cancel_button))

            premiumDialog?.show()
        }
    }
}
