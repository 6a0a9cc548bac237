/*
 * Implements the websocket service as a singleton over the Socket.IO client. setEndpoint must run
 * before connect, because endpoint is lateinit and reading it unset throws. connect builds a
 * master socket, routes its lifecycle events to the listener, then starts the handshake.
 * Namespaces are kept in a map keyed by name and joined through the master socket. disconnect
 * closes the master and drops every namespace.
 */
package com.drareza.service.websocket

import com.drareza.service.websocket.namespaces.AbstractWebSocketNamespace
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import java.util.TreeMap
import timber.log.Timber

object SocketIOWebsocketService: IWebsocketService {

    /**
     * Replaced on each connect call and null before the first one, so joins attempted earlier do
     * nothing or return null.
     */
    var masterSocket: Socket? = null
    /**
     * Keyed by getName(); it holds at most one namespace per name, because createNamespace exits
     * any previous one first.
     */
    var namespaces : HashMap<String, AbstractWebSocketNamespace> = hashMapOf()
    private lateinit var endpoint: String


    override fun setEndpoint(endpoint: String) {
        this.endpoint = endpoint
    }

    override fun connect(listener: IWebsocketService.ConnectionListener?) {

        createMasterSocket(endpoint)?.let {
            // For each transport the manager opens, a referer header is added to its request
            // headers before the requests go out.
            it.io().on("transport", Emitter.Listener {
                val transport = it[0] as Transport
                transport.on("requestHeaders", Emitter.Listener {
                    val headers: TreeMap<String, List<String>> = it[0] as TreeMap<String, List<String>>
                    headers.put("referer", listOf("dev.service.example"))
                })
            })

            it.on("reconnect") {
                Timber.i("[SocketIOWebsocketService::connect@EVENT_RECONNECT]")
            }.on(Socket.EVENT_DISCONNECT) {
                // A client socket reports a closed or dropped connection as "disconnect", not
                // "close".
                Timber.i("[SocketIOWebsocketService::connect@EVENT_CLOSE]")
                listener?.onClose()
            }.on("connect_error") {
                Timber.i("[SocketIOWebsocketService::connect@EVENT_CONNECT_ERROR]: ${it[0]}")
                // Both connect_error and error call onError, so the listener cannot tell which one
                // fired.
                listener?.onError()
            }.on("error") {
                Timber.i("[SocketIOWebsocketService::connect@EVENT_ERROR]: ${it[0]}")
                listener?.onError()
            }.on("connect") {
                Timber.i("[SocketIOWebsocketService::connect@EVENT_CONNECT]: $it")
                listener?.onConnect()
            }

            // start listening connection handshake
            it.connect()
        }

    }


    private fun createMasterSocket(endpoint: String): Socket? {
        IO.Options().apply {
            reconnection = true
            // Reconnection attempts are spaced 10000 ms, or 10 seconds, apart.
            reconnectionDelay = 10000L
        }.let{
            masterSocket = IO.socket(endpoint, it)
            return masterSocket
        }
    }

    override fun disconnect() {

        // The map is cleared after each namespace is disconnected, so getNamespace returns null
        // for every name afterward.
        masterSocket?.close()

        namespaces.forEach { (_, namespace) ->
            namespace.disconnect()
        }

        namespaces.clear()
    }

    override fun isConnected(): Boolean {
        // Returns false when connect has never built a master socket.
        return masterSocket?.connected() ?: false;
    }


    override fun disconnectNamespace(namespaceName: String) {
        // Unlike exitNamespace, this keeps the entry in the map, so connectNamespace can join it
        // again later.
        namespaces[namespaceName]?.let {
            Timber.i("[SocketIOWebsocketService::disconnectNamespace]: ${it.toString()}")
            it.disconnect()
        }
    }


    override fun connectNamespace(namespace: String) {

        Timber.i("[SocketIOWebsocketService::connectNamespace]: $namespace")

        masterSocket?.let {
            Timber.i("[SocketIOWebsocketService::connectNamespace]: Connecting...")
            // Only a namespace that is already registered is joined; an unknown name does nothing.
            getNamespace(namespace)?.join(it)
        }

    }


    /**
     * Any existing namespace with the same name is disconnected and replaced. The new one is
     * stored but not joined.
     */
    override fun createNamespace(namespace: AbstractWebSocketNamespace, listener: AbstractWebSocketNamespace.NamespaceListener?): AbstractWebSocketNamespace {

        Timber.i("[SocketIOWebsocketService::createNamespace]: ${namespace.getName()}")

        // quit the old namespace
        exitNamespace(namespace.getName())

        // save the new namespace
        namespaces.put(namespace.getName(), namespace)
        return namespace
    }


    /**
     * Returns null without registering anything when there is no master socket; otherwise it
     * registers the namespace and joins it.
     */
    override fun joinNamespace(namespace: AbstractWebSocketNamespace, listener: AbstractWebSocketNamespace.NamespaceListener?): AbstractWebSocketNamespace? {

        Timber.i("[SocketIOWebsocketService::joinNamespace]: ${namespace.getName()}")

        // check if a master socket exists
        val master = masterSocket ?: return null

        Timber.i("[SocketIOWebsocketService::joinNamespace]: Connecting...")

        // join namespace thru master socket connection
        createNamespace(namespace, listener)?.join(master)

        // return the namespace
        return namespace
    }


    override fun getNamespace(namespace: String): AbstractWebSocketNamespace? {
        return namespaces[namespace]
    }


    /**
     * Does nothing for an unknown name; a known one is disconnected before it is removed.
     */
    override fun exitNamespace(namespace: String) {
        // get the namespace
        val ns = namespaces[namespace] ?: return

        Timber.i("[SocketIOWebsocketService::exitNamespace]: $namespace")

        // disconnect it
        ns.disconnect()

        // remove it from the list
        namespaces.remove(namespace)
    }
}
