package com.drareza.model.repository

import com.drareza.model.entity.Travel
import com.drareza.model.entity.TravelPoint
import com.drareza.model.entity.TravelPointStatus

/**
 * Unlike the remote repositories, most calls here return values directly.
 */
interface ITravelRepository {

    /**
     * Returns the current travel
     * @return Travel
     */
    fun getCurrentTravel(): Travel?

    /**
     * Create a new active travel
     * @param id
     */
    fun openTravel(id: Int)

    /**
     * Adds a point to the given travel
     * @param travelId
     * @param speed
     * @param latitude
     * @param longitude
     * @param forces
     */
    fun addPoint(travelId: Int, speed: Float, latitude: Double, longitude: Double, forces: Array<Double>)

    /**
     * Update a list of points to the current travel
     * @param points
     */
    fun updatePoints(points: List<TravelPoint>)

    /**
     * Update status of points of the current travel
     * @param points
     * @param status
     */
    fun updatePointsStatus(points: List<TravelPoint>, status: TravelPointStatus)

    /**
     * Remove all points of the current travel
     */
    fun resetPoints()

    /**
     * Returns the current active travel
     * @param callback
     * @param emptyCallback
     */
    fun getActiveTravel(callback: (travel: Travel) -> Unit, emptyCallback: () -> Unit)

    /**
     * Returns the points of the travel with the given id
     * @param id
     * @return List<TravelPoint>
     */
    fun getAllPointsByTravelId(id: Int): List<TravelPoint>

    /**
     * Returns the points of the travel with the given id
     * @param id
     * @param callback
     */
    fun getAllPointsByTravelId(id: Int, callback: (list: List<TravelPoint>) -> Unit)

    /**
     * Returns all travel points
     * @param callback
     */
    fun getAllPoints(callback: (list: List<TravelPoint>) -> Unit)

    /**
     * Returns the travel points with a specific status
     * @param status
     */
    fun getAllPointsByStatus(status: TravelPointStatus): List<TravelPoint>

    /**
     * Remove travel with specific ID
     * @param travelId
     */
    fun removeTravel(travelId: Int)
}
