/*
 * Sets up a fresh device and session for each map test. Caches left by earlier tests in the same
 * process are cleared, a new user signs up and the given preferences are written. Location
 * permission and an accelerometer are added, and an EctsService instance becomes the binder
 * returned for any bind to that service. Tests build the rig before launching the activity, then
 * feed GPS through fix and accelerometer readings through shake via the shadow managers.
 * Afterwards they read what the app stored on the test server with mine.
 */
package com.drareza.map

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.drareza.Accounts
import com.drareza.Constant
import com.drareza.TestHost
import com.drareza.libects.ECTSProcessor
import com.drareza.model.entity.TravelPointStatus
import com.drareza.model.entity.User
import com.drareza.model.repository.database.DatabaseTravelRepository
import com.drareza.model.interactor.AccidentInteractor
import com.drareza.model.interactor.RouteInteractor
import com.drareza.model.interactor.UpdateInteractor
import com.drareza.service.Injection
import com.drareza.service.NativeLocationService
import com.drareza.service.ects.EctsService
import com.drareza.util.MapboxUtils
import com.drareza.view.activity.MainActivity
import com.drareza.view.fragment.MapFragment
import org.json.JSONArray
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The device and host around the map tab: a signed-in rider, GPS and accelerometer through
 * Robolectric's shadows, the ECTS service bound as Android would bind it, and the server's store.
 */
class MapRig(prefs: Map<String, Boolean> = mapOf(
    Constant.PREFERENCE_WALKTHROUGH to true, Constant.PREFERENCE_ECTS to true, Constant.PREFERENCE_BATTERY to true)) {

    val app = RuntimeEnvironment.getApplication()
    val user: User
    val service: EctsService
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * A shadow accelerometer, registered with the sensor manager in init, that shake sends its
     * readings from.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * Moved north by each call to fix(), so consecutive locations are apart by the distance asked
     * for.
     */
    var latitude = 40.4168
    /**
     * Added to the elapsed-realtime clock, so each location is stamped 1 s after the one before.
     */
    private var fixTime = 0L

    init {
        // Runs first, so the sign-up and preference writes below land on cleared state.
        resetObjects()
        user = Accounts.signUp()
        prefs.forEach { (key, value) -> Injection.injectPreferences().putBoolean(key, value) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(sensorManager).addSensor(accelerometer)
        // Robolectric does not create bound services itself: the one Android would create is handed over.
        service = Robolectric.setupService(EctsService::class.java)
        // Any bind to EctsService's component now gets this instance's binder, so tests drive and
        // inspect the same service the app uses, through service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EctsService::class.java), service.onBind(null))
    }

    /** The process-wide state a previous test's Application left behind. */
    private fun resetObjects() {
        RouteInteractor.Cache.importRoute = null
        UpdateInteractor.Cache.update = null
        // Stops any countdown timer still running and puts the shared countdown back to its full
        // value.
        AccidentInteractor.Instance.timer.cancel()
        AccidentInteractor.Instance.isOnAccident = false
        AccidentInteractor.Instance.countdown = Constant.ECTS_COUNTDOWN
        ECTSProcessor.getInstance()?.reset()
        // Clears the private locationManager and lastLocation fields of the NativeLocationService
        // object through reflection, so neither a manager nor a last location from an earlier
        // Application remains.
        listOf("locationManager", "lastLocation").forEach { name ->
            NativeLocationService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(NativeLocationService, null)
        }
        NativeLocationService.setUpdateMeters(Constant.ECTS_UPDATEMETERS)
        MapboxUtils.mainMap = null
        MapboxUtils.navigationMap = null
        MapboxUtils.mainMapGroupMarkers.clear()
        // Travel ids come from the travels and from points of every status; toSet removes each id
        // only once, including ids that only appear on points.
        val points = TravelPointStatus.values().flatMap { DatabaseTravelRepository().getAllPointsByStatus(it) }.map { it.travelId }
        (Injection.injectDatabase().getTravels().mapNotNull { it.id } + points).toSet().forEach { Injection.injectDatabase().removeTravel(it) }
    }

    /** Opens the app's main screen on the map tab and waits until GPS is being listened to. */
    fun openMap(): MainActivity {
        val activity = TestHost.launch(MainActivity::class.java)
        assertTrue("map loaded", TestHost.waitUntil { MapboxUtils.mainMap != null })
        return activity
    }

    fun waitForGps() = assertTrue("gps started", TestHost.waitUntil { service.listener != null && service.locationService != null })

    fun map(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("fragment_map") as MapFragment

    /** One GPS fix [meters] north of the last one, at [kmh]. */
    fun fix(kmh: Double, meters: Double = 25.0) {
        // About 111,320 m per degree of latitude: the default 25 m moves the latitude by about
        // 0.000225.
        latitude += meters / 111_320.0
        fixTime += 1000
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = this@MapRig.latitude
            longitude = -3.7038
            // km/h to m/s: 40 km/h becomes about 11.11.
            speed = (kmh / 3.6).toFloat()
            accuracy = 5f
            time = System.currentTimeMillis()
            // Nanoseconds from milliseconds: fixTime adds 1000 ms per call to the current elapsed
            // time.
            elapsedRealtimeNanos = (SystemClock.elapsedRealtime() + fixTime) * 1_000_000
        }
        shadowOf(locationManager).simulateLocation(location)
        // The condition is never true, so this waits 200 ms to let the app's listeners handle the
        // location.
        TestHost.waitUntil(200) { false }
    }

    /** An accelerometer reading of [g] along z (m/s² as the device gives them). */
    fun shake(g: Double) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, (g * 9.81).toFloat()))
                .setTimestamp(System.nanoTime()).build()
        )
    }

    companion object {
        fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

        /**
         * Keeps the entries in one of the store's lists whose userId is this user's; optInt gives
         * 0 when the field is missing.
         */
        fun mine(list: String, user: User) = TestHost.store().getJSONArray(list).objects().filter { it.optInt("userId") == user.id }
    }
}
