/*
 * Keeps the user's beacon live on the /beacon namespace. join registers the beacon_update_meters
 * handler and connects. On each connect, onConnect parses the beacon's start and end dates, arms a
 * java.util.Timer that calls beacon_expired at the end time, and sends join_beacon with the user's
 * id, name, position and battery. updateLocation then sends position_update only after the user
 * has moved at least updateMeters from the last sent point; that threshold starts at a default and
 * the server can replace it.
 */
package com.drareza.service.websocket.namespaces

import com.drareza.Constant
import com.drareza.model.entity.Location
import com.drareza.model.entity.User
import com.drareza.util.Dater
import com.drareza.util.round
import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.socket.client.Socket

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import timber.log.Timber

class BeaconWebSocketNamespace(var user:User, namespaceListener:AbstractWebSocketNamespace.NamespaceListener?) : AbstractWebSocketNamespace(namespaceListener){

    companion object {
        val NAMESPACE = "/beacon"
    }

    private var timer: Timer? = null

    var listener:BeaconWebSocketNamespaceListener? = null

    /**
     * Milliseconds from now until the beacon ends; for example, an end of 10:05:00 UTC checked at
     * 10:00:00 UTC gives 300000.
     */
    private var expirationTimerDelay:Long = 0L

    /**
     * Point of the last position_update sent; null until the first updateLocation call.
     */
    private var lastWebsocketLocation:Location? = null

    private var updateMeters:Double = Constant.WEBSOCKET_UPDATE_METERS_DEFAULT

    interface BeaconWebSocketNamespaceListener {
        fun beacon_enabled()
        fun beacon_expired()
    }

    override fun join(socketMaster: Socket) {
        createSocket(socketMaster)?.let {
            // beacon_enabled fires even when the payload is empty or not a Number; a bad payload
            // keeps the previous threshold and is recorded in Crashlytics.
            it.on("beacon_update_meters") { os ->
                if(os.isNotEmpty()) {
                    Timber.i("[BeaconWebSocketNamespace::join@beacon_update_meters]: ${os[0]}")
                    try {
                        updateMeters = (os[0] as Number).toDouble()
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                listener?.beacon_enabled()
            }
            it.connect()
        }
    }

    override fun onConnect() {
        Timber.i("[BeaconWebSocketNamespace::onConnect]: ${user?.latitude}, ${user?.longitude}")
        // Verifica, se a data de creação do beacon não é nula, cria a data a partir da string corrente
        user.beacon?.let {
            if(it.dateCreationString != null && it.dateEndString != null) {
                it.dateCreation = Dater.createDate(it.dateCreationString!!)
                it.dateEnd = Dater.createDate(it.dateEndString!!)
                val dateUTC = Dater.currentDateUTC
                it.dateEnd?.let { dateEnd ->
                    expirationTimerDelay = dateEnd.time-dateUTC.time
                    // let is inline, so this return leaves onConnect itself: a beacon that has
                    // already ended arms no timer and sends no join_beacon.
                    if(expirationTimerDelay < 0) {
                        val msg = "Beacon expiration time is negative: Local date = ${Dater.currentDateUTC.time} Date creation = ${user?.beacon?.dateCreation?.time}; Date end = ${user?.beacon?.dateEnd?.time}; User = ${user.id}"
                        FirebaseCrashlytics.getInstance().recordException(Throwable(msg))
                        return
                    }
                    runTimer()
                }
            }
        }

        // Also reached when the beacon or either date string is null; if the beacon or its url is
        // null, put with a null value leaves travel_group_id out of the JSON.
        val json = JSONObject()
        json.put("travel_group_id", user.beacon?.url)
        json.put("id", user.id.toString())
        json.put("name", user.name)
        json.put("latitude", user.latitude.round(6).toString())
        json.put("longitude", user.longitude.round(6).toString())
        json.put("battery",user.batteryLevel.toString())
        emit("join_beacon", json)
    }

    override fun onDisconnect() {
        Timber.i("[BeaconWebSocketNamespace::onDisconnect]")
    }

    override fun onError() {
        Timber.i("[BeaconWebSocketNamespace::onError]")
    }

    override fun getName(): String {
        return NAMESPACE
    }

    fun updateLocation(user:User){
        Timber.i("[BeaconWebSocketNamespace::updateLocation]: ${user.latitude}, ${user.longitude}")

        val currentLocation = Location(user.latitude, user.longitude)
        // On the first call the reference becomes the current point, so distance is 0 and nothing
        // is sent unless updateMeters is 0 or less.
        if(lastWebsocketLocation == null){
            lastWebsocketLocation = currentLocation
        }
        val distance = lastWebsocketLocation!!.distance(currentLocation)
        // For example, with updateMeters 50, a 30 m move sends nothing and keeps the old point; a
        // further move to 55 m from it sends and resets the point.
        if(distance >= updateMeters) {
            lastWebsocketLocation = currentLocation
            val json = JSONObject()
            json.put("id", user.id.toString())
            json.put("travel_group_id", user.beacon?.url)
            json.put("name", user.name)
            json.put("latitude", user.latitude.round(6).toString())
            json.put("longitude", user.longitude.round(6).toString())
            emit("position_update", json)
        }
    }

    private fun runTimer(){
        Timber.i("[BeaconWebSocketNamespace::runTimer]: $expirationTimerDelay" )

        try{
            // Cancelling the previous timer keeps a reconnect, which runs onConnect again, from
            // leaving two expirations pending.
            timer?.cancel()
            timer?.purge()
        }catch (e:IllegalStateException){
            Timber.i("[BeaconWebSocketNamespace::startTimer]: timer is already cancelled/stopped.")
        }

        timer = Timer()
        timer?.schedule(object : TimerTask(){
            override fun run() {
                // Runs on the Timer's own background thread, not on the thread that called
                // onConnect.
                listener?.beacon_expired()
            }
        }, expirationTimerDelay)
    }

}
