/*
 * Runs the main map screen as the view half of an MVP pair: it builds a MapPresenter with its
 * interactors, sends it clicks, map gestures, lifecycle events and dialog answers, and carries out
 * its orders by drawing markers, tracks and group members, switching button states, showing alerts
 * and starting other activities. The layout is inflated once and kept. The presenter is made when
 * the activity exists. The map arrives later through getMapAsync, so mapboxMap stays null until
 * onMapLoaded. Route drawings and camera-follow state live in fields that clearRoute and the
 * follow methods reset. MainActivity calls in through public methods, several of which first check
 * that the presenter exists.
 */
package com.drareza.view.fragment

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.MapContract
import com.drareza.model.entity.GroupAlertType
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Notification
import com.drareza.model.entity.Route
import com.drareza.model.entity.Update
import com.drareza.model.interactor.AccidentInteractor
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.BeaconInteractor
import com.drareza.model.interactor.EctsInteractor
import com.drareza.model.interactor.GroupInteractor
import com.drareza.model.interactor.LocationInteractor
import com.drareza.model.interactor.PushInteractor
import com.drareza.model.interactor.UpdateInteractor
import com.drareza.model.interactor.UserInteractor
import com.drareza.presenter.MapPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.MapboxUtils
import com.drareza.util.Secure
import com.drareza.util.Yaloader
import com.drareza.view.activity.CustomNavigationActivity
import com.drareza.view.activity.MainActivity
import com.drareza.view.activity.NotificationsActivity
import com.drareza.view.activity.RouteGeneratorActivity
import com.drareza.view.dialog.DialogAlerts
import com.drareza.view.dialog.DialogBattery
import com.drareza.view.dialog.DialogFinishTravel
import com.drareza.view.dialog.DialogNavigationStart
import com.drareza.view.view.EctsIndicatorView
import com.drareza.view.view.GroupInteractionView
import com.drareza.view.view.MarkerView
import com.drareza.view.view.PolylineView
import com.drareza.view.view.RouteButtonView
import com.drareza.view.view.SpeedometerView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import de.hdodenhof.circleimageview.CircleImageView
import es.dalvavan.yalert.Yalert
import timber.log.Timber
import kotlin.math.sqrt

class MapFragment : Fragment(), MapContract.IView,
    RouteButtonView.OnRouteButtonClickListener,
    DialogAlerts.GroupAlertClickListener,
    DialogNavigationStart.DialogNavigationStartListener,
    EctsSettingsSheetFragment.EctsSettingsSheetListener,
    UpdateSheetFragment.UpdateSheetDialogListener {

    /**
     * Request code passed to requestPermissions in startLocation and matched in
     * onRequestPermissionsResult; a result with any other code is ignored there.
     */
    private val REQUEST_PERMISSION_LOCATION = 2300
    /**
     * Used both as the notification id and as the PendingIntent request code, so a new ECTS
     * notification replaces the previous one instead of stacking.
     */
    private val NOTIFICATION_ID_ACCIDENT = 300
    /**
     * Zoom level for every camera move to a single point: place search, notification "locate" and
     * centering on the user.
     */
    private val LOCATION_ZOOM = 15.0

    /**
     * Built in onActivityCreated. Public entry points that MainActivity may call earlier test
     * isInitialized before using it.
     */
    lateinit var presenter: MapContract.IPresenter
    /**
     * Set in onActivityCreated by casting the host, so the host must be a MainActivity or the cast
     * throws; calls made through it before then do nothing.
     */
    var mainActivity: MainActivity? = null
    /**
     * Root view kept for the fragment's whole life. onDestroy, onLowMemory and onSaveInstanceState
     * check it before touching mapView, which is bound only after inflation.
     */
    var theView: View? = null

    /**
     * Bound in bindViews; reading any of these before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mapView: MapView
    lateinit var ectsIndicator: EctsIndicatorView
    lateinit var buttonRoute: RouteButtonView
    lateinit var speedometer: SpeedometerView
    lateinit var buttonSearch: ImageView
    lateinit var buttonLocate: ImageView
    lateinit var buttonNotifications: ImageView
    lateinit var textNotificationsBadge: TextView
    lateinit var buttonAlerts: CircleImageView
    lateinit var layoutEcts: LinearLayout
    lateinit var textForces: TextView
    lateinit var textGMax: TextView
    lateinit var buttonCloseEcts: ImageView
    lateinit var groupInteraction: GroupInteractionView

    /**
     * Null until onMapLoaded. Methods that draw or move the camera either return early on null or
     * pass it on to MapboxUtils.
     */
    private var mapboxMap: MapboxMap? = null
    /**
     * True between setFollowMode and setFreeMode; while set, updateSpeed recenters the camera on
     * every fix.
     */
    private var followMode = false
    /**
     * Becomes true the first time centerOnUser finds a last fix and nothing in this class sets it
     * back, so updateSpeed centers automatically only until then unless follow mode is on.
     */
    private var located = false
    // MainActivity may ask for an import before the map exists; it is done once the map is ready.
    private var pendingImport = false

    /**
     * Destination marker made by createNavigationMarker. Its position is kept separately so the
     * marker click listener can recognise it, and the flag says whether tapping it opens the route
     * generator.
     */
    private var navigationMarker: MarkerView? = null
    private var navigationMarkerPosition: LatLng? = null
    private var navigationMarkerRouteGenerator = false
    /**
     * Track and stop markers drawn by importRoute; clearRoute removes them from the map and resets
     * these fields.
     */
    private var routeTrack: PolylineView? = null
    private var routeStops: List<MarkerView> = emptyList()
    /**
     * Kept so hideDialogAlerts can dismiss the dialog that showDialogAlerts opened.
     */
    private var dialogAlerts: DialogAlerts? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view (and its map) is kept for the fragment's life; a later call only detaches it
        // from its old parent.
        if (theView != null) {
            (theView?.parent as ViewGroup?)?.removeView(theView)
            return theView
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        theView = inflater.inflate(R.layout.fragment_map, container, false)
        bindViews()
        // The MapView must receive onCreate before its other lifecycle calls; this runs only on
        // the first inflation, so the kept map is never created twice.
        mapView.onCreate(savedInstanceState)
        return theView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Makes the setup below run at most once: a second call finds the presenter already built
        // and leaves both it and the map request alone.
        if (activity == null || ::presenter.isInitialized) {
            return
        }
        mainActivity = activity as MainActivity
        Timber.i("[MapFragment::onActivityCreated]")
        // The presenter is built and initialised before the map is requested, because every
        // callback wired in onMapLoaded calls into it.
        instancePresenter()
        presenter.init()
        mapView.getMapAsync { map -> onMapLoaded(map) }
    }

    /**
     * Does nothing while theView is null. The click lambdas read presenter only when tapped, so
     * they can be wired before onActivityCreated builds it.
     */
    private fun bindViews() {
        theView?.let {
            mapView = it.findViewById(R.id.map)
            ectsIndicator = it.findViewById(R.id.ectsIndicator)
            buttonRoute = it.findViewById(R.id.buttonRoute)
            speedometer = it.findViewById(R.id.speedometer)
            buttonSearch = it.findViewById(R.id.buttonSearch)
            buttonLocate = it.findViewById(R.id.buttonLocate)
            buttonNotifications = it.findViewById(R.id.buttonNotifications)
            textNotificationsBadge = it.findViewById(R.id.textNotificationsBadge)
            buttonAlerts = it.findViewById(R.id.buttonAlerts)
            layoutEcts = it.findViewById(R.id.layoutEcts)
            textForces = it.findViewById(R.id.textForces)
            textGMax = it.findViewById(R.id.textGMax)
            buttonCloseEcts = it.findViewById(R.id.buttonCloseEcts)
            groupInteraction = it.findViewById(R.id.groupInteraction)

            buttonRoute.setListener(this)
            ectsIndicator.setOnClickListener { presenter.onEctsClick() }
            buttonCloseEcts.setOnClickListener { presenter.onCloseEctsClick() }
            buttonSearch.setOnClickListener { presenter.onSearchClick() }
            buttonNotifications.setOnClickListener { presenter.onNotificationsClick() }
            buttonAlerts.setOnClickListener { presenter.onCreateAlertClick() }
            // Centering on the last fix is the view's part; the presenter then picks the mode.
            buttonLocate.setOnClickListener {
                showUserLocation()
                presenter.onLocateClick()
            }
        }
    }

    /**
     * Wires the dependency graph by hand from Injection. One AppSettingsInteractor instance goes
     * both into EctsInteractor and straight to the presenter, and the accident and group
     * interactors both get the same device id.
     */
    private fun instancePresenter() {
        val activity = requireActivity()
        val appSettingsInteractor = AppSettingsInteractor(Injection.injectPreferences())
        presenter = MapPresenter(
            this,
            Injection.injectPreferences(),
            UserInteractor(
                Injection.injectPreferences(),
                Injection.injectUserRepository(),
                PushInteractor(
                    Injection.injectNotificationPushService(),
                    Injection.injectNotificationRepository(),
                    Injection.injectPreferences()
                ),
                Injection.injectCompatibilityRepository(),
                Injection.injectWebSocketService(),
                Injection.injectGroupRepository()
            ),
            UpdateInteractor(Injection.injectUpdateRepository()),
            LocationInteractor(
                Injection.injectTravelRepository(),
                Injection.injectRouteRepository()
            ),
            EctsInteractor(activity, appSettingsInteractor),
            AccidentInteractor(Secure.getDeviceId(activity), Injection.injectEctsRepository()),
            GroupInteractor(
                Secure.getDeviceId(activity),
                Injection.injectGroupRepository(),
                Injection.injectWebSocketService()
            ),
            appSettingsInteractor,
            Injection.injectWebSocketService(),
            Injection.injectBatteryService(),
            BeaconInteractor(
                Injection.injectBeaconRepository(),
                Injection.injectWebSocketService()
            )
        )
    }

    private fun onMapLoaded(map: MapboxMap) {
        Timber.i("[MapFragment::onMapLoaded]")
        mapboxMap = map
        // The map is also published in MapboxUtils.mainMap for the helper methods; onDestroy
        // clears it again.
        MapboxUtils.mainMap = map
        map.uiSettings.isAttributionEnabled = false
        map.uiSettings.isLogoEnabled = false
        map.addOnMapClickListener {
            presenter.onTouchMap()
            // Returning false leaves the click unconsumed, so other map click handlers still see
            // it.
            false
        }
        map.addOnMapLongClickListener { point ->
            presenter.onMapLongClick(Location(point.latitude, point.longitude))
            // Returning true consumes the long press; the presenter decides what to place at the
            // point.
            true
        }
        // Only the marker of a long-pressed point leads to the route generator.
        map.setOnMarkerClickListener { marker ->
            val position = navigationMarkerPosition
            // Compares LatLng values with equals. Returning true marks the tap as handled; false
            // lets the map's default marker handling run for every other marker.
            if (navigationMarkerRouteGenerator && position != null && marker.position == position) {
                presenter.onRouteGeneratorClick(position.latitude, position.longitude)
                true
            } else {
                false
            }
        }
        // The first style comes from the stored preference (true means night); later switches go
        // through setMapStyle.
        val style = if (presenter.retrieveMapStyle()) R.string.mapbox_style_night else R.string.mapbox_style
        map.setStyle(Style.Builder().fromUri(getString(style))) {
            // Both calls wait for the style to finish loading, so anything the presenter or a
            // deferred import draws lands on a loaded style. pendingImport is cleared first, so
            // the import runs once.
            presenter.onMapReady()
            if (pendingImport) {
                pendingImport = false
                presenter.importRoute()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Every MapView lifecycle method is forwarded from the matching fragment callback.
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        // The map is the only tab that may turn to landscape (see the orientation calls below).
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.TAB_MAP.value)
        // After resuming, the presenter also handles any notification that arrived while the
        // screen was away.
        presenter.resume()
        presenter.onBackgroundNotificationReceived()
    }

    override fun onPause() {
        // The map pauses before the fragment's own onPause, the reverse of the order in onResume.
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        // The presenter stops before the map does.
        presenter.stop()
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        Timber.i("[MapFragment::onDestroy]")
        // onDestroy can run without onActivityCreated ever having built a presenter, hence the
        // check.
        if (::presenter.isInitialized) {
            presenter.destroy()
        }
        // mapView is lateinit and bound only when the view was inflated.
        if (theView != null) {
            mapView.onDestroy()
        }
        // The markers cached for this map die with it.
        MapboxUtils.mainMap = null
        // Clears the group marker cache in MapboxUtils together with the map reference, so the
        // next map starts with neither.
        MapboxUtils.mainMapGroupMarkers.clear()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (theView != null) {
            mapView.onLowMemory()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (theView != null) {
            mapView.onSaveInstanceState(outState)
        }
    }

    // region Calls from MainActivity

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Bundle.getDouble returns 0.0 for a missing key, so the extras are expected to hold both
        // coordinates as doubles.
        super.onActivityResult(requestCode, resultCode, data)
        // NotificationsActivity answers "locate" with the point's coordinates.
        if (requestCode == Constant.REQUEST_NOTIFICATIONS && resultCode == Activity.RESULT_OK) {
            data?.extras?.let {
                navigationToLocation(Location(it.getDouble("latitude"), it.getDouble("longitude")))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Timber.i("[MapFragment::onRequestPermissionsResult]")
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // An empty result array, which the system returns when the request is interrupted, is
            // handled as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.onLocationPermissionGranted()
            } else {
                presenter.onLocationPermissionDenied()
            }
        }
    }

    fun onPlaceSelection(location: Location) {
        Timber.i("[MapFragment::onPlaceSelection]: $location")
        // A selection made before the presenter exists is dropped without reaching the map.
        if (!::presenter.isInitialized) return
        presenter.onSearchPlace(location)
        // The presenter is told first, then the camera moves to the point at LOCATION_ZOOM.
        MapboxUtils.zoomToLocation(mapboxMap, location, LOCATION_ZOOM)
    }

    fun navigationToLocation(location: Location) {
        onPlaceSelection(location)
    }

    /**
     * Before the map is ready the request is only remembered; onMapLoaded runs the import once the
     * style has loaded. Several early calls collapse into that one import.
     */
    override fun importRoute() {
        if (mapboxMap == null) {
            pendingImport = true
            return
        }
        presenter.importRoute()
    }

    fun notifyGroupChanged() {
        if (!::presenter.isInitialized) return
        // The presenter first takes the new group, then refreshes the members shown on the map.
        presenter.groupChanged()
        presenter.updateGroupMembers()
    }

    fun onFocusChanged() {
        if (!::presenter.isInitialized) return
        presenter.onBackgroundNotificationReceived()
    }

    fun onOrientationLandscapeChanged() {
        Timber.i("[MapFragment::onOrientationLandscapeChanged]")
    }

    fun onOrientationPortraitChanged() {
        Timber.i("[MapFragment::onOrientationPortraitChanged]")
    }

    fun setLandscapeMode() {
        Timber.i("[MapFragment::setLandscapeMode]")
    }

    fun setPortraitMode() {
        Timber.i("[MapFragment::setPortraitMode]")
    }

    // endregion

    // region MapContract.IView

    override fun showProgress() {
        // showProgress and hideProgress pass the current activity, which is null while detached.
        Yaloader.show(activity)
    }

    override fun hideProgress() {
        Yaloader.hide(activity)
    }

    override fun showError(msg: String) {
        // Returns silently while detached, because requireActivity would otherwise throw
        // IllegalStateException.
        if (activity == null || context == null) {
            return
        }
        Yalert.error(requireActivity())
            .setTitle(getString(R.string.alert_error))
            .setMessage(msg)
            .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    private fun showWarning(message: String) {
        if (activity == null || context == null) {
            return
        }
        Yalert.warning(requireActivity())
            .setTitle(getString(R.string.alert_warning))
            .setMessage(message)
            .show()
    }

    override fun setFollowMode() {
        followMode = true
        // Centering also happens at once, not only on the next fix.
        centerOnUser()
    }

    override fun setFreeMode() {
        followMode = false
    }

    override fun createNavigationMarker(location: Location, routeGenerator: Boolean) {
        // Only one destination marker exists at a time; the old one is removed before the new one
        // is made.
        navigationMarker?.remove()
        navigationMarker = MapboxUtils.showMarker(context, mapboxMap, MarkerType.START_NAVIGATION, "", location.latitude, location.longitude)
        navigationMarkerPosition = LatLng(location.latitude, location.longitude)
        // Example: a long press at 40.4, -3.7 with routeGenerator true stores LatLng(40.4, -3.7);
        // a later tap on that marker calls onRouteGeneratorClick(40.4, -3.7).
        navigationMarkerRouteGenerator = routeGenerator
        buttonRoute.showNavigationButton()
        showTrashButton()
    }

    override fun showUserLocation() {
        // The presenter hears about the fix only when both the map and a last location exist;
        // otherwise nothing happens.
        centerOnUser()?.let { presenter.onLastKnownLocation(it.latitude, it.longitude) }
    }

    // No position marker is drawn on the map, so the camera is what shows where the user is.
    private fun centerOnUser(): android.location.Location? {
        // Returns null without changing located when the map or the last fix is missing.
        val map = mapboxMap ?: return null
        val last = Injection.injectLocationService().getLastLocation() ?: return null
        located = true
        MapboxUtils.zoomToLocation(map, Location(last.latitude, last.longitude), LOCATION_ZOOM)
        return last
    }

    override fun showStartNavigationOptionsDialog() {
        val activity = activity ?: return
        val items: Array<CharSequence> = arrayOf(
            getString(R.string.map_navigation_from_beginning),
            getString(R.string.map_navigation_from_nearest)
        )
        AlertDialog.Builder(activity)
            .setTitle(getString(R.string.map_navigation_from_title))
            .setItems(items) { _, item ->
                when (item) {
                    // Item indexes follow the order of the items array; cancel only closes the
                    // dialog.
                    0 -> presenter.onBeginningTrackClick()
                    1 -> presenter.onNearestPointClick()
                }
            }
            .setNegativeButton(getString(R.string.Common_cancelar), null)
            .show()
    }

    override fun showStartNavigationDialog() {
        activity?.let { DialogNavigationStart(it, this).show() }
    }

    override fun startNavigation(
        avoidHighway: Boolean,
        avoidTolls: Boolean,
        fromBeginning: Boolean,
        fromNearest: Boolean,
        location: Location?
    ) {
        val activity = activity ?: return
        // CustomNavigationPresenter.init reads every value as a string.
        val intent = Intent(activity, CustomNavigationActivity::class.java)
        // Booleans travel as "true" or "false" strings, and the coordinates are added only when a
        // location is given.
        intent.putExtra("avoidHighway", avoidHighway.toString())
        intent.putExtra("avoidTolls", avoidTolls.toString())
        intent.putExtra("fromBeginning", fromBeginning.toString())
        intent.putExtra("fromNearest", fromNearest.toString())
        location?.let {
            intent.putExtra("latitude", it.latitude.toString())
            intent.putExtra("longitude", it.longitude.toString())
        }
        startActivity(intent)
    }

    override fun onForcesChanged(x: Double, y: Double, z: Double) {
        // Shows the magnitude of the force vector: x = 3, y = 4, z = 0 gives sqrt(9 + 16) = 5.
        textForces.text = String.format(getString(R.string.map_ects_forces), sqrt(x * x + y * y + z * z))
    }

    override fun onGMaxForceChanged(x: Double, y: Double, z: Double, g: Double) {
        // g is on the processor's own scale (a tenth); the forces that set it are shown in the
        // current force's unit.
        textGMax.text = String.format(getString(R.string.map_ects_gmax), sqrt(x * x + y * y + z * z))
    }

    override fun hideNavigationButton() {
        buttonRoute.hideNavigationButton()
    }

    override fun showSpeedometer() {
        // canShow is the gate that hideSpeedometer closes; it is opened here before the gauge is
        // shown.
        speedometer.canShow = true
        speedometer.show()
    }

    override fun hideSpeedometer() {
        // Speed updates do not bring it back until the user asks for their position again.
        speedometer.canShow = false
        speedometer.hide()
    }

    override fun updateSpeed(speed: Float) {
        speedometer.speed = speed
        // Called on every fix: the camera goes to the first one, then follows while in follow mode.
        // Posted, because the location service stores the fix only after telling its listener.
        if (followMode || !located) {
            mapView.post { centerOnUser() }
        }
    }

    override fun startLocation() {
        val activity = activity ?: return
        // With the permission already granted the presenter is told at once. Otherwise the system
        // dialog opens, and its answer is handled in onRequestPermissionsResult under
        // REQUEST_PERMISSION_LOCATION.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            presenter.onLocationPermissionGranted()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_LOCATION)
        }
    }

    override fun changeButtonRouteForStart() {
        buttonRoute.showStartButton()
    }

    override fun changeButtonRouteForPause() {
        buttonRoute.showPauseButton()
    }

    override fun changeButtonRouteForStop() {
        // The stopped state offers the continue button.
        buttonRoute.showContinueButton()
    }

    override fun clearRoute() {
        // Clearing the position alone is enough to make the marker click path fail, even though
        // navigationMarkerRouteGenerator keeps its value.
        navigationMarker?.remove()
        navigationMarker = null
        navigationMarkerPosition = null
        routeTrack?.remove()
        routeTrack = null
        routeStops.forEach { it.remove() }
        routeStops = emptyList()
        buttonRoute.hideNavigationButton()
    }

    override fun showTrashButton() {
        // Posted to the button's queue so the change runs on the UI thread, whatever thread the
        // presenter calls from.
        buttonRoute.post { buttonRoute.ui.buttonRemoveTrack.visibility = View.VISIBLE }
    }

    override fun hideTrashButton() {
        buttonRoute.post { buttonRoute.ui.buttonRemoveTrack.visibility = View.GONE }
    }

    override fun clearGroupMembers() {
        MapboxUtils.clearGroupMembers()
    }

    override fun showGroupMembers(members: List<GroupMember>) {
        // Drawing needs an activity; while detached the members are not drawn.
        activity?.let { MapboxUtils.showGroupMembers(it, members) }
    }

    override fun moveGroupMember(member: GroupMember) {
        activity?.let { MapboxUtils.moveGroupMember(it, member) }
    }

    override fun connectGroupMember(member: GroupMember) {
        activity?.let { MapboxUtils.connectGroupMember(it, member) }
        // The bubble text fills the member's name into the resource's format string.
        showGroupInteraction(String.format(getString(R.string.map_group_member_connected), member.name))
    }

    override fun disconnectGroupMember(member: GroupMember) {
        activity?.let { MapboxUtils.disconnectGroupMember(it, member) }
        showGroupInteraction(String.format(getString(R.string.map_group_member_disconnected), member.name))
    }

    /**
     * Fades the bubble in; MapFragmentFadeOutListener then fades it out and removes it from
     * theView, so it is added back first when it was removed by an earlier run.
     */
    private fun showGroupInteraction(text: String) {
        activity?.runOnUiThread {
            if (groupInteraction.parent == null) {
                (theView as? ViewGroup)?.addView(groupInteraction)
            }
            groupInteraction.ui.text.text = text
            groupInteraction.visibility = View.VISIBLE
            // A two-second fade from fully transparent to opaque; the listener takes over when it
            // ends.
            val animator = ObjectAnimator.ofFloat(groupInteraction, "alpha", 0f, 1f)
            animator.duration = 2000
            animator.addListener(MapFragmentFadeOutListener(groupInteraction, this))
            animator.start()
        }
    }

    override fun setNightMode() {
        setMapStyle(getString(R.string.mapbox_style_night))
    }

    override fun setDayMode() {
        setMapStyle(getString(R.string.mapbox_style))
    }

    // resume asks for the mode every time; the style is loaded again only when it changes.
    private fun setMapStyle(uri: String) {
        val map = mapboxMap ?: return
        // Example: resume asks for night while the night style is already loaded, so nothing
        // reloads and onMapStyleChanged is not called.
        if (map.style?.uri == uri) return
        map.setStyle(Style.Builder().fromUri(uri)) {
            presenter.onMapStyleChanged()
        }
    }

    override fun navToStore() {
        val activity = activity ?: return
        // The market URI opens the store page for this app's own package name.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }

    override fun showNotificationsBadge(number: Int) {
        // Zero or a negative count hides the badge; 3 shows "3".
        if (number <= 0) {
            hideNotificationsBadge()
            return
        }
        textNotificationsBadge.text = number.toString()
        textNotificationsBadge.visibility = View.VISIBLE
    }

    override fun hideNotificationsBadge() {
        textNotificationsBadge.visibility = View.GONE
    }

    override fun navToNotifications() {
        // Started from the activity so that MainActivity.onActivityResult hands the result here.
        activity?.startActivityForResult(Intent(activity, NotificationsActivity::class.java), Constant.REQUEST_NOTIFICATIONS)
    }

    override fun openNotification(notification: Notification) {
        mainActivity?.showGroupNotification(notification)
    }

    override fun openSettings() {
        // Opens the system screen listing battery-optimisation exemptions.
        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    override fun showDialogAlerts() {
        activity?.let {
            // Each call makes a new dialog and overwrites the stored reference.
            dialogAlerts = DialogAlerts(it, this)
            dialogAlerts?.show()
        }
    }

    override fun hideDialogAlerts() {
        dialogAlerts?.dismiss()
        dialogAlerts = null
    }

    override fun hideAlertsButton() {
        buttonAlerts.visibility = View.GONE
    }

    override fun navToRouteGenerator(latitude: Double?, longitude: Double?) {
        val activity = activity ?: return
        val intent = Intent(activity, RouteGeneratorActivity::class.java)
        // Each coordinate is added only when it is non-null, so the route generator can tell that
        // no point was given.
        latitude?.let { intent.putExtra("latitude", it) }
        longitude?.let { intent.putExtra("longitude", it) }
        startActivity(intent)
    }

    override fun showMessageLocationDisabled() {
        showWarning(getString(R.string.map_location_disabled))
    }

    override fun showMessageLocationPermissionDisabled() {
        showWarning(getString(R.string.map_location_permission_disabled))
    }

    override fun openAutocompletePlaces() {
        mainActivity?.let {
            PlaceAutocompleteSheet.createInstance().show(it.supportFragmentManager, "PLACES")
        }
    }

    // The dialog's buttons exist once it is shown, so they are wired after show().
    override fun openBatterySettings() {
        val activity = activity ?: return
        val dialog = DialogBattery(activity, Injection.injectPreferences())
        dialog.show()
        dialog.buttonOk.setOnClickListener {
            // Both buttons report the checkbox state; the settings button also asks the presenter
            // to open the settings.
            presenter.onBatteryAcceptClick(dialog.isChecked())
            dialog.dismiss()
        }
        dialog.buttonSettings.setOnClickListener {
            presenter.onBatteryAcceptClick(dialog.isChecked())
            presenter.onBatterySettingsClick()
            dialog.dismiss()
        }
    }

    // A group without a picture (null image) gets the placeholder.
    override fun showPictureGroup(image: String?) {
        // The button is made visible before loading starts. A non-null image is appended to the
        // config_resources base string to form the address.
        buttonAlerts.visibility = View.VISIBLE
        Glide.with(this)
            .load(image?.let { getString(R.string.config_resources) + it })
            .placeholder(R.drawable.ic_alerts)
            .into(buttonAlerts)
    }

    override fun notifyBeaconChanged() {
        mainActivity?.notifyBeaconChanged()
    }

    override fun initNotificationPush() {
        mainActivity?.initNotificationPush()
    }

    override fun navToRoute(route: Route) {
        mainActivity?.navToRoute(route)
    }

    override fun processDeeplink() {
        mainActivity?.processDeepLink()
    }

    override fun importRoute(route: Route) {
        // Draws the track in the accent colour and the stop markers, then fits the camera to the
        // route and offers navigation and removal.
        routeTrack = MapboxUtils.showTrack(context, mapboxMap, route, R.color.colorAccent)
        routeStops = MapboxUtils.showStops(context, mapboxMap, route)
        MapboxUtils.zoomToRoute(mapboxMap, route)
        buttonRoute.showNavigationButton()
        showTrashButton()
    }

    override fun startWalkthrough() {
        mainActivity?.startWalkthrough()
    }

    override fun hideEctsScreen() {
        layoutEcts.visibility = View.GONE
    }

    override fun showSaveTravelEdit() {
        if (activity == null || context == null) {
            return
        }
        Yalert.success(requireActivity())
            .setTitle(getString(R.string.alert_success))
            .setMessage(getString(R.string.map_travel_saved))
            .show()
    }

    override fun initEctsIndicator() {
        // The ECTS indicator methods forward the presenter's state changes to the view unchanged.
        ectsIndicator.init()
    }

    override fun activateEctsIndicator() {
        ectsIndicator.activate()
    }

    override fun deactivateEctsIndicator() {
        ectsIndicator.deactivate()
    }

    override fun pauseEctsIndicator() {
        ectsIndicator.pause()
    }

    override fun onAccidentDetected() {
        Timber.i("[MapFragment::onAccidentDetected]")
    }

    override fun onPossibleAccidentDetected() {
        Timber.i("[MapFragment::onPossibleAccidentDetected]")
    }

    override fun onFalsePositive() {
        Timber.i("[MapFragment::onFalsePositive]")
    }

    override fun showEctsScreen() {
        layoutEcts.visibility = View.VISIBLE
    }

    // The accident is reported on the detector's timer thread; the sheet must be made on the UI thread.
    override fun showEctsSheet(restartTimer: Boolean) {
        // Nothing is shown while the fragment has no activity.
        activity?.runOnUiThread { mainActivity?.showEctsSheet(restartTimer) }
    }

    override fun showEctsSettingsSheet() {
        mainActivity?.let {
            // The fragment passes itself as listener, so the sheet's close lands in onClose below.
            EctsSettingsSheetFragment.createInstance(this).show(it.supportFragmentManager, "ECTS_SETTINGS")
        }
    }

    override fun showFinishTravelDialog(listener: DialogFinishTravel.DialogFinishTravelListener) {
        mainActivity?.showFinishTravelDialog(listener)
    }

    override fun showAppUpdate(update: Update) {
        mainActivity?.let {
            // The sheet calls back through onIgnoreClick and onDownloadClick below.
            UpdateSheetFragment.createInstance(update, this).show(it.supportFragmentManager, "UPDATE")
        }
    }

    /**
     * The app is in the background while the countdown runs; tapping brings MainActivity back,
     * whose resume reopens the ECTS sheet on the same countdown.
     */
    override fun showEctsNotification() {
        val context = context ?: return
        val intent = Intent(context, MainActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP brings back the existing MainActivity and drops activities
        // above it, instead of starting a new one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val notification = NotificationCompat.Builder(context, Constant.CHANNEL_NOTIFICATION_ACCIDENT_DETECTED)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(getString(R.string.map_ects_notification_title))
            .setContentText(getString(R.string.map_ects_notification_text))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID_ACCIDENT, intent, PendingIntent.FLAG_IMMUTABLE))
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_ACCIDENT, notification)
    }

    // endregion

    // region RouteButtonView.OnRouteButtonClickListener

    override fun onContinueClick() {
        // Route button taps go straight to the presenter; the button's look changes only when the
        // presenter calls the changeButtonRoute methods.
        presenter.onContinueRouteClick()
    }

    override fun onStartClick() {
        presenter.onStartRouteClick()
    }

    override fun onPauseClick() {
        presenter.onPauseRouteClick()
    }

    override fun onFinishClick() {
        presenter.onFinishRouteClick()
    }

    override fun onClearTrackClick() {
        // The trash button asks the presenter to clear the track; the presenter then calls
        // clearRoute.
        presenter.onNavigationClearTrack()
    }

    override fun onNavigationClick() {
        presenter.beginNavigate()
    }

    // endregion

    // region Dialog and sheet listeners

    override fun onGroupAlertClick(type: GroupAlertType) {
        // The alert type picked in DialogAlerts is passed on unchanged.
        presenter.onGroupAlertClick(type)
    }

    override fun onStart(skipHighway: Boolean, skipToll: Boolean) {
        // The navigation dialog's callback, an overload separate from the lifecycle onStart; its
        // skip flags become the presenter's avoid options.
        presenter.onNavigationStart(skipHighway, skipToll)
    }

    override fun onCancel() {
        // Cancelling the navigation dialog only logs.
        Timber.i("[MapFragment::onCancel]")
    }

    override fun onClose() {
        // Called when the ECTS settings sheet closes.
        presenter.onCloseEctsSettings()
    }

    override fun onIgnoreClick() {
        // The update sheet's two buttons map one-to-one to presenter calls.
        presenter.onIgnoreUpdateClick()
    }

    override fun onDownloadClick() {
        presenter.onDownloadUpdateClick()
    }

    // endregion
}
