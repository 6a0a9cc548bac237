/*
 * Declares a websocket service that owns one shared connection and a registry of named namespaces
 * carried over it. Callers set the endpoint, connect, then create, join, leave or look up
 * namespaces by name.
 */
package com.drareza.service.websocket

import com.drareza.service.websocket.namespaces.AbstractWebSocketNamespace

interface IWebsocketService {
    fun setEndpoint(endpoint: String)
    fun connect(listener: ConnectionListener? = null)
    fun disconnect()
    fun isConnected(): Boolean
    fun disconnectNamespace(namespaceName: String)
    fun connectNamespace(namespace: String)

    /**
     * Registers a namespace under its name; joinNamespace also attaches it to the live connection.
     */
    fun createNamespace(namespace: AbstractWebSocketNamespace, listener: AbstractWebSocketNamespace.NamespaceListener? = null): AbstractWebSocketNamespace
    fun joinNamespace(namespace: AbstractWebSocketNamespace, listener: AbstractWebSocketNamespace.NamespaceListener? = null): AbstractWebSocketNamespace?
    fun getNamespace(namespace: String): AbstractWebSocketNamespace?
    fun exitNamespace(namespace: String)


    /**
     * Callbacks for the shared connection's lifecycle events.
     */
    interface ConnectionListener {
        fun onConnect()
        fun onError()
        fun onClose()
    }
}
