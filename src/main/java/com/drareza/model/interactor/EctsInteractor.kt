/*
 * Connects a detection processor to a started and bound Android service that supplies location and
 * sensor readings. Once the service connects, the interactor becomes its listener, switches it to
 * foreground mode and starts location updates. Readings go to the optional listener whenever one
 * is set, but feed the processor only while running and not paused, as set by startEcts,
 * pauseEcts, resumeEcts and stopEcts. The processor's events come back through the ECTSListener
 * callbacks and are relayed unchanged.
 */
package com.drareza.model.interactor

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.drareza.Constant
import com.drareza.libects.ECTSListener
import com.drareza.libects.ECTSProcessor
import com.drareza.model.entity.KpiActionType
import com.drareza.service.ects.EctsService

import timber.log.Timber

/**
 * Without an AppSettingsInteractor the g-force comes from the default index of the settings
 * ranges.
 */
class EctsInteractor(
    private val activity: Activity,
    private val appSettingsInteractor: AppSettingsInteractor?
) : EctsService.EctsListener, ECTSListener {

    interface EctsListener {
        fun onSensorChanged(x: Double, y: Double, z: Double)
        fun onLocationChanged(speed: Float, latitude: Double, longitude: Double)
        fun onGMaxForceChanged(x: Double, y: Double, z: Double, g: Double)
        fun onPossibleAccidentDetected()
        fun onAccidentDetected()
        fun onFalsePositive(result: Int)
    }

    /**
     * Set when the service connects and cleared on disconnect; every call through it is skipped
     * while null, so commands issued before the connection do nothing.
     */
    var ectsService: EctsService? = null

    var listener: EctsListener? = null

    /**
     * The processor is fed only when isRunning is true and isPaused is false; pauseEcts keeps
     * isRunning true, so resumeEcts only needs to clear isPaused.
     */
    private var isPaused: Boolean = false
    private var isRunning: Boolean = false
    private var ectsBound: Boolean = false

    override fun onGMaxForceChanged(x: Double, y: Double, z: Double, g: Double) {
        listener?.onGMaxForceChanged(x, y, z, g)
    }

    override fun onAccidentDetected() {
        listener?.onAccidentDetected()
    }

    override fun onFalsePositive(result: Int) {
        listener?.onFalsePositive(result)
    }

    override fun onPossibleAccidentDetected() {
        listener?.onPossibleAccidentDetected()
    }

    /**
     * Declared before the init block, which uses it, because Kotlin runs property initializers and
     * init blocks in textual order.
     */
    private val ectsProcessor: ECTSProcessor = ECTSProcessor.createInstance()

    init {
        val gForce = requestGForce()
        Timber.i("[EctsInteractor::init]: G-Force: $gForce")
        ectsProcessor
            .minSpeed(Constant.ECTS_SPEED_MIN)
            .gForce(gForce)
            .speedAccident(Constant.ECTS_SPEED_ACCIDENT)
            .possibleAccidentInterval(Constant.ECTS_POSSIBLE_ACCIDENT_INTERVAL)
            .avgSpeedInterval(Constant.ECTS_AVG_INTERVAL)
            .listener(this)
    }

    /**
     * The settings value is an index into ECTS_SETTINGS_RANGES; an index outside it throws an
     * IndexOutOfBoundsException.
     */
    private fun requestGForce(): Float {
        return if (appSettingsInteractor != null)
            Constant.ECTS_SETTINGS_RANGES[appSettingsInteractor.getEctsRange()]
        else
            Constant.ECTS_SETTINGS_RANGES[Constant.ECTS_SETTINGS_DEFAULT_INDEX]
    }

    /**
     * The speed is scaled by 3.6, the metres-per-second to kilometres-per-hour factor, so 10
     * becomes 36 for both the listener and the processor.
     */
    override fun onLocationChanged(speed: Float, latitude: Double, longitude: Double) {
        Timber.i("[EctsInteractor::onLocationChanged]")
        listener?.onLocationChanged(speed * 3.6f, latitude, longitude)
        if (isRunning && !isPaused) {
            Timber.i("[EctsInteractor::onLocationChanged]: runnin OK")
            ectsProcessor.addLocation(speed * 3.6f, latitude, longitude)
        }
    }

    override fun onSensorChanged(x: Double, y: Double, z: Double) {
        listener?.onSensorChanged(x, y, z)
        if (isRunning && !isPaused)
            ectsProcessor.addForces(x, y, z)
    }

    override fun onStartForeground() {
        startForeground()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Timber.i("[EctsInteractor::onServiceConnected]")
            val binder = service as EctsService.EctsServiceBinder
            ectsService = binder.getService()
            ectsService?.let {
                Timber.i("[EctsInteractor::onServiceConnected] Ects Service OK")
                // The listener is attached before location updates start, so the first readings
                // reach this interactor.
                it.listener = this@EctsInteractor
                startForeground()
                it.startLocation()
            }
            ectsBound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.i("[EctsInteractor::onServiceDisconnected]")
            // The binding itself stays registered until unbindService, so ectsBound is kept.
            ectsService = null
        }
    }


    /**
     * The service is started as well as bound, so it keeps running after unbinding until stopped,
     * which unbindService does. Both flags are reset, so readings are not processed until
     * startEcts.
     */
    fun initialize() {
        val intent = Intent(activity, EctsService::class.java)
        activity.startService(intent)
        // Bound from here on, even before onServiceConnected, so an early release still unbinds.
        ectsBound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        isRunning = false
        isPaused = false
    }

    /**
     * Unbinding does not clear ectsService, so the stop calls below still reach a service that had
     * connected.
     */
    fun release() {
        unbindService()
        ectsService?.stopLocation()
        ectsService?.stopSensor()
    }

    fun stopEcts() {
        Timber.i("[EctsInteractor::stopEcts]")
        isRunning = false
        ectsService?.stopSensor()
    }

    fun startEcts() {
        Timber.i("[EctsInteractor::startEcts]")
        isRunning = true
        isPaused = false
        setGForce(requestGForce())
        ectsService?.startSensor()
    }

    /**
     * Only the sensor stops; location updates keep reaching the listener but not the processor.
     */
    fun pauseEcts() {
        Timber.i("[EctsInteractor::pauseEcts]")
        isPaused = true
        isRunning = true
        ectsService?.stopSensor()
    }

    fun resumeEcts() {
        Timber.i("[EctsInteractor::resumeEcts]")
        isPaused = false
        setGForce(requestGForce())
        ectsService?.startSensor()
    }

    private fun unbindService() {
        Timber.i("[EctsInteractor::unbindService]")
        if (ectsBound) {
            Timber.i("[EctsInteractor::unbindService]: ectsBound OK")
            // Unbinding a connection the system no longer holds throws IllegalArgumentException;
            // it is caught so the flag is still cleared.
            try {
                activity.unbindService(serviceConnection)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            ectsBound = false
            // The service is stopped only when it was bound; release still asks for location and
            // sensors to stop either way. Not yet connected, or disconnected, it is stopped by
            // its intent.
            ectsService?.stop() ?: activity.stopService(Intent(activity, EctsService::class.java))
        }
    }

    /**
     * The KPI event is registered even when the service is not connected yet.
     */
    fun startForeground() {
        KpiActionInteractor.registerEvent(KpiActionType.KPI_ACTION_APP_IN_FOREGROUND)
        ectsService?.setMode(EctsService.ECTS_SERVICE_MODE_FOREGROUND)
    }

    fun stopForeground() {
        KpiActionInteractor.registerEvent(KpiActionType.KPI_ACTION_APP_IN_BACKGROUND)
        ectsService?.setMode(EctsService.ECTS_SERVICE_MODE_BACKGROUND)
    }

    fun setUpdateMeters(meters: Float) {
        ectsService?.let {
            it.locationService?.setUpdateMeters(meters)
        }
    }

    fun setGForce(g: Float) {
        Timber.i("[EctsInteractor::setGForce]: G-Force: $g")
        ectsProcessor.setGForce(g)
    }
}
