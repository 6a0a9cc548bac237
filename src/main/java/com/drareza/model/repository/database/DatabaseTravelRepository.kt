/*
 * Builds Travel and TravelPoint records and hands them to the database object from
 * Injection.injectDatabase(), which does all storing and querying. Times are stamped in whole
 * seconds since the epoch. The first travel the database returns is taken as the current or active
 * one, so after openTravel, getCurrentTravel returns that travel when it is the only one stored.
 * Point reads come in two forms: callback overloads that forward the database's list unchanged,
 * and direct overloads that return it.
 */
package com.drareza.model.repository.database

import com.drareza.model.entity.Travel
import com.drareza.model.entity.TravelPoint
import com.drareza.model.entity.TravelPointStatus
import com.drareza.model.repository.ITravelRepository
import com.drareza.service.Injection
import timber.log.Timber

class DatabaseTravelRepository : ITravelRepository {

    override fun openTravel(id: Int) {
        val travel = Travel().apply {
            this.id = id
            // Integer division turns milliseconds into seconds; a clock reading of 12_345 ms is
            // stored as 12.
            this.time = System.currentTimeMillis() / 1000
        }
        Injection.injectDatabase()
                .saveTravel(travel)
    }

    override fun getCurrentTravel(): Travel? {
        val travels = Injection.injectDatabase()
                .getTravels()
        if (travels.isEmpty()) {
            return null
        }
        // Only the first element is used. Further travels are ignored here without the log line
        // that getActiveTravel writes.
        return travels[0]
    }

    override fun getActiveTravel(callback: (Travel) -> Unit, emptyCallback: () -> Unit) {

        val databaseHandler = { travels: List<Travel> ->
            if (travels.isEmpty()) {
                emptyCallback()
            } else {
                // More than one travel is only logged, and the first travel is still passed to
                // callback.
                if (travels.size > 1) {
                    Timber.i("[DatabaseTravelRepository::getActiveTravel]: Too many travels ${travels.size}")
                }
                callback(travels[0])
            }
        }

        Injection.injectDatabase()
                .getTravels(databaseHandler)
    }

    override fun removeTravel(travelId: Int) {
        Injection.injectDatabase()
                .removeTravel(travelId)
    }

    override fun addPoint(travelId: Int, speed: Float, latitude: Double, longitude: Double, forces: Array<Double>) {
        val point = TravelPoint().apply {
            this.speed = speed
            this.latitude = latitude
            this.longitude = longitude
            // This is the same seconds value as in openTravel, narrowed to Int.
            this.time = (System.currentTimeMillis() / 1000).toInt()
            this.travelId = travelId

            // forces must hold at least three values, read as X, Y and Z. A shorter array throws
            // ArrayIndexOutOfBoundsException before anything is saved.
            this.forceX = forces[0]
            this.forceY = forces[1]
            this.forceZ = forces[2]
        }
        Injection.injectDatabase()
                .savePoint(point)
    }

    override fun getAllPoints(callback: (List<TravelPoint>) -> Unit) {
        // The wrapper adds nothing, so callback receives the list exactly as the database delivers
        // it.
        val databaseHandler = { points: List<TravelPoint> ->
            callback(points)
        }
        Injection.injectDatabase()
                .getPoints(databaseHandler)
    }

    override fun getAllPointsByStatus(status: TravelPointStatus): List<TravelPoint> {
        val points = Injection.injectDatabase()
                .getAllPointsByStatus(status)
        return if (points.isEmpty()) {
            emptyList()
        } else {
            points
        }
    }

    override fun updatePoints(points: List<TravelPoint>) {
        Injection.injectDatabase()
                .updatePoints(points)
    }

    override fun updatePointsStatus(points: List<TravelPoint>, status: TravelPointStatus) {
        Injection.injectDatabase()
                .updatePointsStatus(points, status)
    }

    override fun getAllPointsByTravelId(id: Int, callback: (List<TravelPoint>) -> Unit) {
        val databaseHandler = { points: List<TravelPoint> ->
            callback(points)
        }
        Injection.injectDatabase()
                .getAllPointsByTravel(id, databaseHandler)
    }

    /**
     * This is the direct counterpart of the callback overload above and returns the list itself.
     */
    override fun getAllPointsByTravelId(id: Int): List<TravelPoint> {
        return Injection.injectDatabase()
                .getAllPointsByTravel(id)
    }

    override fun resetPoints() {
        Injection.injectDatabase()
                .resetPoints()
    }

}
