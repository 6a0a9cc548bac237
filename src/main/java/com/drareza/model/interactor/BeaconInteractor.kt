/*
 * Turns the user's beacon on or off through the beacon repository and keeps the cached user and
 * the beacon websocket namespace in step with the outcome. On success, enabling attaches the
 * returned beacon to UserInteractor's cached user, hands that user to the namespace and connects
 * it. Disabling clears the beacon and disconnects the namespace. A failure with
 * Constant.ERROR_NOT_REACHABLE goes to onNotReachable, and any other code goes to onError.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.model.repository.IBeaconRepository
import com.drareza.service.websocket.IWebsocketService
import com.drareza.service.websocket.namespaces.BeaconWebSocketNamespace

class BeaconInteractor(
    private val beaconRepository: IBeaconRepository?,
    private val websocketService: IWebsocketService?
) {
    companion object Cache {

    }

    interface GenericListener {
        fun onNotReachable()
        fun onParseError()
        fun onError(code: Int, message: String)
    }

    interface BeaconEnableListener : GenericListener {
        fun onBeaconEnableSuccess()
    }

    interface BeaconDisableListener : GenericListener {
        fun onBeaconDisableSuccess()
    }

    fun enableBeacon(hours: Int, listener: BeaconEnableListener?) {
        // UserInteractor.Cache.user must be non-null when this success callback runs, because it
        // is passed with !!. It is set on the namespace before connectNamespace is called.
        beaconRepository?.enableBeacon(hours, { beacon ->
            UserInteractor.Cache.user?.beacon = beacon
            (websocketService?.getNamespace(BeaconWebSocketNamespace.NAMESPACE) as BeaconWebSocketNamespace?)?.user = UserInteractor.Cache.user!!
            websocketService?.connectNamespace(BeaconWebSocketNamespace.NAMESPACE)

            listener?.onBeaconEnableSuccess()
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener?.onNotReachable()
            } else {
                listener?.onError(code, message)
            }
        })
    }

    fun disableBeacon(listener: BeaconDisableListener?) {
        beaconRepository?.disableBeacon({ // When success and the beacon is properly disabled
            UserInteractor.Cache.user?.beacon = null
            websocketService?.disconnectNamespace(BeaconWebSocketNamespace.NAMESPACE)

            listener?.onBeaconDisableSuccess()
        }, { code, message ->
            if (code == Constant.ERROR_NOT_REACHABLE) {
                listener?.onNotReachable()
            } else {
                listener?.onError(code, message)
            }
        })
    }
}
