/*
 * Application class that, at startup, registers itself for activity lifecycle callbacks and
 * initialises Injection. On Android O and later it also creates three high-importance notification
 * channels, each with its own raw sound resource. It counts activities that are started and not
 * yet stopped. From that count it keeps the isInBackground and fromBackground flags in the
 * companion object for the rest of the process. A configuration change is left out, so a rotation
 * does not flip them.
 */
package com.drareza.view

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.multidex.MultiDex

import com.drareza.Constant
import com.drareza.service.Injection

import timber.log.Timber

class App : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities started and not yet stopped. Zero means none is visible.
     */
    var activityReferences = 0
    /**
     * Copied from the activity being stopped, so the start of its recreated instance can tell that
     * the stop was only a configuration change.
     */
    var isChangingConfiguration: Boolean = false

    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(this)

        Injection.init(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            createNotificationChannels(notificationManager)
        }

    }

    /**
     * Returns the default channel id, which onCreate ignores. If a channel with an id already
     * exists, only some of its fields can change, such as its name. The sound and lights set here
     * stay as first created.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels(notificationManager: NotificationManager): String {
        Timber.i("[App::createNotificationChannel]")
        notificationManager.createNotificationChannels(
            listOf(
                createChannel(Constant.CHANNEL_NOTIFICATION_DEFAULT, "Gas Biker Channel", "notification"),
                createChannel(Constant.CHANNEL_NOTIFICATION_ACCIDENT, "Gas Biker Channel Accident", "accident"),
                createChannel(Constant.CHANNEL_NOTIFICATION_ACCIDENT_DETECTED, "Gas Biker Channel Accident Detected", "alarm")
            )
        )
        return Constant.CHANNEL_NOTIFICATION_DEFAULT
    }

    private fun createChannel(channelId: String, channelName: String, sound: String): NotificationChannel{
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.lightColor = Color.RED
        channel.setShowBadge(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setSound(Uri.parse("android.resource://$packageName/raw/$sound"),
                AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build())
        return channel
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs after super.attachBaseContext so the base context is set before MultiDex loads
        // further dex files.
        MultiDex.install(this)
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {
        // On the first start the count goes from 0 to 1, the app counts as in the foreground, and
        // fromBackground is set. On a rotation the stop takes the count from 1 to 0 with
        // isChangingConfiguration true, and the restart goes back to 1 with the flag still true.
        // Neither step changes the state.
        if (++activityReferences == 1 && !isChangingConfiguration) {
            isInBackground = false
            fromBackground = true
            Timber.i("[App::onActivityStarted]: In background = False")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        isChangingConfiguration = activity.isChangingConfigurations
        // fromBackground is cleared on every stop, so it stays true only from a return to the
        // foreground until the next time any activity stops.
        if (--activityReferences == 0 && !isChangingConfiguration) {
            isInBackground = true
            Timber.i("[App::onActivityStarted]: In background = True")
        }
        fromBackground = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }


    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }


    override fun onActivityDestroyed(activity: Activity) {

    }

    companion object {

        /**
         * Process-wide flags written only by the lifecycle callbacks above.
         */
        var isInBackground = false
        var fromBackground = false
    }
}
