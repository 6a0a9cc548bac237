package com.drareza.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import timber.log.Timber

/**
 * Service to easy manipulation with Android Sensors.
 */
object SensorService {

    /**
     * Interface to follow same type of implementation in all application.
     */
    interface SensorServiceListener {
        fun onSensorChanged(x: Double, y: Double, z: Double)
    }

    private var sensorManager: SensorManager? = null
    private var listener: SensorServiceListener? = null

    /**
     * Sensor handler to respond Android events from Sensor device
     */
    private val sensorEventListener = object: SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            // A null event is ignored instead of reaching the listener.
            event?.let {
                /**
                 * Accelerometer values are in m/s^2; dividing by 9.81 expresses them in G.
                 */
                Timber.i("[SensorService::onSensorChanged]: ${event.values[0]}, ${event.values[1]}, ${event.values[2]}")
                // Dividing by 9.81 turns m/s^2 into G, so a resting device reads about 1.0 on the
                // axis facing down.
                listener?.onSensorChanged((event.values[0]/9.81), (event.values[1]/9.81), (event.values[2]/9.81))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Get the sensor manager from [Context]
     */
    fun with(context: Context): SensorService {
        // Must be called before start, stop and getMaximumRange, which all do nothing or return 0
        // while the manager is null.
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        return this
    }

    /**
     * Register a handler for Sensor Events fired.
     */
    fun listener(listener: SensorServiceListener): SensorService {
        // Only one listener is kept; a later call replaces the earlier one.
        SensorService.listener = listener
        return this
    }

    /**
     * Start to listen changes in Sensor G from Android Device
     */
    fun start() {
        Timber.i("[SensorService::start]")
        sensorManager?.apply {
            // Without an accelerometer getDefaultSensor returns null and registration fails, so no
            // events arrive.
            registerListener(sensorEventListener, getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
        }
    }

    /**
     * Stop to listen changes in Sensor G from Android Device
     */
    fun stop() {
        Timber.i("[SensorService::stop]")
        sensorManager?.unregisterListener(sensorEventListener)
    }

    /**
     * Get the maximum acceleration from the Android sensor
     * @return maximum acceleration on device
     */
    fun getMaximumRange(): Float {
        sensorManager?.apply {
            // The range is in m/s^2, not divided into G like the values sent to the listener; a
            // device without an accelerometer reads 0.
            return sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.maximumRange ?: 0f
        }
        return 0f
    }
}
