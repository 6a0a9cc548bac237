/*
 * Joins the /travel_group namespace with the user's token in the query, turns server events about
 * members into GroupMember callbacks on groupListener, and throttles the user's own position
 * updates. join must run first: it creates the socket with the token query, registers the four
 * member handlers and travel_group_update_meters, then connects. Every member event whose id
 * equals the current user's id is dropped, so the listener hears only about other members.
 * updateLocation sends travel_group_user_position_update once the user has moved updateMeters from
 * the last sent point.
 */
package com.drareza.service.websocket.namespaces

import com.drareza.Constant
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.TravelGroupUser
import com.drareza.model.entity.User

import io.socket.client.Socket

import org.json.JSONObject

import timber.log.Timber

class GroupWebSocketNamespace(var user:User, namespaceListener:AbstractWebSocketNamespace.NamespaceListener?) : AbstractWebSocketNamespace(namespaceListener) {

    companion object {
        val NAMESPACE = "/travel_group"
    }

    interface GroupWebSocketNamespaceListener {
        fun travel_group_connected_users(members:List<GroupMember>)
        fun travel_group_user_connected(member:GroupMember)
        fun travel_group_user_disconnected(member:GroupMember)
        fun travel_group_user_position_updated(member:GroupMember)
    }

    var groupListener: GroupWebSocketNamespaceListener? = null

    private var lastWebsocketLocation: Location? = null

    private var updateMeters:Double = Constant.WEBSOCKET_UPDATE_METERS_DEFAULT

    override fun onConnect() {
        Timber.i("[GroupWebSocketNamespace::onConnect]")
    }

    override fun onError() {
        Timber.i("[GroupWebSocketNamespace::onError]")
    }

    override fun onDisconnect() {
        Timber.i("[GroupWebSocketNamespace::onDisconnect]")
    }

    override fun getName(): String {
        return NAMESPACE
    }

    /**
     * Produces the query string "token=<user.token>" that join passes to createSocket.
     */
    private fun createConnectionParameters():String {
        val travelGroupUser = TravelGroupUser.Builder.createFromUser(user)
        val json = TravelGroupUser.Builder.toJson(travelGroupUser)
        val jsonObj = JSONObject()
        jsonObj.put("token", user.token)
        return "token=${user.token}"
    }

    override fun join(socketMaster: Socket) {
        val query = createConnectionParameters()
        createSocket(socketMaster, query)?.let {
            // An empty payload still notifies the listener, with an empty list.
            it.on("travel_group_connected_users") { os ->
                var members = ArrayList<GroupMember>()
                Timber.i("[GroupWebSocketNamespace::join@travel_group_connected_users] Data = ${os[0]}")
                if(os.size > 0) {
                    members = GroupMember.fromJsonArray(os[0].toString())
                    val invalidMembers = ArrayList<GroupMember>()
                    for(member in members){
                        // For example, members with ids 3, 7 and 3 and a user id of 3 leave only 7
                        // in the list.
                        if(member.id == this.user.id){
                            invalidMembers.add(member)
                        }
                    }
                    members.removeAll(invalidMembers)
                }
                groupListener?.travel_group_connected_users(members)
            }
            it.on("travel_group_user_connected") { os ->
                if(os.isNotEmpty()){
                    val member = GroupMember.fromJson(os[0].toString())
                    if(member.id != this.user.id) {
                        groupListener?.travel_group_user_connected(member)
                    }
                }
            }
            it.on("travel_group_user_disconnected") { os ->
                if(os.isNotEmpty()){
                    val member = GroupMember.fromJson(os[0].toString())
                    if(member.id != this.user.id) {
                        groupListener?.travel_group_user_disconnected(member)
                    }
                }
            }
            it.on("travel_group_user_position_updated") { os ->
                if(os.isNotEmpty()){
                    val member = GroupMember.fromJson(os[0].toString())
                    if(member.id != this.user.id) {
                        groupListener?.travel_group_user_position_updated(member)
                    }
                }
            }
            // A threshold change from the server also sends a fresh travel_group_join_group built
            // from the current user, before the new threshold is stored; nothing is sent if
            // createFromUser returns null.
            it.on("travel_group_update_meters") { os ->
                TravelGroupUser.Builder.createFromUser(this.user)?.let{ travelGroupUser ->
                    emit("travel_group_join_group", TravelGroupUser.Builder.toJson(travelGroupUser))
                }
                if(os.isNotEmpty()) {
                    // A first argument that is not a Number makes this cast throw
                    // ClassCastException.
                    updateMeters = (os[0] as Number).toDouble()
                }
            }
            it.connect()
        }
    }

    /**
     * The first call only records the point, since distance is 0. After that, with updateMeters
     * 20, a 25 m move from the last sent point sends one update and makes the new point the
     * reference.
     */
    fun updateLocation(user:User){
        val currentLocation = Location(user.latitude, user.longitude)
        if(lastWebsocketLocation == null){
            lastWebsocketLocation = currentLocation
        }
        val distance = lastWebsocketLocation!!.distance(currentLocation)
        if(distance >= updateMeters) {
            lastWebsocketLocation = currentLocation
            TravelGroupUser.Builder.createFromUser(user)?.let{ travelGroupUser ->
                val json = TravelGroupUser.Builder.toJson(travelGroupUser)
                emit("travel_group_user_position_update", json)
            }
        }
    }
}
