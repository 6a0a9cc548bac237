/*
 * A bound Android Service that passes location and sensor readings on to a single EctsListener. It
 * can also run as a foreground service with a notification. A client binds, gets the service from
 * EctsServiceBinder, sets listener, then calls startLocation and startSensor. Readings from
 * NativeLocationService and SensorService then reach the listener. setMode moves the service to
 * the foreground when the UI leaves and stops it when the UI returns. onDestroy ends both updates
 * and calls stop(), which kills the process a second later if a session token is stored.
 */
package com.drareza.service.ects

import android.app.ActivityManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.drareza.Constant
import com.drareza.R
import com.drareza.service.ILocationService
import com.drareza.service.IPreferencesService
import com.drareza.service.Injection
import com.drareza.service.NativeLocationService
import com.drareza.service.SensorService
import com.drareza.view.activity.MainActivity

import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

/**
 * Implements both listener interfaces so the service can register itself. Only the sensor path
 * registers this; the location path uses an anonymous object.
 */
class EctsService : ILocationService.LocationChangeListener, SensorService.SensorServiceListener, Service() {

    private val binder : Binder = EctsServiceBinder()

    /**
     * Created on the first startSensor and reused on later starts, so stopSensor followed by
     * startSensor restarts the same instance.
     */
    var sensorService : SensorService? = null
    var locationService : ILocationService? = null
    /**
     * Only one receiver is held. While it is null, readings are dropped.
     */
    var listener : EctsListener? = null

    interface EctsListener {
        fun onLocationChanged(speed : Float, latitude : Double, longitude : Double);
        fun onSensorChanged(x : Double, y : Double, z : Double);
        fun onStartForeground()
    }

    companion object {
        val ECTS_SERVICE_MODE_BACKGROUND = 0
        val ECTS_SERVICE_MODE_FOREGROUND = 1
    }

    inner class EctsServiceBinder: Binder() {
        fun getService(): EctsService {
            return this@EctsService
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("[EctsService::onDestroy]")
        // Location and sensor updates end with the service, whether or not stop() kills the
        // process.
        stopLocation()
        stopSensor()
        stop()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("[EctsService::onStartCommand]")
        // "ok" only logs. "ko" removes the notification, stops the service and returns
        // START_STICKY. A null intent or any other action returns START_NOT_STICKY.
        if ( intent?.action == "ok" ) {
            Timber.i("[EctsService::onStartCommand] OK")
        } else if ( intent?.action == "ko" ) {
            Timber.i("[EctsService::onStartCommand] KO")
            stopForeground(true)
            stopSelf()
            return START_STICKY
        }
        return START_NOT_STICKY
    }

    fun stop() {
        Timber.i("[EctsService::stop]")
        stopSelf()
        stopForeground(true)
        if ( this.hasLoggedUser() ) {
            // Kill the app process one second later while a user is logged in
            Timer("timer").schedule(object : TimerTask() {
                override fun run() {
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }, 1000)
        }
    }

    private fun providePreferences() : IPreferencesService? {
        return Injection.injectPreferences()
    }

    private fun hasLoggedUser() : Boolean {
        val preferencesService = this.providePreferences()
        // A null or empty token counts as no logged-in user, and so does a null preferences
        // service, so stop() then skips the kill.
        val token = preferencesService?.readString(Constant.PREFERENCE_TOKEN)
        return ( token != null && token.isNotEmpty() )
    }

    fun setMode(mode : Int) {
        // BACKGROUND means the UI has gone, so the service tries to go foreground. FOREGROUND
        // means the UI is back, so the notification is removed and the service stops. Any other
        // value does nothing.
        if ( mode == ECTS_SERVICE_MODE_BACKGROUND ) {
            startForeground()
        } else if ( mode == ECTS_SERVICE_MODE_FOREGROUND ) {
            stopForeground()
        }
    }

    private fun startForeground() {
        Timber.i("[EctsService::startForeground]: Is App In Foreground = " + this.isAppInForeground())
        // Skipped while any process of this package is still in the foreground. 200 is the
        // notification id passed to startForeground.
        if ( !this.isAppInForeground() ) {
            Timber.i("[EctsService::startForeground]: startForeground")
            startForeground(200, this.getNotification())
        }
    }

    private fun stopForeground() {
        Timber.i("[EctsService::stopForeground]")
        stopForeground(true)
        stopSelf()
    }

    fun stopLocation() {
        Timber.i("[EctsService::stopLocation]")
        this.locationService?.stop()
    }

    fun startLocation() {
        Timber.i("[EctsService::startLocation]")
        // An existing location service is reused, so repeated calls start the same instance again.
        if ( this.locationService == null ) {
            this.locationService = NativeLocationService.with(applicationContext)
        }
        // Registers an anonymous listener rather than this. It forwards to listener exactly as
        // onLocationChanged does.
        this.locationService?.start(object : ILocationService.LocationChangeListener {
            override fun onLocationChanged(speed : Float, latitude : Double, longitude : Double) {
                Timber.i("[EctsService::startLocation@onLocationChanged]")
                listener?.onLocationChanged(speed, latitude, longitude)
            }
        })
    }

    fun startSensor() {
        Timber.i("[EctsService::startSensor]")
        if ( this.sensorService == null ) {
            this.sensorService = SensorService.with(applicationContext)
        }
        // The service registers itself before start, so the first reading already reaches
        // onSensorChanged.
        this.sensorService?.listener(this)
        this.sensorService?.start();
    }

    fun stopSensor() {
        Timber.i("[EctsService::stopSensor]")
        this.sensorService?.stop();
    }

    override fun onLocationChanged(speed : Float, latitude : Double, longitude : Double) {
        this.listener?.onLocationChanged(speed, latitude, longitude)
    }

    override fun onSensorChanged(x: Double, y: Double, z: Double) {
        this.listener?.onSensorChanged(x, y, z)
    }

    private fun getNotification() : Notification {
        var channelId = Constant.CHANNEL_NOTIFICATION_DEFAULT
        // Below Android O the channel id is replaced, because notification channels only exist
        // from O onward.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            channelId = ""
        }
        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentText("Servicio activo")
            .setWhen(System.currentTimeMillis())
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // Tapping the notification opens MainActivity. It uses request code 200 and no
        // PendingIntent flags.
        builder.setContentIntent(PendingIntent.getActivity(applicationContext, 200, notificationIntent, 0))
        return builder.build()
    }

    fun isAppInForeground(): Boolean {
        var result = false
        // Returns false if the ActivityManager or the process list is unavailable.
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager? ?: return false
        val runningProcess = activityManager.runningAppProcesses ?: return false
        for (process in runningProcess) {
            // Returns true only for a process named like the package with IMPORTANCE_FOREGROUND. A
            // process reported as IMPORTANCE_VISIBLE, for example, gives false.
            if (process.processName == packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                result = true
                break
            }
        }
        return result
    }

}
