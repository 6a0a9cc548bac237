/*
 * Starts and stops delivery of a boolean network status to a listener.
 */
package com.drareza.service

interface INetworkService {
    interface OnNetworkChangeListener {
        fun onNetworkChange(status: Boolean)
    }

    fun start(onNetworkChange: OnNetworkChangeListener)
    fun stop()
}
