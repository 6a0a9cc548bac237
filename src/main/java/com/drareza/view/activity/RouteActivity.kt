/*
 * Shows one saved route on a Mapbox map with its details, and serves as the view that a
 * RoutePresenter drives through RouteContract. onCreate reads "routeId" and "tabId" from the
 * launch extras, builds the presenter and passes it those ids. It registers two broadcast
 * receivers that forward route changes and removals to the presenter, then loads the map and calls
 * presenter.onMapReady once the style has loaded. Leaving the screen goes through navBack or
 * importRoute, which return RESULT_OK with a flag extra, or through the route generator, whose OK
 * result closes this screen.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.RouteContract
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Route
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.presenter.RoutePresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.service.MixPanelAnalyticsService.AnalyticsEventType
import com.drareza.util.Dater
import com.drareza.util.MapboxUtils
import com.drareza.util.Yaloader
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.fragment.EditRouteSheetFragment
import com.drareza.view.view.MarkerView
import com.drareza.view.view.PolylineView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import de.hdodenhof.circleimageview.CircleImageView

import es.dalvavan.yalert.Yalert

import java.util.ArrayList

import timber.log.Timber

/**
 * Holds no route state of its own: the presenter decides what to show, and these overrides only
 * render views, show dialogs or navigate.
 */
class RouteActivity : AppCompatActivity(), RouteContract.IView {
    // call to presenter
    lateinit var presenter : RouteContract.IPresenter

    // views from layout
    lateinit var textTitle: TextView
    lateinit var textGroup: TextView
    lateinit var imageGroup: CircleImageView
    lateinit var textTime: TextView
    lateinit var textDistance: TextView
    lateinit var textType: TextView
    lateinit var textSpeed: TextView
    lateinit var textDate: TextView
    lateinit var imageTypeTrack: ImageView
    lateinit var buttonShare: ImageView
    lateinit var buttonEdit: ImageView
    lateinit var buttonBack: ImageView
    lateinit var buttonImport: RelativeLayout

    // map
    var mapView: MapView? = null
    /**
     * Stays null until the getMapAsync callback runs, so any MapboxUtils call made before then
     * receives null.
     */
    var mapboxMap: MapboxMap? = null
    /**
     * Assigned in the style-loaded callback just before presenter.onMapReady, so it is set
     * whenever drawing begins from that callback.
     */
    var mapboxStyle: Style? = null
    /**
     * Handles returned by MapboxUtils; a later showPoints or showTrack call overwrites these
     * references with the new handles.
     */
    var startMarker: MarkerView? = null
    var endMarker: MarkerView? = null
    /**
     * Replaced as a whole by the list showStops returns, rather than appended to.
     */
    var stopsMarkers: ArrayList<MarkerView> = ArrayList()
    var polyline: PolylineView? = null

    /**
     * The presenter is created before the receivers are registered and before the map callback is
     * set, because both call into the lateinit presenter and would throw if a call reached it
     * before assignment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // keep screen on
        keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))

        // set statusbar transparent
        setTransparentStatusBar()

        // Must run before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_route)

        // obtain reference object views from layouts
        textTitle = findViewById(R.id.textTitle)
        textGroup = findViewById(R.id.textGroup)
        imageGroup = findViewById(R.id.imageGroup)
        textTime = findViewById(R.id.textTime)
        textDistance = findViewById(R.id.textDistance)
        textType = findViewById(R.id.textType)
        textSpeed = findViewById(R.id.textSpeed)
        textDate = findViewById(R.id.textDate)
        imageTypeTrack = findViewById(R.id.imageTypeTrack)
        buttonShare = findViewById(R.id.buttonShare)
        buttonEdit = findViewById(R.id.buttonEdit)
        buttonBack = findViewById(R.id.buttonBack)
        buttonImport = findViewById(R.id.buttonImport)

        // load presenter
        presenter = RoutePresenter(
                this,
                RouteInteractor(
                        Injection.injectRouteRepository()
                )
        )

        // presenter start
        presenter.init(intent.extras!!.getInt("routeId"), intent.extras!!.getInt("tabId"))

        // Registered once here and removed in onDestroy, not per resume: they must also hear the
        // edit sheet of the route generator opened from here, which answers while this screen is
        // paused.
        registerReceiver(routeChangedBroadcastReceiver, IntentFilter(Constant.BROADCAST_ROUTE_CHANGED))
        registerReceiver(routeRemovedBroadcastReceiver, IntentFilter(Constant.BROADCAST_ROUTE_REMOVED))

        // load MapView
        mapView = findViewById(R.id.map)
        // MapView needs the Activity's lifecycle calls forwarded by hand, starting with onCreate
        // and the saved state, before getMapAsync.
        mapView?.onCreate(savedInstanceState)

        // config mapbox map
        mapView?.getMapAsync { map ->
            this.mapboxMap = map
            // The presenter is told the map is ready only after the style has loaded, not just the
            // map, so markers and tracks are added to a styled map.
            this.mapboxMap?.setStyle(
                    Style.Builder().fromUri(getString(R.string.mapbox_style))
            ) { style ->
                mapboxStyle = style

                // advise presenter that map is ready
                presenter.onMapReady()
            }

            // mapbox default configuration
            mapboxMap?.setCameraPosition(CameraPosition.Builder()
                    .zoom(0.0)
                    .tilt(0.0)
                    .build())
            // Uses non-null assertions, which hold inside getMapAsync because the map was assigned
            // just above.
            mapboxMap?.uiSettings!!.isAttributionEnabled = false
            mapboxMap?.uiSettings!!.isLogoEnabled = false
        }


        // Buttons
        buttonBack.setOnClickListener {
            presenter.onBackPressed()
        }
        // Tapping the title and tapping the edit button both take the same presenter path.
        textTitle.setOnClickListener {
            presenter.onEditClick()
        }
        buttonEdit.setOnClickListener {
            presenter.onEditClick()
        }
        buttonShare.setOnClickListener {
            presenter.onShareClick()
        }
        buttonImport.setOnClickListener {
            presenter.onImportClick()
        }
    }

    /**
     * Logs a view event on every resume, not only the first. For example, routeId 42 is sent as
     * {"id": "42"}; if there are no extras at all, no event is logged.
     */
    override fun onResume() {
        super.onResume()

        mapView?.onResume()

        // track event
        intent.extras?.run {
            val routeId = getInt("routeId")
            MixPanelAnalyticsService.track(AnalyticsEventType.VIEW_ROUTE_DETAILS.value, hashMapOf(Pair("id", routeId.toString())))
        }
    }

    /**
     * onStart through onSaveInstanceState each forward the matching lifecycle call to the MapView,
     * which needs them to manage its rendering and resources.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    /**
     * The map is destroyed before the receivers are removed; both receivers are always registered
     * by this point, since onCreate registers them unconditionally.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()

        // Registered in onCreate, so both are registered here.
        unregisterReceiver(routeChangedBroadcastReceiver)
        unregisterReceiver(routeRemovedBroadcastReceiver)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }



    /**
     * Returns RESULT_OK with a "refresh" flag to the caller. The transition override comes after
     * finish so that it applies to this screen's exit animation.
     */
    override fun navBack(refresh: Boolean) {
        val returnIntent = Intent()
        returnIntent.putExtra("refresh", refresh)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()

        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_down)
    }

    /**
     * All errors use a single Yalert error dialog with a fixed title; only the message changes.
     */
    override fun showError(message: String) {
        Yalert.error(this)
                .setTitle(getString(R.string.alert_error))
                .setMessage(message)
                .show()
    }

    /**
     * Uses the same error dialog, with a fixed message for a missing connection.
     */
    override fun showNotReachableError(){
        showError(getString(R.string.Fields_no_internet_connection))
    }


    /*
    // Map methods
     */

    private fun showPoints(route: Route) {
        // Start and end markers are drawn only when the route has those points; a route without
        // them still gets its stops.
        val startPoint = route.startPoint
        val endPoint = route.endPoint

        // show markers
        if (startPoint != null) {
            startMarker = MapboxUtils.showMarker(
                    applicationContext,
                    mapboxMap,
                    MarkerType.START,
                    getString(R.string.route_start),
                    startPoint.latitude,
                    startPoint.longitude
            )
        }
        if (endPoint != null) {
            endMarker = MapboxUtils.showMarker(
                    applicationContext,
                    mapboxMap,
                    MarkerType.END,
                    getString(R.string.route_end),
                    endPoint.latitude,
                    endPoint.longitude
            )
        }

        // show stops
        stopsMarkers = MapboxUtils.showStops(
                applicationContext,
                mapboxMap,
                route
        )
    }

    /**
     * Camera fitting is left entirely to MapboxUtils, based on the whole route.
     */
    private fun setCenter(route: Route) {
        MapboxUtils.zoomToRoute(mapboxMap, route)
    }

    /**
     * Draws the route's track as a single polyline in the accent color and keeps the returned
     * handle.
     */
    private fun showTrack(route: Route) {
        polyline = MapboxUtils.showTrack(
                applicationContext,
                mapboxMap,
                route,
                R.color.blueAccentColor
        )
    }

    /**
     * Like the share and import buttons below, this is only ever made visible here; the presenter
     * decides whether it appears.
     */
    override fun showEditButton() {
        buttonEdit.visibility = View.VISIBLE
    }

    override fun showShareButton() {
        buttonShare.visibility = View.VISIBLE
    }

    /**
     * Draws the markers first, then moves the camera, fills in the text fields and finally adds
     * the track line.
     */
    override fun showRoute(route: Route) {
        showPoints(route)
        setCenter(route)
        showData(route)
        showTrack(route)
    }

    override fun showData(route: Route) {
        // Logs the number of points as a debugging aid.
        Timber.i("Puntos: ${route.points.size}")

        // date
        if (route.createdAt != null) {
            // Expects createdAt in "yyyy-MM-dd" form and formats it using the localized month
            // names from resources; without a date, the label keeps its layout text.
            this.textDate.text = Dater.humanFormat(
                    Dater.createFrom(route.createdAt!!, "yyyy-MM-dd"),
                    resources.getStringArray(R.array.months)
            )
        }
        // name
        if (route.name != null) {
            // A route without a name gets a localized placeholder title.
            textTitle.text = route.name
        } else {
            textTitle.text = getString(R.string.TravelContainerVC_no_title)
        }
        // distance
        textDistance.text = route.distanceFormatted
        // time
        textTime.text = route.duration
        // speed
        textSpeed.text = route.speedFormatted
        // group
        if (route.group != null) {
            // The image URL joins the resource base and the group-images path from string
            // resources with the group's image name; the profile icon shows while it loads or if
            // it fails.
            imageGroup.visibility = View.VISIBLE
            textGroup.visibility = View.VISIBLE
            Glide.with(applicationContext).load(getString(R.string.config_resources) + getString(R.string.config_group_images) + route.group!!.image)
                    .placeholder(R.drawable.ic_profile)
                    .into(imageGroup)

            textGroup.text = route.group!!.name
        } else {
            // INVISIBLE rather than GONE, so the label keeps its space in the layout.
            textGroup.visibility = View.INVISIBLE
        }

        // type
        if(route.typeTour != null){
            // Maps each tour type to a label and an icon: MIXED shows the mountain label with the
            // landscape icon, ROAD the road label and icon, and CIRCUIT the highway label and
            // icon.
            when (route.typeTour!!) {
                Route.TypeTour.MIXED -> {
                    textType.text = getString(R.string.TravelContainerVC_mountain)
                    imageTypeTrack.setImageResource(R.drawable.ic_route_landscape)
                }
                Route.TypeTour.ROAD -> {
                    textType.text = getString(R.string.TravelContainerVC_road)
                    imageTypeTrack.setImageResource(R.drawable.ic_route_road)
                }
                Route.TypeTour.CIRCUIT -> {
                    textType.text = getString(R.string.TravelContainerVC_highway)
                    imageTypeTrack.setImageResource(R.drawable.ic_route_highway)
                }

            }
        }else{
            // Without a tour type, only the label changes, to a dash; the icon keeps whatever the
            // layout set.
            textType.text = "-"
        }
    }

    override fun navToEditRoute(route: Route) {
        // The sheet is built from the ids in the launch extras, not from the route argument.
        EditRouteSheetFragment.createInstance(intent.extras!!.getInt("routeId"), intent.extras!!.getInt("tabId"))
                .show(supportFragmentManager, "TAG")
    }

    /**
     * Opened for result, so onActivityResult can close this screen once the generator reports
     * RESULT_OK.
     */
    override fun navToEditRouteGenerator(route: Route) {
        val intent = Intent(this, RouteGeneratorActivity::class.java)
        intent.putExtra("routeId", route.id)
        startActivityForResult(intent, Constant.REQUEST_EDIT_ROUTE)
    }

    override fun shareRoute(routeName: String?, url: String) {
        // Builds "<base text>: <name> <url>", or "<base text> <url>" when the name is null or
        // empty. For example, the name "Coast" and the URL u give "<base text>: Coast u".
        var shareBody = resources.getString(R.string.TravelDetailsVC_share_travel_text)
        if (routeName != null && routeName.isNotEmpty()) {
            shareBody += ": $routeName"
        }
        shareBody += " $url"

        val sharingIntent = Intent()
        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        sharingIntent.type = "text/plain"
        // A null chooser title lets the system use its default chooser heading.
        startActivity(Intent.createChooser(sharingIntent, null))
    }

    /**
     * Same exit as navBack, but it sets only the "import" extra to true and no "refresh" extra.
     */
    override fun importRoute() {
        val returnIntent = Intent()
        returnIntent.putExtra("import", true)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()

        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_down)
    }

    override fun showImportButton() {
        buttonImport.visibility = View.VISIBLE
    }

    /**
     * Shows or hides a progress indicator tied to this Activity.
     */
    override fun showProgress() {
        Yaloader.show(this)
    }

    override fun hideProgress() {
        Yaloader.hide(this)
    }

    /**
     * Result from edit route activity
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.i("[RouteActivity::onActivityResult]: requestCode = $requestCode; resultCode = $resultCode")
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result from the generator closes this screen, and it sets no result of its
        // own; any other request code or result leaves it open.
        if (requestCode == Constant.REQUEST_EDIT_ROUTE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * Broadcast
     */
    private val routeChangedBroadcastReceiver = object : BroadcastReceiver() {
        // Both receivers are property initializers, so they exist from construction, before
        // onCreate registers them. Their callbacks run on the main thread, since they are
        // registered without a handler.
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[RouteActivity::routeChangedBroadcastReceiver@onReceive]")
            presenter.onRouteChanged()
        }
    }
    /**
     * Forwards a removal broadcast to the presenter, which decides whether to leave the screen.
     */
    private val routeRemovedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[RouteActivity::routeRemovedBroadcastReceiver@onReceive]")
            presenter.onRouteRemoved()
        }
    }

}
