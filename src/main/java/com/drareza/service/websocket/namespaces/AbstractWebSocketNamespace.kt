/*
 * Base for socket.io namespace clients. createSocket builds a namespace Socket on the master
 * socket's Manager, routes its connect, error and disconnect events to the abstract hooks, and
 * stores it in socket. Subclasses implement join so that it calls createSocket, adds handlers and
 * connects; until then socket is null, so emit and disconnect do nothing.
 */
package com.drareza.service.websocket.namespaces

import io.socket.client.Manager
import io.socket.client.Socket

import timber.log.Timber

abstract class AbstractWebSocketNamespace(protected val namespaceListener: NamespaceListener?) {

    interface NamespaceListener{
        fun onJoin(namespace:AbstractWebSocketNamespace)
    }

    var socket:Socket? = null

    /**
     * Set only by createSocket; reading it before a join throws
     * UninitializedPropertyAccessException.
     */
    lateinit var socketMaster: Socket

    protected fun createSocket(socketMaster:Socket, params:String? = null):Socket? {
        this.socketMaster = socketMaster

        val options = Manager.Options()
        options.reconnection = true
        // Ten seconds (10 × 1000 ms) between reconnection attempts.
        options.reconnectionDelay = 1000L * 10
        if(params != null){
            options.query = params
            Timber.i("QUERY = ${options.query}")
        }

        this.socket = Socket(this.socketMaster.io(),getName(), options)
        this.socket?.let {
            it.on(Socket.EVENT_CONNECT) {
                // The listener hears of the join before the subclass hook runs, on each
                // EVENT_CONNECT.
                namespaceListener?.onJoin(this)
                onConnect()
            }
            it.on(Socket.EVENT_CONNECT_ERROR) {
                onError()
            }
            it.on(Socket.EVENT_ERROR) {
                onError()
            }
            it.on(Socket.EVENT_DISCONNECT) {
                onDisconnect()
            }
        }

        return this.socket
    }

    abstract fun onConnect()

    abstract fun onError()

    abstract fun onDisconnect()

    abstract fun join(socketMaster: Socket)

    fun emit(event:String, data:Any?){
        this.socket?.let {
            Timber.i("[AbstractWebSocketNamespace::emit]: Event = $event; Data = ${data?.toString()}")
            it.emit(event, data)
        }
    }

    fun disconnect(){
        this.socket?.let {
            it.disconnect()
            it.close()
            // off() with no arguments drops every handler, so a later join registers a fresh set.
            it.off()
        }
    }

    abstract fun getName():String
}
