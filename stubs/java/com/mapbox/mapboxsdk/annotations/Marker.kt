// Stand-in for the Mapbox Maps SDK (not served, needs a native renderer): a marker kept on its
// MapboxMap, so a test can read its position, title and icon. Kotlin, so that icon is a property
// only: callers set it inside `marker.apply {}`, where a Java getIcon() would shadow their own
// getIcon().
package com.mapbox.mapboxsdk.annotations

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

class Marker(var position: LatLng?, var icon: Icon?, val title: String?, val snippet: String?) {
    private var mapboxMap: MapboxMap? = null

    fun setMapboxMap(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
    }

    fun remove() {
        mapboxMap?.removeMarker(this)
    }
}
