/*
 * Shows one notification in a dialog: the sender's name, coordinates and phone number, a title
 * picked from the notification's subtype, and a map centred on its location with an END marker.
 * The Call and Locate buttons pass the phone number or a Location built from the coordinates to
 * the ClickListener, then dismiss the dialog. The MapView gets no lifecycle calls from its host,
 * so the dialog forwards them by hand. It is created and resumed in onCreate, started in onStart,
 * and paused, stopped and destroyed in onStop.
 */
package com.drareza.view.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.drareza.R
import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Notification
import com.drareza.model.entity.NotificationSubtype
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.view.view.MarkerView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class DialogMapNotification(
    val activity: Activity,
    val notification: Notification,
    private val listener: ClickListener
) : Dialog(activity) {

    // ▮ Var
    lateinit var map: MapboxMap
    /**
     * Each of these views is bound in onCreate, so reading one before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var buttonLocate: TextView
    lateinit var buttonCall: TextView
    lateinit var buttonDismiss: TextView
    lateinit var mapView: MapView
    lateinit var user: TextView
    lateinit var phone: TextView
    lateinit var location: TextView
    lateinit var textTitle: TextView

    // ● Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_notification_map)
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_NOTIFICATION_GROUP.value)

        // A transparent window background hides the default dialog frame, so only the layout's own
        // shapes are drawn.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        buttonCall = findViewById(R.id.buttonCall)
        buttonCall.setOnClickListener {
            // The listener runs first and the dialog closes after it; the phone number is passed
            // on even when it is null.
            listener.onCall(notification.phone)
            dismiss()
        }

        buttonLocate = findViewById(R.id.buttonLocate)
        buttonLocate.setOnClickListener {
            listener.onLocate(Location(notification.latitude, notification.longitude))
            dismiss()
        }

        buttonDismiss = findViewById(R.id.buttonDismiss)
        buttonDismiss.clipToOutline = true
        buttonDismiss.setOnClickListener { dismiss() }

        mapView = findViewById(R.id.map)
        // The saved state is forwarded to the MapView, and it is resumed at once, before onStart()
        // has called mapView.onStart().
        mapView.onCreate(savedInstanceState)
        mapView.onResume()

        // This callback runs after onCreate has returned, so map stays unset until the MapView is
        // ready. The camera and marker are only set once the style from R.string.mapbox_style has
        // loaded.
        mapView.getMapAsync { mapboxMap: MapboxMap ->
            map = mapboxMap
            mapboxMap.setStyle(Style.Builder().fromUri(context.getString(R.string.mapbox_style))) { style: Style? ->

                val position = CameraPosition
                    .Builder()
                    .zoom(15.0)
                    .tilt(0.0)
                    .target(LatLng(notification.latitude, notification.longitude))
                    .build()
                mapboxMap.cameraPosition = position
                mapboxMap.uiSettings.isAttributionEnabled = true
                mapboxMap.uiSettings.isLogoEnabled = true
                mapboxMap.uiSettings.isCompassEnabled = false

                // The MarkerView is not stored; whatever it draws depends on the mapboxMap handed
                // to its constructor.
                MarkerView(
                    activity,
                    mapboxMap,
                    LatLng(notification.latitude, notification.longitude),
                    "Marker",
                    null,
                    MarkerType.END
                )
            }
        }

        user = findViewById(R.id.user)
        location = findViewById(R.id.location)
        phone = findViewById(R.id.phone)

        user.text = notification.name
        // Latitude 41.38 and longitude 2.17 give the text "41.38 | 2.17".
        location.text = notification.latitude.toString() + " | " + notification.longitude
        phone.text = notification.phone

        textTitle = findViewById(R.id.textTitle)

        // Both accident subtypes share one string, and any subtype not listed here falls to the
        // "none" text.
        textTitle.text = when (notification.subtype) {
            NotificationSubtype.ACCIDENT_AUTO -> context.getString(R.string.NotificationDetailsView_accident)
            NotificationSubtype.ACCIDENT_MANUAL -> context.getString(R.string.NotificationDetailsView_accident)
            NotificationSubtype.BREAK -> context.getString(R.string.NotificationDetailsView_break)
            NotificationSubtype.LOST -> context.getString(R.string.NotificationDetailsView_lost)
            NotificationSubtype.PETROL -> context.getString(R.string.NotificationDetailsView_petrol)
            NotificationSubtype.PRICK -> context.getString(R.string.NotificationDetailsView_prick)
            else -> context.getString(R.string.NotificationDetailsView_none)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    // A dialog stops only when it is dismissed, and its callers show a new one each time, so the
    // map is paused, stopped and released here.
    override fun onStop() {
        super.onStop()
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }

    interface ClickListener {
        fun onCall(phone: String?)
        fun onLocate(location: Location)
    }
}
