/*
 * Passes location fixes from Android's LocationManager to a single listener, holding back fixes
 * until the device has moved at least `meters` from the last one reported. with() has to run
 * before start, because without a LocationManager every later call does nothing. start stores the
 * listener, re-registers the internal listener and feeds it the last known fix. The manager, last
 * reported location and threshold live in a singleton, so all callers share them and they survive
 * stop and start.
 */
package com.drareza.service

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import com.drareza.Constant
import timber.log.Timber

object NativeLocationService : ILocationService {

    /**
     * Set by start and read by the internal listener, so no fix can be handled before start has
     * run.
     */
    private lateinit var listener: ILocationService.LocationChangeListener
    private var locationManager: LocationManager? = null
    /**
     * Holds the last location passed on to the listener, not the last one received. stop does not
     * clear it, so after a restart new fixes are still measured against it.
     */
    private var lastLocation: Location? = null
    private var meters: Float = Constant.ECTS_UPDATEMETERS
    private var locationProvider: LocationProvider? = null

    override fun with(context: Context): ILocationService {
        // Only the first call binds a manager; contexts passed in later calls are ignored.
        if (locationManager == null) {
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            locationProvider = locationManager?.getProvider(LocationManager.GPS_PROVIDER)
        }
        return this
    }

    override fun start(listener: ILocationService.LocationChangeListener) {
        Timber.i("[NativeLocationService::start]")
        this.listener = listener
        startUpdates()
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        Timber.i("[NativeLocationService::startUpdates]")

        // Removing the listener first stops a second start from leaving two registrations, which
        // would deliver each fix twice.
        locationManager?.removeUpdates(internalLocationListener)

        // Criteria used to select the location provider
        val criteria = Criteria()
        criteria.apply {
            accuracy = Criteria.ACCURACY_FINE
            powerRequirement = Criteria.POWER_HIGH
            isAltitudeRequired = false
            isSpeedRequired = true
            isCostAllowed = true
            isBearingRequired = true
        }

        // getBestProvider with enabledOnly true returns null when no enabled provider fits the
        // criteria. The passive provider is used then.
        val provider = locationManager?.getBestProvider(criteria, true) ?: LocationManager.PASSIVE_PROVIDER
        locationManager?.requestLocationUpdates(provider, Constant.LOCATION_SERVICE_MINIMUM_INTERVAL, Constant.LOCATION_SERVICE_MINIMUM_DISTANCE, internalLocationListener)

        // The cached fix goes through the same distance filter, so it reaches the listener only
        // when nothing has been reported yet or it is far enough from the last report.
        val lastKnownLocation = locationManager?.getLastKnownLocation(provider)
        Timber.i("[NativeLocationService::startUpdates]: $lastKnownLocation")
        lastKnownLocation?.run {
            // Speed is zeroed so an old cached reading is not passed on as current movement.
            speed = 0f
            internalLocationListener.onLocationChanged(this)
        }
    }

    override fun stop() {
        Timber.i("[NativeLocationService::stop]")
        locationManager?.removeUpdates(internalLocationListener)
    }

    /**
     * Applies only to fixes that arrive later; the stored last location is not checked again.
     */
    override fun setUpdateMeters(meters: Float) {
        Timber.i("[NativeLocationService::setUpdateMeters]: $meters")
        this.meters = meters
    }

    override fun getLastLocation(): Location? {
        return lastLocation
    }

    private val internalLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Timber.i("[NativeLocationService::onLocationChanged]")
            // Cases:
            // 1. There is no last location -> update is sent
            // 2. There is last location:
            //    2.1 Enough distance -> good update
            //    2.2 Not enough distance -> no update is sent
            if (lastLocation != null) {
                Timber.i("[NativeLocationService::internalLocationListener]: last location")
                // Example with meters 50: a fix 30 m from the anchor is dropped and the anchor
                // stays put. A later fix 55 m away is reported and becomes the new anchor.
                val distance = location.distanceTo(lastLocation!!)
                if (distance >= meters) {
                    Timber.i("[NativeLocationService::internalLocationListener]: last location and enough distance ($distance)")
                    // Speed is Location's own value in metres per second, passed on as is.
                    listener.onLocationChanged(location.speed, location.latitude, location.longitude)
                    lastLocation = location
                } else {
                    Timber.i("[NativeLocationService::internalLocationListener]: last location not enough distance ($distance)")
                }
            } else {
                Timber.i("[NativeLocationService::internalLocationListener]: no last location")
                listener.onLocationChanged(location.speed, location.latitude, location.longitude)
                lastLocation = location
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            // No-op
        }

        override fun onProviderEnabled(provider: String) {
            // No-op
        }

        override fun onProviderDisabled(provider: String) {
            // No-op
        }
    }
}
