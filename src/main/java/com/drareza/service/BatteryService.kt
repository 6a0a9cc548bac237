package com.drareza.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Registers for sticky battery broadcasts and reports level changes only, not every broadcast.
 */
class BatteryService(private val context: Context) : IBatteryService {

    // <editor-fold desc="Variables">

    private var batteryLevel = 0
    var batteryChangeListener: IBatteryService.BatteryChangeListener? = null

    // </editor-fold>

    // <editor-fold desc="IBatteryService">

    override fun start(batteryChangeListener: IBatteryService.BatteryChangeListener) {
        this.batteryChangeListener = batteryChangeListener
        // ACTION_BATTERY_CHANGED is sticky, so the current level is delivered right after
        // registration; the level kept from an earlier start is dropped so it reaches this
        // listener.
        batteryLevel = 0
        context.registerReceiver(internalBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun stop() {
        // unregisterReceiver throws if stop runs without a prior start or runs twice; that is
        // recorded instead of crashing.
        try {
            context.unregisterReceiver(internalBroadcastReceiver)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    // </editor-fold>

    // <editor-fold desc="Auxiliary">

    private val internalBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(ctxt: Context, intent: Intent) {
            // A missing level extra reads as 0, the same as the initial batteryLevel, so no change
            // is reported for it.
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
            // Repeated broadcasts with an unchanged level are dropped; only a new value reaches
            // the listener.
            if (level != batteryLevel) {
                batteryLevel = level
                batteryChangeListener?.onBatteryChange(level)
            }
        }

    }

    // </editor-fold>

    // <editor-fold desc="Static Methods">

    companion object {

        /**
         * Throws UninitializedPropertyAccessException if createInstance has not run first.
         */
        fun getInstance(): BatteryService {
            return batteryServiceInstance
        }

        fun createInstance(context: Context) {
            batteryServiceInstance = BatteryService(context)
        }

        // <editor-fold desc="Variables">

        lateinit var batteryServiceInstance: BatteryService

        // </editor-fold>
    }

    // </editor-fold>

}
