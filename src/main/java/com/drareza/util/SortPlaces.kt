package com.drareza.util

import com.drareza.model.entity.Location
import com.drareza.model.entity.Point

/**
 * Orders points by ascending distance from the current location, so the nearest one comes first.
 */
class SortPlaces(private val current: Location) : Comparator<Point> {

    /**
     * Both distances are measured again on every comparison, and equal distances compare as 0.
     */
    override fun compare(a: Point, b: Point): Int {
        return current.distance(Location(a.latitude, a.longitude))
            .compareTo(current.distance(Location(b.latitude, b.longitude)))
    }
}
