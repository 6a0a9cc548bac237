/*
 * Plans a route on a map, with the activity only drawing and relaying while the presenter keeps
 * the route and its rules. onCreate binds the views, builds the presenter from the intent extras,
 * registers the save/remove receiver and starts the map asynchronously. Once the map style has
 * loaded, the presenter is told and from then on drives the screen through the IView callbacks.
 * Long presses, marker taps and tool buttons go to the presenter, which answers with calls such as
 * addMapStop, removeMapWaypoint, showPolyline and updateRouteInformation. The markers list, the
 * single polyline, the cameraPlaced flag and the premium dialog are state shared by those
 * callbacks.
 */
package com.drareza.view.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.RouteGeneratorContract
import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.model.interactor.NavigationInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.presenter.RouteGeneratorPresenter
import com.drareza.service.Injection
import com.drareza.service.MixPanelAnalyticsService
import com.drareza.util.MapboxUtils
import com.drareza.util.Yaloader
import com.drareza.util.dpToPx
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.drareza.view.dialog.DialogPremium
import com.drareza.view.fragment.EditRouteSheetFragment
import com.drareza.view.view.MarkerView
import com.drareza.view.view.PolylineView
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

import es.dalvavan.yalert.Yalert

import timber.log.Timber

/**
 * Plans a route on the map: long presses add route points, stops or gas stations depending on the
 * selected tool, and tapping a marker offers to remove it. Extras: "routeId" edits that planned
 * route; "latitude"/"longitude" (from the map) give the first point.
 */
class RouteGeneratorActivity : AppCompatActivity(), RouteGeneratorContract.IView {

    /**
     * Zoom used both when centring on the user's last location and when centring on the first
     * marker drawn.
     */
    private val LOCATION_ZOOM = 12.0

    lateinit var presenter: RouteGeneratorContract.IPresenter

    private lateinit var buttonBack: ImageView
    private lateinit var buttonSave: TextView
    private lateinit var textInstructions: TextView
    private lateinit var textDistance: TextView
    private lateinit var textDuration: TextView
    private lateinit var checkAvoidHighway: CheckBox
    private lateinit var buttonTools: TextView
    private lateinit var layoutTools: LinearLayout
    private lateinit var buttonToolPoint: TextView
    private lateinit var buttonToolStop: TextView
    private lateinit var buttonToolStation: TextView
    private lateinit var buttonUndo: TextView

    // map
    private var mapView: MapView? = null
    /**
     * Stays null until the getMapAsync callback runs, so drawing calls made before then hand
     * MapboxUtils a null map.
     */
    private var mapboxMap: MapboxMap? = null
    /**
     * At most one route line is held; showPolyline removes the previous one before drawing the
     * next.
     */
    private var polyline: PolylineView? = null
    /**
     * Each marker with the point it stands for, so a tapped marker can be told to the presenter.
     */
    private val markers = ArrayList<Pair<Point, MarkerView>>()
    /**
     * The camera is placed once: on the user's location or else on the first point shown.
     */
    private var cameraPlaced = false

    /**
     * Kept so a new dialog can dismiss the old one and onDestroy can dismiss whatever is still
     * showing.
     */
    private var premiumDialog: DialogPremium? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        this.setTransparentStatusBar()
        setContentView(R.layout.activity_route_generator)

        // Tracked on every onCreate, so a recreated activity reports the view again.
        MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.VIEW_ROUTEGENERATOR.value)

        // Views are bound before the presenter exists, which works because the click listeners
        // only read presenter when they fire, and that cannot happen before onCreate has assigned
        // it.
        bindViews()
        instancePresenter()

        // The edit sheet opened after saving reports through these broadcasts when it closes.
        val filter = IntentFilter(Constant.BROADCAST_ROUTE_CHANGED)
        filter.addAction(Constant.BROADCAST_ROUTE_REMOVED)
        // Registered once per onCreate and unregistered in onDestroy, so each registration has
        // exactly one removal.
        registerReceiver(routeSavedBroadcastReceiver, filter)

        mapView = findViewById(R.id.map)
        // The MapView needs every lifecycle call forwarded to it; the saved bundle lets it restore
        // its own state after recreation.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync { map ->
            mapboxMap = map
            map.uiSettings.isAttributionEnabled = false
            map.uiSettings.isLogoEnabled = false
            // Every long press goes to the presenter, which decides from the selected tool what to
            // add; returning true marks the press as handled.
            map.addOnMapLongClickListener { latLng ->
                presenter.onMapLongClick(Location(latLng.latitude, latLng.longitude))
                true
            }
            // A marker is matched through its MarkerView; only a known marker opens the remove
            // question, and returning true there stops the map's default marker handling, while
            // unknown markers return false.
            map.setOnMarkerClickListener { marker ->
                val point = markers.firstOrNull { it.second.check(marker) }?.first
                if (point != null) showRemovePointQuestion(point)
                point != null
            }
            // The presenter hears about the map only after the style has loaded, so the markers
            // and line it then asks for are drawn on a ready map.
            map.setStyle(Style.Builder().fromUri(getString(R.string.mapbox_style))) {
                presenter.onMapReady()
            }
        }
    }

    private fun instancePresenter() {
        val extras = intent.extras
        // The map passes the coordinates of the pressed point; other callers pass none.
        val startLocation = if (extras != null && extras.containsKey("latitude") && extras.containsKey("longitude"))
            // Both keys must be present: an intent with only "latitude" gives no start location at
            // all, not a half-filled one.
            Location(extras.getDouble("latitude"), extras.getDouble("longitude")) else null

        // With no extras, or no "routeId" key, the presenter receives 0 as the route id.
        presenter = RouteGeneratorPresenter(
            this,
            RouteInteractor(Injection.injectRouteRepository()),
            NavigationInteractor(Injection.injectNavigationService(), Injection.injectLocationService()),
            extras?.getInt("routeId", 0) ?: 0,
            startLocation
        )
    }

    private fun bindViews() {
        buttonBack = findViewById(R.id.buttonBack)
        buttonSave = findViewById(R.id.buttonSave)
        textInstructions = findViewById(R.id.textInstructions)
        textDistance = findViewById(R.id.textDistance)
        textDuration = findViewById(R.id.textDuration)
        checkAvoidHighway = findViewById(R.id.checkAvoidHighway)
        buttonTools = findViewById(R.id.buttonTools)
        layoutTools = findViewById(R.id.layoutTools)
        buttonToolPoint = findViewById(R.id.buttonToolPoint)
        buttonToolStop = findViewById(R.id.buttonToolStop)
        buttonToolStation = findViewById(R.id.buttonToolStation)
        buttonUndo = findViewById(R.id.buttonUndo)

        // The back button and the system back key take the same path, so the presenter alone
        // decides whether to ask before leaving.
        buttonBack.setOnClickListener { presenter.onExitWithoutSavingClick() }
        buttonSave.setOnClickListener { presenter.onSaveClick() }
        buttonTools.setOnClickListener { presenter.onShowToolsClick() }
        buttonToolPoint.setOnClickListener { presenter.onToolPointClick() }
        buttonToolStop.setOnClickListener { presenter.onToolStopClick() }
        buttonToolStation.setOnClickListener { presenter.onToolStationClick() }
        buttonUndo.setOnClickListener { presenter.onUndoClick() }
        // Fires on each toggle with the new state, so the presenter can recalculate the route with
        // or without highways.
        checkAvoidHighway.setOnCheckedChangeListener { _, isChecked -> presenter.onAvoidHighwayChecked(isChecked) }
    }

    /**
     * super is not called, so back never closes the screen directly; closing happens only through
     * exit().
     */
    override fun onBackPressed() {
        presenter.onExitWithoutSavingClick()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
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
     * The premium dialog is dismissed while its window still exists, and the receiver registered
     * in onCreate is removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        premiumDialog?.dismiss()
        mapView?.onDestroy()
        unregisterReceiver(routeSavedBroadcastReceiver)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * The map writes its own state into the same bundle that mapView.onCreate reads back after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    /**
     * The route is stored once the edit sheet closes, so the caller (a route being edited) gets
     * RESULT_OK and closes too.
     */
    private val routeSavedBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Timber.i("[RouteGeneratorActivity::routeSavedBroadcastReceiver@onReceive]: ${intent?.action}")
            // Both actions, changed and removed, give the same result; setResult runs before
            // finish so the caller actually receives RESULT_OK.
            setResult(Activity.RESULT_OK)
            exit()
        }
    }

    override fun showProgress() {
        Yaloader.show(this)
    }

    override fun hideProgress() {
        Yaloader.hide(this)
    }

    override fun showError(message: String) {
        Yalert.error(this)
                .setTitle(getString(R.string.alert_error))
                .setMessage(message)
                .show()
    }

    override fun showWarning(message: String) {
        Yalert.warning(this)
                .setTitle(getString(R.string.alert_warning))
                .setMessage(message)
                .show()
    }

    override fun showNotReachableError() {
        showError(getString(R.string.Fields_no_internet_connection))
    }

    override fun exit() {
        finish()
    }

    override fun toggleToolBox() {
        // Anything other than VISIBLE, INVISIBLE included, counts as hidden and becomes VISIBLE.
        layoutTools.visibility = if (layoutTools.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    override fun showNameDialog(location: Location) {
        val input = EditText(this)
        input.setSingleLine()
        input.hint = getString(R.string.RouteGeneratorVC_stop_name_hint)

        // The input sits in a FrameLayout so it can have side margins inside the dialog.
        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = dpToPx(32)
        params.rightMargin = dpToPx(32)
        input.layoutParams = params
        container.addView(input)

        // The pressed location is captured by the lambda, so the stop is placed where the user
        // pressed; the name is trimmed and may be empty, and cancelling adds nothing.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.RouteGeneratorVC_stop_name_title))
                .setView(container)
                .setPositiveButton(getString(R.string.RouteGeneratorVC_add)) { _, _ ->
                    presenter.onSelectStopName(input.text.toString().trim(), location)
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .show()
    }

    private fun showRemovePointQuestion(point: Point) {
        // A point without a type is removed as a WAYPOINT, and its location is rebuilt from its
        // coordinates for the presenter.
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.RouteGeneratorVC_remove_point))
                .setPositiveButton(getString(R.string.RouteGeneratorVC_remove)) { _, _ ->
                    presenter.onRemovePointClick(point.type ?: MarkerType.WAYPOINT, Location(point.latitude, point.longitude))
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .show()
    }

    /**
     * Any dialog already showing is dismissed first so only one is held.
     */
    override fun showPremiumDialog() {
        hidePremiumDialog()
        premiumDialog = DialogPremium(this, getString(R.string.Bepremium_generator_message), getString(R.string.Bepremium_generator_cancel_button))
        premiumDialog?.show()
    }

    override fun hidePremiumDialog() {
        premiumDialog?.dismiss()
    }

    override fun showNoStopsWarning(points: Int) {
        showWarning(getString(R.string.RouteGeneratorVC_no_more_stops, points))
    }

    override fun showNoStationsWarning(points: Int) {
        showWarning(getString(R.string.RouteGeneratorVC_no_more_stations, points))
    }

    override fun showNoPointsWarning(points: Int) {
        showWarning(getString(R.string.RouteGeneratorVC_no_more_points, points))
    }

    override fun showNotEnoughPointsWarning() {
        showWarning(getString(R.string.RouteGeneratorVC_not_enough_points))
    }

    /**
     * distance in metres, duration in seconds.
     */
    override fun updateRouteInformation(distance: Double, duration: Double) {
        // Whole minutes are truncated, then split: 5400 s gives 90 minutes, shown as 1 h 30 min,
        // and 119 s shows as 1 minute; a distance of 12500 m is passed as 12.5 km.
        val minutes = (duration / 60).toInt()
        textDistance.text = getString(R.string.RouteGeneratorVC_distance, distance / 1000)
        textDuration.text = getString(R.string.RouteGeneratorVC_duration, minutes / 60, minutes % 60)
    }

    override fun clearPolyline() {
        polyline?.remove()
        polyline = null
    }

    override fun showPolyline(points: List<Location>) {
        clearPolyline()
        // The previous line is removed first so redrawing never leaves two routes on the map.
        polyline = MapboxUtils.showTrack(this, mapboxMap, points, R.color.blueAccentColor)
    }

    override fun addMapWaypoint(point: Point, vibrate: Boolean) {
        addMarker(point, MarkerType.WAYPOINT, "", vibrate)
    }

    override fun addMapStop(point: Point, vibrate: Boolean) {
        addMarker(point, MarkerType.STOP, point.title ?: "", vibrate)
    }

    override fun addMapStation(point: Point, vibrate: Boolean) {
        addMarker(point, MarkerType.STATION, getString(R.string.RouteGeneratorVC_station), vibrate)
    }

    private fun addMarker(point: Point, type: MarkerType, title: String, vibrate: Boolean) {
        // When showMarker returns null, nothing is recorded, the camera is not placed and there is
        // no vibration.
        val marker = MapboxUtils.showMarker(this, mapboxMap, type, title, point.latitude, point.longitude) ?: return
        markers.add(Pair(point, marker))
        // The first marker drawn centres the camera unless showUserLocation has already placed it.
        if (!cameraPlaced) {
            cameraPlaced = true
            MapboxUtils.zoomToLocation(mapboxMap, Location(point.latitude, point.longitude), LOCATION_ZOOM)
        }
        if (vibrate) {
            // Haptic feedback goes through the map view only when the presenter asks for it with
            // vibrate.
            mapView?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    /**
     * Removes the marker of any kind (point, stop or station) that stands for this point.
     */
    override fun removeMapWaypoint(point: Point) {
        // Only the first pair whose point equals the given one is removed; a point with no marker
        // is ignored.
        val entry = markers.firstOrNull { it.first == point } ?: return
        entry.second.remove()
        markers.remove(entry)
    }

    override fun showUserLocation() {
        // Without a last known location the flag stays false, so the first marker drawn will
        // centre the camera instead.
        val last = Injection.injectLocationService().getLastLocation() ?: return
        cameraPlaced = true
        MapboxUtils.zoomToLocation(mapboxMap, Location(last.latitude, last.longitude), LOCATION_ZOOM)
    }

    override fun showAddPointInstructions() {
        textInstructions.text = getString(R.string.RouteGeneratorVC_add_point_instructions)
    }

    override fun showAddStopInstructions() {
        textInstructions.text = getString(R.string.RouteGeneratorVC_add_stop_instructions)
    }

    override fun showAddGasStationInstructions() {
        textInstructions.text = getString(R.string.RouteGeneratorVC_add_station_instructions)
    }

    override fun selectAddPointTool() {
        selectTool(buttonToolPoint)
    }

    override fun selectAddStopTool() {
        selectTool(buttonToolStop)
    }

    override fun selectAddStationTool() {
        selectTool(buttonToolStation)
    }

    private fun selectTool(selected: TextView) {
        // Exactly one of the three tools gets the accent colour and the other two are cleared; a
        // view outside this list would leave all three clear.
        for (tool in listOf(buttonToolPoint, buttonToolStop, buttonToolStation)) {
            tool.setBackgroundColor(if (tool == selected) ContextCompat.getColor(this, R.color.colorAccent) else Color.TRANSPARENT)
        }
    }

    override fun updateLeftPoints(leftPoints: Int) {
        // Only the remaining count is shown for points, while stops and stations also show their
        // limit.
        buttonToolPoint.text = getString(R.string.RouteGeneratorVC_tool_points, leftPoints)
    }

    override fun updateLeftStations(leftStations: Int, limit: Int) {
        buttonToolStation.text = getString(R.string.RouteGeneratorVC_tool_stations, leftStations, limit)
    }

    override fun updateLeftStops(leftStops: Int, limit: Int) {
        buttonToolStop.text = getString(R.string.RouteGeneratorVC_tool_stops, leftStops, limit)
    }

    override fun showExitQuestion() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.RouteGeneratorVC_exit_question))
                .setPositiveButton(getString(R.string.RouteGeneratorVC_exit)) { _, _ ->
                    presenter.onConfirmExitWithoutSavingClick()
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .show()
    }

    /**
     * routeId 0 makes the sheet read the route from RouteInteractor.Cache.generatedRoute.
     */
    override fun showEditRouteSheet(route: Route) {
        EditRouteSheetFragment.createInstance(0, Constant.TAB_PLANNED).show(supportFragmentManager, "TAG")
    }

    override fun showGeneratedRouteMessage() {
        Yalert.success(this)
                .setTitle(getString(R.string.alert_success))
                .setMessage(getString(R.string.RouteGeneratorVC_generated))
                .show()
    }

    override fun showCalculatingRouteError() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.RouteGeneratorVC_route_error))
                .setPositiveButton(getString(R.string.RouteGeneratorVC_retry)) { _, _ ->
                    presenter.onRetryCalculateRouteClick()
                }
                .setNegativeButton(getString(R.string.Common_cancelar), null)
                .show()
    }
}
