/*
 * start registers a listener for battery level changes; stop ends them.
 */
package com.drareza.service

interface IBatteryService {

    fun start(batteryChangeListener: BatteryChangeListener)

    fun stop()

    interface BatteryChangeListener {

        fun onBatteryChange(level: Int)

    }

}
