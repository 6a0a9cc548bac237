/*
 * Shows the user's notifications as a passive view that a presenter drives. onCreate binds the
 * views, builds the presenter over an interactor backed by injected preferences, and calls init,
 * after which the presenter calls back into the show and open methods. A map notification opens a
 * dialog whose locate action hands its coordinates back to the calling screen as a result. A
 * marketing notification is tracked and then shown in a web sheet. The screen closes on the close
 * button, on a deep-link broadcast while resumed, or when an activity started with
 * REQUEST_NOTIFICATION returns RESULT_OK.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.NotificationsContract
import com.drareza.model.entity.Location
import com.drareza.model.entity.Notification
import com.drareza.model.interactor.NotificationInteractor
import com.drareza.presenter.NotificationsPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.adapter.BaseAdapter
import com.drareza.view.adapter.NotificationAdapter
import com.drareza.view.dialog.DialogMapNotification
import com.drareza.view.fragment.WebviewSheetFragment

import es.dalvavan.yalert.Yalert

import java.util.ArrayList

import timber.log.Timber

class NotificationsActivity : AppCompatActivity(), NotificationsContract.IView {

    lateinit var presenter: NotificationsContract.IPresenter
    lateinit var layoutEmpty: LinearLayout
    lateinit var list: RecyclerView
    lateinit var buttonClose: ImageView

    /**
     * Held as a field so the same instance can be registered in onResume and unregistered in
     * onPause.
     */
    private val broadcastDeeplinkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[NotificationsActivity::broadcastDeeplinkReceiver@onReceive]")
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_notifications)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        list = findViewById(R.id.list)
        buttonClose = findViewById(R.id.buttonClose)
        // The lambda reads presenter only when clicked, so assigning presenter a few lines later
        // is enough.
        buttonClose.setOnClickListener {
            presenter.onCloseClick()
        }
        // Views are bound before this so that any view callback init makes finds the lateinit
        // fields already set.
        presenter = NotificationsPresenter(this, NotificationInteractor(Injection.injectPreferences()))
        presenter.init()
    }

    override fun close() {
       finish()
    }

    override fun showError(message: String) {
        Yalert.error(this).setTitle(getString(R.string.alert_error)).setMessage(message).show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun showEmptyNotifications() {
        layoutEmpty.visibility = View.VISIBLE
        list.visibility = View.GONE
    }

    /**
     * Hides the empty-state layout and shows the list; showEmptyNotifications does the reverse, so
     * only one of them is visible at a time.
     */
    override fun showNotifications(notifications: ArrayList<Notification>) {
        Timber.i("[NotificationsActivity::showNotifications]: "+notifications.size)
        layoutEmpty.visibility = View.GONE
        list.visibility = View.VISIBLE

        // Each call installs a new adapter, which replaces the whole list. Row taps pass the
        // element to the presenter, while remove taps pass only the row index.
        list.adapter = NotificationAdapter(this, notifications, object : BaseAdapter.OnClickListener<Notification> {
            override fun onClick(element: Notification) {
                presenter.onNotificationClick(element)
            }
        }, object : NotificationAdapter.NotificationListener {
            override fun onRemoveClick(index: Int) {
                presenter.removeNotification(index)
            }
        })
    }


    override fun openMapNotification(notification: Notification) {
        val dialog = DialogMapNotification(this, notification, object : DialogMapNotification.ClickListener {
            override fun onCall(phone: String?) {
                // A notification with no phone makes the call action do nothing.
                if (phone == null) return
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                startActivity(intent)
            }

            override fun onLocate(location: Location) {
                // The caller receives the point as "latitude" and "longitude" extras with
                // RESULT_OK, and then this screen closes.
                val intent = Intent()
                intent.putExtra("latitude", location.latitude)
                intent.putExtra("longitude", location.longitude)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        dialog.show()
    }

    override fun openMarketingNotification(notification: Notification) {
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_NOTIFICATION_GLOBAL.value, hashMapOf("id" to notification.id.toString()))
        // url is asserted non-null, so a marketing notification must carry one to reach this line.
        WebviewSheetFragment.createInstance(notification.url!!).show(supportFragmentManager, "TAG")
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered on every pause; any deep-link broadcast
        // closes this screen so the deep link can be handled elsewhere.
        registerReceiver(broadcastDeeplinkReceiver, IntentFilter(Constant.BROADCAST_DEEP_LINK))
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_NOTIFICATIONS.value)
    }

    override fun onPause() {
        // Paired with the registration in onResume, so the receiver is only active while this
        // screen is in the foreground.
        unregisterReceiver(broadcastDeeplinkReceiver)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled results are passed to super and otherwise ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.REQUEST_NOTIFICATION) {
            Timber.i("ONACTIVITY RESULT")
            finish()
        }
    }
}
