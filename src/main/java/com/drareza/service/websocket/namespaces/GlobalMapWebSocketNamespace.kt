/*
 * Connects the /global_map namespace on the master socket: join creates the socket, registers an
 * added_alert handler and connects, while that handler and the connect, error and disconnect hooks
 * do nothing.
 */
package com.drareza.service.websocket.namespaces

import io.socket.client.Socket

import timber.log.Timber

class GlobalMapWebSocketNamespace(namespaceListener: AbstractWebSocketNamespace.NamespaceListener?) : AbstractWebSocketNamespace(namespaceListener){

    companion object {
        val NAMESPACE = "/global_map"
    }

    override fun onConnect() {

    }

    override fun onError() {

    }

    override fun onDisconnect() {

    }

    override fun join(socketMaster: Socket) {
        createSocket(socketMaster)?.let {
            Timber.i("[GlobalMapWebSocketNamespace::join@createSocket]")
            it.on("added_alert") { data ->

            }
            it.connect()
        }
    }

    override fun getName(): String {
        return NAMESPACE
    }
}
