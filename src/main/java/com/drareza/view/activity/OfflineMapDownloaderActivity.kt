/*
 * Lets the user frame an area on a Mapbox map, name it, and download its tiles as an offline
 * region. The presenter hears when the style has loaded and about each button click. The IView
 * overrides are how it drives the screen. startDownload creates the region through OfflineManager
 * and activates it with downloadObserver, which closes the screen once the status reports
 * complete. A cancel or an exceeded tile limit goes through stopDownload, which deactivates and
 * deletes the region held in offlineRegion.
 */
package com.drareza.view.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.drareza.Constant
import com.drareza.R
import com.drareza.contract.OfflineMapDownloaderContract
import com.drareza.model.interactor.AppSettingsInteractor
import com.drareza.presenter.OfflineMapDownloaderPresenter
import com.drareza.service.Injection
import com.drareza.util.Yaloader
import com.drareza.util.keepScreenOn
import com.drareza.util.setTransparentStatusBar
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import es.dalvavan.yalert.Yalert
import org.json.JSONObject
import timber.log.Timber

/**
 * Stores the map area on screen as a named offline region. The name and the creation time go in
 * the region's metadata, where OfflineMapListSheetFragment and OfflineZoneAdapter read them back.
 */
class OfflineMapDownloaderActivity : AppCompatActivity(), OfflineMapDownloaderContract.IView {

    companion object {
        // Deepest zoom stored; the region starts at the zoom the user chose on screen.
        private const val MAX_ZOOM = 16.0
        /**
         * The zoom used when centring the camera on the last known position.
         */
        private const val USER_LOCATION_ZOOM = 12.0
    }

    /* VIEW */
    lateinit var mapView: MapView
    lateinit var buttonDownload: TextView
    lateinit var buttonClose: ImageView

    private var mapboxMap: MapboxMap? = null
    /**
     * Obtained once in onCreate. startDownload returns without doing anything while either this or
     * the map is missing.
     */
    private var offlineManager: OfflineManager? = null
    // The region being downloaded, kept so a cancel can stop and remove it.
    private var offlineRegion: OfflineRegion? = null

    /* PRESENTER */
    lateinit var presenter: OfflineMapDownloaderContract.IPresenter

    /**
     * Attached to each new region before it is activated, so every progress update and error of
     * that download passes through here.
     */
    private val downloadObserver = object : OfflineRegion.OfflineRegionObserver {
        override fun onStatusChanged(status: OfflineRegionStatus) {
            // Intermediate progress is ignored, and the loader stays up until the last resource
            // has arrived.
            if (!status.isComplete) return
            offlineRegion?.setDownloadState(OfflineRegion.STATE_INACTIVE)
            // The finished region is forgotten here, so stopDownload finds nothing and cannot
            // delete a completed map.
            offlineRegion = null
            Yaloader.hide(this@OfflineMapDownloaderActivity)
            // Back to the list, which reloads the regions when it resumes.
            finish()
        }

        // The SDK keeps retrying after a download error, so it is only logged.
        override fun onError(error: OfflineRegionError) {
            Timber.e("[OfflineMapDownloaderActivity::onError]: ${error.reason} ${error.message}")
        }

        // The area is too large for the tile limit: the region is dropped so the user can zoom in
        // and try again.
        override fun mapboxTileCountLimitExceeded(limit: Long) {
            stopDownload()
            showError(getString(R.string.OfflineMap_error_download))
        }
    }

    /************************************************
     *  SETUP                                       *
     ************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        keepScreenOn(AppSettingsInteractor(Injection.injectPreferences()))
        setTransparentStatusBar()
        setContentView(R.layout.activity_offline_map_downloader)
        bindViews()
        instancePresenter()
        initializeOfflineManager()

        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { map ->
            mapboxMap = map
            map.setStyle(Style.Builder().fromUri(getString(R.string.mapbox_style))) {
                // The presenter is told only after the style has loaded, so anything it asks of
                // the map finds a usable style.
                presenter.onMapReady()
            }
        }
    }

    private fun instancePresenter() {
        presenter = OfflineMapDownloaderPresenter(this)
    }

    private fun bindViews() {
        mapView        = findViewById(R.id.map)
        buttonDownload = findViewById(R.id.buttonDownload)
        buttonClose    = findViewById(R.id.buttonClose)

        buttonDownload.setOnClickListener { presenter.onDownloadClick() }
        buttonClose.setOnClickListener { presenter.onCancelClick() }
    }

    /************************************************
     *  IVIEW METHODS                               *
     ************************************************/

    override fun initializeOfflineManager() {
        offlineManager = OfflineManager.getInstance(this)
    }

    override fun showUserLocation() {
        // Without a known position the map stays where it is.
        val location = Injection.injectLocationService().getLastLocation() ?: return
        mapboxMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), USER_LOCATION_ZOOM))
    }

    override fun showEditNameDialog() {
        val editName = EditText(this)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.OfflineMap_name_title))
            .setView(editName)
            .setPositiveButton(getString(R.string.Common_aceptar)) { _, _ ->
                val name = editName.text.toString().trim()
                // A name that is empty or made only of spaces is refused with a warning. The
                // dialog has already closed, so no region is created.
                if (name.isEmpty()) {
                    showWarning(getString(R.string.OfflineMap_name_empty))
                } else {
                    presenter.createOfflineZone(name)
                }
            }
            .setNegativeButton(getString(R.string.Common_cancelar), null)
            .show()
    }

    override fun startDownload(name: String) {
        val map = mapboxMap ?: return
        val manager = offlineManager ?: return

        // Covers exactly the bounds visible on screen, at the screen's pixel density. Example: at
        // zoom 13, tiles for zooms 13 to 16 are stored; at zoom 18, minOf caps the start, so only
        // zoom 16 is stored.
        val definition = OfflineTilePyramidRegionDefinition(
            getString(R.string.mapbox_style),
            map.projection.visibleRegion.latLngBounds,
            minOf(map.cameraPosition.zoom, MAX_ZOOM),
            MAX_ZOOM,
            resources.displayMetrics.density
        )
        // The keys Constant.OFFLINE_METADATA_NAME and OFFLINE_METADATA_DATE, with the date in
        // epoch milliseconds, are what the list reads back. The metadata is JSON encoded as UTF-8
        // bytes.
        val metadata = JSONObject()
            .put(Constant.OFFLINE_METADATA_NAME, name)
            .put(Constant.OFFLINE_METADATA_DATE, System.currentTimeMillis())
            .toString()
            .toByteArray(Charsets.UTF_8)

        // The loader stays visible until completion, a creation error, or stopDownload hides it.
        Yaloader.show(this)
        manager.createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                // The region is stored before it is activated, so a cancel during the download can
                // find it and remove it.
                this@OfflineMapDownloaderActivity.offlineRegion = offlineRegion
                offlineRegion.setObserver(downloadObserver)
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }

            // No region exists yet, so only the loader needs undoing. A null message falls back to
            // the generic download error text.
            override fun onError(error: String?) {
                Yaloader.hide(this@OfflineMapDownloaderActivity)
                showError(error ?: getString(R.string.OfflineMap_error_download))
            }
        })
    }

    override fun cancelDownload() {
        stopDownload()
        // Leaves the screen straight after the region is stopped. Deletion continues in the
        // background through its callback.
        finish()
    }

    // A region still downloading is stopped and deleted, so a cancelled download leaves no partial
    // map in the list.
    private fun stopDownload() {
        Yaloader.hide(this)
        // The loader is hidden even when no region is active, for example a cancel before any
        // download started.
        val region = offlineRegion ?: return
        // Cleared before deactivating, so a second cancel or a late observer call cannot act on
        // the same region again.
        offlineRegion = null
        region.setDownloadState(OfflineRegion.STATE_INACTIVE)
        region.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            // Deletion reports back through this callback. Success needs no action, and a failure
            // is only logged.
            override fun onDelete() {}

            override fun onError(error: String?) {
                Timber.e("[OfflineMapDownloaderActivity::stopDownload]: $error")
            }
        })
    }

    override fun showError(error: String) {
        Yalert.error(this)
            .setTitle(getString(R.string.alert_error))
            .setMessage(error)
            .show()
    }

    override fun showWarning(message: String) {
        Yalert.warning(this)
            .setBackgroundColor(R.color.alert_warning_color)
            .setTextColor(R.color.alert_warning_text_color)
            .setTitle(getString(R.string.Common_aviso))
            .setMessage(message)
            .show()
    }

    /************************************************
     *    LIFECYCLE                                 *
     ************************************************/

    // MapView must receive every lifecycle call of the activity.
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

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
