/*
 * Places route stops, tracks and single markers on a caller-given MapboxMap, and keeps
 * group-member markers in step on two shared maps, the main and the navigation one. The stop,
 * track and marker helpers only build MarkerView or PolylineView objects, and give back an empty
 * list or null when the context or map is missing. Group-member events go through
 * getOrCreateGroupMemberMain and getOrCreateGroupMemberNavigation. These look the member up by id
 * in that map's cache, or create and cache a marker, before the event's change is applied. mainMap
 * and navigationMap must be set first, or those calls do nothing for that map.
 */
package com.drareza.util

import android.app.Activity
import android.content.Context
import com.drareza.R
import com.drareza.model.entity.GroupMember
import com.drareza.model.entity.Location
import com.drareza.model.entity.MarkerType
import com.drareza.model.entity.Point
import com.drareza.model.entity.Route
import com.drareza.view.view.MarkerView
import com.drareza.view.view.PolylineView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import timber.log.Timber
import java.util.HashMap

object MapboxUtils {
    /**
     * Assigned from outside. While it is null, every main-map group-member call is skipped and its
     * completion never runs.
     */
    var mainMap: MapboxMap? = null
    var navigationMap: MapboxMap? = null

    /**
     * Member id to marker, with at most one marker per member per map. Only internalCreateMarker
     * adds entries, and only clearGroupMembers empties the cache.
     */
    var mainMapGroupMarkers: HashMap<Int, MarkerView> = hashMapOf()
    var navigationMapGroupMarkers: HashMap<Int, MarkerView> = hashMapOf()
    /**
     * Passed to each group-member MarkerView built by showMarker(member), so a change only affects
     * markers created afterwards.
     */
    var groupMemberMarkerSize = 60

    fun showStops(
            context: Context?,
            map: MapboxMap?,
            route: Route,
            showStart: Boolean = true
    ): ArrayList<MarkerView> {
        // A missing context or map is logged, and no markers are made.
        if (context == null || map == null) {
            Timber.e("[MapboxUtils::showStops]: Context or map is null")
            return arrayListOf()
        }

        val markers = arrayListOf<MarkerView>()
        route.stops?.let {
            for (stop: Point in it) {
                // START stops are added only when showStart is set. Every other stop type is
                // always added, in the order of route.stops.
                if (stop.type == MarkerType.START) {
                    if (showStart) {
                        val stopMarker = MarkerView(context, map, LatLng(stop.latitude, stop.longitude), stop.title, null, stop.type)
                        markers.add(stopMarker)
                    }
                } else {
                    val stopMarker = MarkerView(context, map, LatLng(stop.latitude, stop.longitude), stop.title, null, stop.type)
                    markers.add(stopMarker)
                }
            }
        }

        // Fallback used only when no stop produced a marker. For example, stops = [START] with
        // showStart = false leaves the list empty, so startPoint is skipped and only endPoint (if
        // present) becomes an END marker.
        if (markers.isEmpty()) {
            route.startPoint?.let {
                if (showStart) {
                    val start = MarkerView(context, map, LatLng(it.latitude, it.longitude), context.getString(R.string.route_start), null, MarkerType.START)
                    markers.add(start)
                }
            }
            route.endPoint?.let {
                val end = MarkerView(context, map, LatLng(it.latitude, it.longitude), context.getString(R.string.route_end), null, MarkerType.END)
                markers.add(end)
            }
        }
        return markers
    }

    fun showTrack(
            context: Context?,
            map: MapboxMap?,
            points: List<Location>,
            color: Int
    ): PolylineView? {
        if (context == null || map == null) {
            return null
        }
        val coords = arrayListOf<LatLng>()
        points.forEach {
            coords.add(LatLng(it.latitude, it.longitude))
        }
        // Uses the same 7f line width as the Route overload below.
        return PolylineView(context, map, coords, 7f, color)
    }

    fun showTrack(
            context: Context?,
            map: MapboxMap?,
            route: Route,
            color: Int
    ): PolylineView? {
        if (context == null || map == null) {
            return null
        }
        val points = arrayListOf<LatLng>()
        route.points.forEach {
            points.add(LatLng(it.latitude, it.longitude))
        }
        return PolylineView(context, map, points, 7f, color)
    }

    fun showMarker(
            context: Context?,
            map: MapboxMap?,
            type: MarkerType,
            title: String,
            latitude: Double,
            longitude: Double
    ): MarkerView? {
        if (context == null || map == null) {
            return null
        }
        return MarkerView(context, map, LatLng(latitude, longitude), title, null, type)
    }

    fun showMarker(
            context: Context?,
            map: MapboxMap?,
            member: GroupMember
    ): MarkerView? {
        if (context == null || map == null) {
            return null
        }
        // Unlike the other overload, this passes the member and groupMemberMarkerSize to the
        // marker, and always uses the GROUP_MEMBER type.
        return MarkerView(context, map, LatLng(member.latitude, member.longitude), member.name, null, MarkerType.GROUP_MEMBER, member, groupMemberMarkerSize)
    }

    fun zoomToRoute(map: MapboxMap?, route: Route) {
        if (map == null) {
            Timber.e("[MapboxUtils::zoomToRoute]: Map not created")
            return
        }
        // The bounds cover every route point, so the camera frames the whole route with 50 px
        // padding over 1000 ms.
        val latLngBuilder = LatLngBounds.Builder()
        route.points.forEach {
            latLngBuilder.include(LatLng(it.latitude, it.longitude))
        }
        // build() throws InvalidLatLngBoundsException when the route has too few points, for
        // instance none. The exception is caught and logged, and the camera stays where it was.
        try {
            map.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), 50), 1000)
        } catch (e: InvalidLatLngBoundsException) {
            Timber.e("[MapFragment::zoomToRoute]: no points were found for route ${route.id}")
        }
    }

    fun zoomToLocation(map: MapboxMap?, location: Location, cameraZoom: Double) {
        if (map == null) {
            Timber.e("[MapboxUtils::zoomToRoute]: Map not created")
            return
        }
        // Jumps straight to the location without animation, unlike the easing in zoomToRoute.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), cameraZoom))
    }

    fun connectGroupMember(activity: Activity, member: GroupMember) {
        // Activity.runOnUiThread runs at once when already on the UI thread, so the nested post in
        // internalCreateMarker runs immediately here.
        activity.runOnUiThread {
            getOrCreateGroupMemberMain(activity, member) {
                // A member without a cached marker gets one created first. A cached one (e.g. made
                // from the group's member list) goes to where the member connected from; moving
                // also marks it connected.
                it?.move(LatLng(member.latitude, member.longitude))
            }
            getOrCreateGroupMemberNavigation(activity, member) {
                it?.move(LatLng(member.latitude, member.longitude))
            }
        }
    }

    fun disconnectGroupMember(activity: Activity, member: GroupMember) {
        activity.runOnUiThread {
            getOrCreateGroupMemberMain(activity, member) {
                // Only the marker type changes; position and cache entry stay. A member without a
                // cached marker gets one created first, then marked disconnected.
                it?.changeType(MarkerType.GROUP_MEMBER_DISCONNECTED)
            }
            getOrCreateGroupMemberNavigation(activity, member) {
                it?.changeType(MarkerType.GROUP_MEMBER_DISCONNECTED)
            }
        }
    }

    fun moveGroupMember(activity: Activity, member: GroupMember) {
        // Same steps as connectGroupMember: fetch or create the marker on each map, then move it
        // to the member's current coordinates.
        activity.runOnUiThread {
            getOrCreateGroupMemberMain(activity, member) {
                it?.move(LatLng(member.latitude, member.longitude))
            }
            getOrCreateGroupMemberNavigation(activity, member) {
                it?.move(LatLng(member.latitude, member.longitude))
            }
        }
    }

    /**
     * Not wrapped in runOnUiThread, since internalCreateMarker posts each creation itself. The
     * empty completions only fill the caches and leave existing markers where they are.
     */
    fun showGroupMembers(activity: Activity, members: List<GroupMember>) {
        for (member in members) {
            getOrCreateGroupMemberMain(activity, member) {}
            getOrCreateGroupMemberNavigation(activity, member) {}
        }
    }

    /**
     * Removes each cached marker from its map before both caches are emptied, so later lookups
     * build new markers instead of reusing removed ones.
     */
    fun clearGroupMembers() {
        mainMapGroupMarkers.forEach {
            it.value?.remove()
        }
        navigationMapGroupMarkers.forEach {
            it.value?.remove()
        }
        navigationMapGroupMarkers.clear()
        mainMapGroupMarkers.clear()
    }

    // Reuses an existing marker, or creates one and caches it by member id. Both the cache check
    // and the creation run on the UI thread, so a marker made meanwhile is reused, not made again.
    private fun internalCreateMarker(
        activity: Activity,
        member: GroupMember,
        map: MapboxMap,
        markerList: HashMap<Int, MarkerView>,
        completion: (MarkerView?) -> Unit
    ) {
        activity.runOnUiThread {
            val marker = markerList[member.id]
                ?: MapboxUtils.showMarker(activity.applicationContext, map, member)?.also { markerList[member.id] = it }
            // Runs after the cache is updated, on the UI thread, with either the reused or the
            // newly made marker.
            completion(marker)
        }
    }

    fun getOrCreateGroupMemberMain(
        activity: Activity,
        member: GroupMember,
        completion: (MarkerView?) -> Unit
    ) {
        // With no main map, nothing is created or cached and the completion is not called.
        mainMap?.let {
            internalCreateMarker(activity, member, it, mainMapGroupMarkers, completion)
        }
    }

    fun getOrCreateGroupMemberNavigation(
        activity: Activity,
        member: GroupMember,
        completion: (MarkerView?) -> Unit
    ) {
        navigationMap?.let {
            internalCreateMarker(activity, member, it, navigationMapGroupMarkers, completion)
        }
    }
}
