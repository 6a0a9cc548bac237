/*
 * Shows a navigation route on a Mapbox map and follows the device's GPS fixes against the ends of
 * the route's legs. onCreate builds the presenter from the intent extras. Once the map is ready,
 * it applies the style, calls onNavigationReady and only then starts location updates. Each fix
 * moves the camera, is passed to the presenter, and may advance legIndex, which reports the legs
 * left and speaks an announcement. onDestroy unregisters the listener and clears the map state
 * shared through MapboxUtils.
 */
package com.drareza.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.drareza.R
import com.drareza.contract.CustomNavigationContract
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.Route
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.NavigationInteractor
import com.drareza.presenter.CustomNavigationPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.service.NativeSpeechPlayer
import com.drareza.util.MapboxUtils
import com.drareza.util.toMap
import com.drareza.view.view.MarkerView
import com.drareza.view.view.PolylineView
import com.drareza.view.view.SkipWaypointButton
import com.mapbox.api.directions.v5.models.DirectionsRoute
import com.mapbox.core.constants.Constants
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement
import es.dalvavan.yalert.Yalert
import timber.log.Timber

/**
 * Turn-by-turn screen started by the map with the string extras CustomNavigationPresenter.init
 * reads. It draws the route, follows the device and tells the presenter each waypoint reached.
 */
class CustomNavigationActivity : AppCompatActivity(), CustomNavigationContract.IView {

    /**
     * The camera zoom applied on every fix.
     */
    private val NAVIGATION_ZOOM = 17.0
    /**
     * The threshold compared with Location.distance to the current leg end. A fix at or under it
     * counts the leg as reached.
     */
    private val WAYPOINT_REACHED_METERS = 30.0

    lateinit var presenter: CustomNavigationContract.IPresenter
    lateinit var mapView: MapView
    lateinit var buttonClose: ImageView
    lateinit var buttonSkipWaypoint: SkipWaypointButton

    private var navigationMap: MapboxMap? = null
    private var routeTrack: PolylineView? = null
    /**
     * Markers for the current stops. They are removed before new ones are drawn, so a recalculated
     * route leaves no stale pins.
     */
    private var stopMarkers: List<MarkerView> = emptyList()
    // Where each leg of the current route ends; the first one not yet reached is legIndex.
    private var legEnds: List<Point> = emptyList()
    /**
     * startNavigation resets it to 0. It equals legEnds.size once the last leg end is reached,
     * after which onFix stops checking.
     */
    private var legIndex = 0
    private var locationManager: LocationManager? = null
    private lateinit var speechPlayer: NativeSpeechPlayer

    /**
     * One listener instance, so that onDestroy unregisters the same object that was registered.
     */
    private val locationListener = LocationListener { location -> onFix(location) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_navigation)
        Timber.i("[CustomNavigationActivity::onCreate]: ${intent.extras}")
        bindViews()
        instancePresenter()
        speechPlayer = NativeSpeechPlayer(this)
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_START_NAVIGATION.value)

        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            navigationMap = map
            // Published on MapboxUtils for its shared helpers; onDestroy sets it back to null.
            MapboxUtils.navigationMap = map
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isLogoEnabled = false
            // The style follows the stored night-mode setting at the moment the map loads.
            if (AppSettingsInteractor(Injection.injectPreferences()).getNightModeOn()) {
                setNightMode()
            } else {
                setDayMode()
            }
            // The route is asked for first: the presenter keeps each fix in the field that holds the
            // destination until then.
            presenter.onNavigationReady()
            startLocationUpdates()
        }
    }

    private fun bindViews() {
        mapView = findViewById(R.id.map)
        buttonClose = findViewById(R.id.buttonClose)
        buttonSkipWaypoint = findViewById(R.id.buttonSkipWaypoint)

        buttonClose.setOnClickListener { finish() }
        buttonSkipWaypoint.setListener(View.OnClickListener {
            // The result of skipWaypoint is passed straight to recalculateRoute, so every skip
            // asks the presenter for a new route.
            presenter.recalculateRoute(presenter.skipWaypoint())
        })
    }

    private fun instancePresenter() {
        presenter = CustomNavigationPresenter(
            this,
            NavigationInteractor(Injection.injectNavigationService(), Injection.injectLocationService()),
            AppSettingsInteractor(Injection.injectPreferences())
        )
        // All extras are converted into a map for the presenter. When there are no extras it
        // receives null.
        presenter.init(intent.extras?.toMap())
    }

    /**
     * Listens to the device itself: NativeLocationService keeps one listener, which belongs to
     * the map's accident detection.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Without fine location permission the route is still drawn, but no fix ever arrives. The
        // camera then never follows the device and no waypoint is counted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Timber.e("[CustomNavigationActivity::startLocationUpdates]: Location permission not granted")
            return
        }
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener)
        // The last known GPS fix, if there is one, is handled at once. The camera and the waypoint
        // check then need not wait for the first new fix.
        locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { onFix(it) }
    }

    private fun onFix(fix: android.location.Location) {
        val location = Location(fix.latitude, fix.longitude)
        // The camera moves first, then the presenter sees the fix, and the waypoint check runs
        // last.
        updateLocation(fix.latitude, fix.longitude)
        presenter.onLocationChanged(location)

        // Returns here when there is no route yet (legEnds is empty) or every leg is already done
        // (legIndex equals its size).
        val end = legEnds.getOrNull(legIndex) ?: return
        // legIndex moves by one step at most, so a single fix can pass only one leg end.
        if (location.distance(Location(end.latitude(), end.longitude())) <= WAYPOINT_REACHED_METERS) {
            legIndex++
            Timber.i("[CustomNavigationActivity::onFix]: Waypoint reached ($legIndex/${legEnds.size})")
            // Reports the legs still ahead. Example: a 3-leg route reports 2, then 1, then 0, and
            // the arrival announcement replaces the waypoint one at 0.
            presenter.onRouteProgress(legEnds.size - legIndex)
            val announcement = if (legIndex == legEnds.size) R.string.navigation_arrived else R.string.navigation_waypoint_reached
            speechPlayer.play(SpeechAnnouncement.builder().announcement(getString(announcement)).build())
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        Timber.i("[CustomNavigationActivity::onDestroy]")
        // Unregistering first means no later fix reaches the presenter or the map during teardown.
        locationManager?.removeUpdates(locationListener)
        speechPlayer.onDestroy()
        // Group markers cached for this map must not outlive it.
        MapboxUtils.navigationMap = null
        MapboxUtils.navigationMapGroupMarkers.clear()
        mapView.onDestroy()
        super.onDestroy()
    }

    // region CustomNavigationContract.IView

    override fun updateLocation(latitude: Double, longitude: Double) {
        // navigationMap is still null until getMapAsync delivers the map. The value is passed on
        // as it is.
        MapboxUtils.zoomToLocation(navigationMap, Location(latitude, longitude), NAVIGATION_ZOOM)
    }

    override fun showSkipButton() {
        buttonSkipWaypoint.visibility = View.VISIBLE
    }

    override fun hideSkipButton() {
        buttonSkipWaypoint.visibility = View.GONE
    }

    override fun setDayMode() {
        // The style is swapped in place, and nothing waits for it to finish loading.
        navigationMap?.setStyle(Style.Builder().fromUri(getString(R.string.mapbox_style))) {}
    }

    override fun setNightMode() {
        navigationMap?.setStyle(Style.Builder().fromUri(getString(R.string.mapbox_style_night))) {}
    }

    override fun showStops(route: Route) {
        stopMarkers.forEach { it.remove() }
        stopMarkers = MapboxUtils.showStops(this, navigationMap, route)
    }

    override fun showCalculateRouteError() {
        showError(getString(R.string.navigation_calculate_route_error))
    }

    override fun moveGroupMember(member: GroupMember) {
        MapboxUtils.moveGroupMember(this, member)
    }

    override fun connectGroupMember(member: GroupMember) {
        MapboxUtils.connectGroupMember(this, member)
    }

    override fun disconnectGroupMember(member: GroupMember) {
        MapboxUtils.disconnectGroupMember(this, member)
    }

    override fun showError(error: String) {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_error))
            .setMessage(error)
            .show()
    }

    /**
     * Called for the first route and again after each recalculation, which replaces the drawn
     * track and starts counting waypoints from the new route's first leg.
     */
    override fun startNavigation(route: DirectionsRoute) {
        Timber.i("[CustomNavigationActivity::startNavigation]: ${route.legs()?.size} legs")
        routeTrack?.remove()
        // The geometry is decoded as a precision-6 polyline. A missing geometry is replaced by an
        // empty string.
        val points = LineString.fromPolyline(route.geometry() ?: "", Constants.PRECISION_6).coordinates()
        routeTrack = MapboxUtils.showTrack(this, navigationMap, points.map { Location(it.latitude(), it.longitude()) }, R.color.colorAccent)
        // Each leg ends at the maneuver location of its last step. Legs without steps are dropped,
        // so legEnds can be shorter than the number of legs.
        legEnds = route.legs()?.mapNotNull { it.steps()?.lastOrNull()?.maneuver()?.location() } ?: emptyList()
        legIndex = 0
    }

    // endregion
}
