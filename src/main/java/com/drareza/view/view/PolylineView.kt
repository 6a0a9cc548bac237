/*
 * Draws one fixed line on a Mapbox map when constructed and keeps the handle so that remove can
 * take it off again. Width is passed through as given, while color is read as a colour resource id
 * and resolved through ContextCompat.
 */
package com.drareza.view.view

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

data class PolylineView(
    val context: Context,
    val map: MapboxMap,
    val coordinates: List<LatLng>,
    var size: Float,
    var color: Int
) {

    /**
     * Handle returned by addPolyline; it is the only state remove uses.
     */
    private var polyline: Polyline? = null

    init {
        polyline = map.addPolyline(
            PolylineOptions()
                .width(size)
                .color(ContextCompat.getColor(context, color))
                .apply {
                    // Each point is rebuilt from latitude and longitude alone, so any altitude on
                    // the input points is not carried over.
                    coordinates.forEach {
                        add(LatLng(it.latitude, it.longitude))
                    }
                }
        )
    }

    fun remove() {
        polyline?.remove()
    }

}
