/*
 * Location source contract: configure with a context and an update distance, start with a listener
 * that receives speed and coordinates, then stop; the last fix is nullable.
 */
package com.drareza.service

import android.content.Context
import android.location.Location

interface ILocationService {
    interface LocationChangeListener {
        fun onLocationChanged(speed: Float, latitude: Double, longitude: Double)
    }

    fun with(context: Context): ILocationService
    fun start(listener: LocationChangeListener)
    fun stop()
    fun setUpdateMeters(meters: Float)
    fun getLastLocation(): Location?
}
