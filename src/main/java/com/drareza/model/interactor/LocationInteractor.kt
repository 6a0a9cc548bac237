/*
 * Runs a recorded travel from start to finish: it opens the travel, stores location points while
 * on route, pauses the route automatically, and closes the travel with totals and a preview.
 * Readings arrive through locationChanged and forcesChanged. checkRouteStatus decides when a route
 * starts on its own and re-arms a 10-second pause timer. Stored points move through READY, SENDING
 * and SENT and are uploaded in blocks of Constant.TRAVEL_CHECKPOINTS, one block after another.
 * routeStatus, currentTravelId and the startingRoute/stoppingRoute flags are shared by callers,
 * repository callbacks and the timer thread.
 */
package com.drareza.model.interactor

import android.location.Location
import com.drareza.Constant
import com.drareza.model.entity.KpiActionType
import com.drareza.model.entity.RouteStatus
import com.drareza.model.entity.TravelPoint
import com.drareza.model.entity.TravelPointStatus
import com.drareza.model.repository.IRouteRepository
import com.drareza.model.repository.ITravelRepository
import com.drareza.service.MixPanelAnalyticsService
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil
import timber.log.Timber

/**
 * travelRepository keeps the travel and its points with their statuses. routeRepository opens and
 * closes the travel, uploads points and generates the preview, and answers through success and
 * error callbacks.
 */
class LocationInteractor constructor(private val travelRepository: ITravelRepository, private val routeRepository: IRouteRepository) {

    /**
     * Set when the travel is opened or restored by checkCreatedRoute, and cleared once closing
     * succeeds. While it is set, startRoute resumes the route instead of opening a new travel.
     */
    var currentTravelId: Int? = null
    var listener: LocationListener? = null
    /**
     * Blocks a second openTravel request while one is pending. It is set under the instance lock
     * and cleared in both callbacks.
     */
    var startingRoute = false
    /**
     * Same guard for closeTravel in stopRoute, cleared in both of its callbacks.
     */
    var stoppingRoute = false
    /**
     * Counts the fast readings checkRouteStatus ignores before it starts a route on its own. It is
     * 3 at creation and after a stop, and 0 after any startRoute call, so a manual start removes
     * the delay.
     */
    var preventAutoRouteStart = 3
    /**
     * Last x, y, z forces, attached to every point that locationChanged stores.
     */
    private var lastForces: Array<Double> = arrayOf(0.0, 0.0, 0.0)

    /**
     * NONE when no travel runs, ONROUTE while recording and PAUSED after a pause. Points are
     * stored only in ONROUTE.
     */
    internal var routeStatus: RouteStatus = RouteStatus.NONE

    /**
     * Replaced by a new Timer in each checkForPauseRoute call, since a cancelled java.util.Timer
     * cannot schedule more tasks.
     */
    private var timerCheck = Timer()


    val isOnRoute: Boolean get() = routeStatus == RouteStatus.ONROUTE

    val isPaused: Boolean get() = routeStatus == RouteStatus.PAUSED

    val isStopped: Boolean get() = routeStatus == RouteStatus.NONE


// START -------------------------------------------------------------------------------------------------------------

    fun startRoute() {
        Timber.i("[LocationInteractor::startRoute]")

        // Check if travel is already on course
        if (isOnRoute) {
            return
        }

        // Any start, manual or automatic, clears the countdown, so later fast readings reach
        // startRoute directly.
        preventAutoRouteStart = 0

        // Check if travel was previous paused
        if (currentTravelId != null) {
            // This acts only from PAUSED. From NONE with a restored id, the call changes nothing.
            continueRoute()
            return
        }

        // Multiple call prevent
        synchronized(this) {
            if (startingRoute) {
                return
            }
            startingRoute = true
        }

        // Register the create travel KPI event
        KpiActionInteractor.registerEvent(KpiActionType.KPI_ACTION_CREATE_TRAVEL)

        // Register a travel
        routeRepository.openTravel(
            {
                Timber.i("[LocationInteractor::startRoute@success]: Travel ID = $it")

                // The id returned by routeRepository also keys the travel in travelRepository, so
                // later points and totals use it.
                currentTravelId = it
                travelRepository.openTravel(it)

                // Set the current route status
                routeStatus = RouteStatus.ONROUTE

                synchronized(this@LocationInteractor) {
                    startingRoute = false
                }

                // Check if there is an automatic pause
                checkForPauseRoute()

                // Notify listener
                listener?.onStartRoute()
            },
            { code: Int, error: String ->
                Timber.i("[LocationInteractor::startRoute@error]: Code = $code; Error = $error")

                synchronized(this@LocationInteractor) {
                    startingRoute = false
                }

                // ERROR_NOT_REACHABLE is reported apart from all other failure codes. stopRoute
                // and the point senders use the same split.
                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener?.onNotReachable()
                }
                else {
                    listener?.onError(error)
                }
            }
        )
    }


// FINISH ------------------------------------------------------------------------------------------------------------

    private fun createLocationByPoint(point: TravelPoint): Location {
        // Only latitude and longitude are set, so distanceTo measures the plain distance between
        // two stored points.
        val location = Location("")
        location.latitude = point.latitude
        location.longitude = point.longitude

        return location
    }

    /**
     * Returns the distance in metres, the duration and the average speed. Distance adds each
     * point's distance to its successor: for A, B, C it is A→B plus B→C. Duration is the last time
     * minus the first, or 0 with fewer than two points. Speed is the sum divided by the count, so
     * an empty list gives NaN.
     */
    private fun calculateDistanceAndDuration(points: List<TravelPoint>): Triple<Double, Int, Float> {
        val duration = if (points.size >= 2) {
            points.last().time - points.first().time
        } else {
            0
        }

        var distanceToLastTarget = 0.0

        var index = 0
        var sumSpeed = 0.0f
        for (point in points) {
            // index is raised first, so points[index] is the point after the current one.
            index++

            if (point != points.last()) {
                val location = createLocationByPoint(point)
                val lastLocation = createLocationByPoint(points[index])
                val distance = lastLocation.distanceTo(location)

                distanceToLastTarget += distance

            }

            sumSpeed += point.speed
        }

        val avgSpeed = sumSpeed / points.size

        Timber.i("[LocationInteractor::calculateDistanceAndDuration]: Duration = " + duration + "; Distance = " + distanceToLastTarget)


        return Triple(distanceToLastTarget, duration, avgSpeed)
    }

    /**
     * Closes the current travel with totals computed from all its stored points, then uploads the
     * remaining READY points and builds the preview.
     */
    fun stopRoute() {
        Timber.i("[LocationInteractor::stopRoute]")

        // Without a current travel, the call does nothing and no listener is notified.
        if (currentTravelId != null) {

            // Multiple call prevent
            synchronized(this) {
                if (stoppingRoute) {
                    return
                }
                stoppingRoute = true
            }

            travelRepository.getAllPointsByTravelId(currentTravelId!!) { points ->

                val totals = calculateDistanceAndDuration(points)

                // Analytics event
                if (totals.first.toInt() > 1000) {
                    MixPanelAnalyticsService.track(MixPanelAnalyticsService.AnalyticsEventType.ACTION_TRAVEL.value)
                }

                // Distance and average speed are cut to whole numbers by toInt before closing.
                routeRepository.closeTravel(currentTravelId!!, totals.second, totals.first.toInt(), totals.third.toInt(), { travel ->

                    Timber.i("[LocationInteractor::stopRoute@success]: Travel ID = " + travel.id)

                    // Cached so the send callback below can read the closed travel's id.
                    RouteInteractor.Cache.travel = travel

                    // The steps after this call run right away, without waiting for the listener.
                    // The upload works from the point list fetched inside forceSendPoints.
                    forceSendPoints(
                        object : CheckPointsListener {
                            override fun onPointsSent() {
                                Timber.i("[LocationInteractor::stopRoute]")

                                // Restores the three-reading delay before the next automatic
                                // start.
                                preventAutoRouteStart = 3

                                val allTravelPoints = travelRepository.getAllPointsByTravelId(RouteInteractor.Cache.travel!!.id)

                                // Sampling example: 50 points give step ceil(2.5) = 3 and take
                                // indices 3, 6, …, 48, which is 16 points. 10 points give step 1
                                // from index 1, which is 9 points. Index 0 is never taken, and
                                // fewer than 3 points give no preview.
                                if (allTravelPoints.size >= 3) {
                                    val step: Double = ceil((allTravelPoints.size.toFloat() / 20).toDouble())   //Por defecto se envian 20 puntos para la previsualización de la ruta...
                                    var current: Double = if (allTravelPoints.size >= 20) step else 1.0
                                    var index = 0

                                    val previewPoints = mutableListOf<TravelPoint>()

                                    for (point in allTravelPoints) {
                                        if (index++ == current.toInt()) {
                                            previewPoints.add(point)

                                            current += step
                                        }
                                    }

                                    // The preview's result and error are ignored.
                                    routeRepository.generatePreview(
                                        RouteInteractor.Cache.travel!!.id, previewPoints,
                                        { },
                                        { _, _ -> }
                                    )
                                }

                                // The stored travel is removed only after every block was sent. On
                                // failure it stays, and its points go back to READY.
                                travelRepository.removeTravel(travel.id)

                                // Analytics event
                                MixPanelAnalyticsService.trackFinishRouteSession()
                            }

                            override fun onError(message: String) {
                                listener?.onError(message)
                            }

                            // forceSendPoints never calls this, since it has no minimum.
                            override fun onNoEnoughPoints() {
                            }

                            override fun onNotReachable() {
                                listener?.onNotReachable()
                            }
                        }
                    )

                    // The travel stops being current even while its upload is still pending.
                    currentTravelId = null

                    synchronized(this@LocationInteractor) {
                        stoppingRoute = false
                    }

                    routeStatus = RouteStatus.NONE

                    listener?.onStopRoute()
                },
                { code: Int, error: String ->
                    Timber.i("[LocationInteractor::stopRoute@error]: Code = $code; Error = $error")

                    // After a failed close, currentTravelId stays set, so stopRoute can be called
                    // again.
                    synchronized(this@LocationInteractor) {
                        stoppingRoute = false
                    }

                    if (code == Constant.ERROR_NOT_REACHABLE) {
                        listener?.onNotReachable()
                    }
                    else {
                        listener?.onError(error)
                    }
                })
            }

        }

    }


// CHANGE ROUTE STATUS -----------------------------------------------------------------------------------------------

    fun pauseRoute(force: Boolean = false) {
        Timber.i("[LocationInteractor::pauseRoute]")
        if (force) {
            routeStatus = RouteStatus.PAUSED
            listener?.onPauseRoute()
        }
        else {
            if (isOnRoute) {
                // Set the current route status
                routeStatus = RouteStatus.PAUSED

                listener?.onPauseRoute()
            }
        }

    }

    fun continueRoute() {
        Timber.i("[LocationInteractor::continueRoute]")
        // Only PAUSED resumes. The timer is re-armed so the route pauses again if no readings
        // follow.
        if (isPaused) {
            // Set the current route status
            routeStatus = RouteStatus.ONROUTE

            listener?.onContinueRoute()

            // Check if there is an automatic pause
            checkForPauseRoute()
        }
    }

    /**
     * Example with the counter at 3: the first three readings at or above
     * LOCATIONSERVICE_UPDATE_SPEED only count it down and return before the timer is touched. The
     * fourth calls startRoute. Slower readings skip the start but still re-arm the timer.
     */
    fun checkRouteStatus(speed: Float) {
        if (speed >= Constant.LOCATIONSERVICE_UPDATE_SPEED) {
            Timber.i("[LocationInteractor::checkRouteStatus]: $speed")

            Timber.i("LocationInteractor::checkRouteStatus]: Intentos ${preventAutoRouteStart}")
            if (preventAutoRouteStart > 0) {
                preventAutoRouteStart -= 1
                return
            }

            // If the speed surpasses a defined threshold and we are not on a route, start the route
            startRoute()
        }

        // Check for automatic pause
        checkForPauseRoute()

    }

    /**
     * Every call cancels the pending pause and schedules a new one 10 s later, so the pause fires
     * only after 10 s with no call here. The task runs on the Timer's own thread, so pauseRoute
     * and onPauseRoute are called from that thread.
     */
    @Synchronized
    private fun checkForPauseRoute() {
        Timber.i("[LocationInteractor::checkForPauseRoute]")

        try {
            timerCheck.cancel()
            timerCheck.purge()
        }
        catch (e: IllegalStateException) {
            Timber.i("[LocationInteractor::checkForPauseRoute]: timer is already cancelled/stopped.")
        }

        timerCheck = Timer()
        timerCheck.schedule(
            object : TimerTask() {
                override fun run() {
                    // Pause route
                    if (!isStopped && !isPaused) {
                        // The status is read when the task fires, not when it was scheduled, so a
                        // stop or pause in between cancels its effect.
                        pauseRoute()
                    }
                }
            },
            10000L   // Automatic pause after 10 seconds
        )
    }


// POINTS ------------------------------------------------------------------------------------------------------------

    fun locationChanged(speed: Float, latitude: Double, longitude: Double) {
        // Check the route status to automatically start or pause
        checkRouteStatus(speed)

        // Store the point
        if (isOnRoute && currentTravelId != null) {

            // A point is stored only with a travel id and status ONROUTE. Readings while paused or
            // before openTravel answers are not stored.
            travelRepository.addPoint(currentTravelId!!, speed, latitude, longitude, lastForces)

            // Analytics event
            MixPanelAnalyticsService.trackBeginRouteSession()
        }
    }

    fun forcesChanged(x: Double, y: Double, z: Double) {
        // Outside ONROUTE the values are dropped, so points keep the last forces seen while
        // recording.
        if (isOnRoute) {
            lastForces[0] = x
            lastForces[1] = y
            lastForces[2] = z
        }
    }

    /**
     * Sends READY points only when periodic sending is on and at least TRAVEL_CHECKPOINTS of them
     * exist. Otherwise it answers onNoEnoughPoints. For example, with a threshold of 50 and 49
     * ready points, nothing is sent.
     */
    @Synchronized
    fun checkPoints(listener: CheckPointsListener?) {
        Timber.i("[LocationInteractor::checkPoints]")

        val points = travelRepository.getAllPointsByStatus(TravelPointStatus.READY)

        if (Constant.TRAVEL_CHECKPOINTS != -1 && points.size >= Constant.TRAVEL_CHECKPOINTS) {
            sendPoints(
                points,
                { listener?.onPointsSent() },
                { code, error -> if (code == Constant.ERROR_NOT_REACHABLE) listener?.onNotReachable() else listener?.onError(error) }
            )
        }
        else {
            listener?.onNoEnoughPoints()
        }
    }

    /**
     * Sends all READY points whatever their count. With none ready, sendPoints still builds and
     * sends one empty block.
     */
    @Synchronized
    fun forceSendPoints(listener: CheckPointsListener?) {
        val points = travelRepository.getAllPointsByStatus(TravelPointStatus.READY)


        sendPoints(
            points,
            { listener?.onPointsSent() },
            { code, error -> if (code == Constant.ERROR_NOT_REACHABLE) listener?.onNotReachable() else listener?.onError(error) }
        )
    }

    /**
     * Splits points into consecutive blocks of blockSize. Example with blockSize 50 and 120
     * points: totalBlocks = 120 / 50 + 1 = 3, filled with 50, 50 and 20 points.
     */
    private fun sendPoints(points: List<TravelPoint>, pointsSent : () -> Unit, pointsError : (code: Int, error: String) -> Unit) {
        Timber.i("[LocationInteractor::sendPoints]: ${points.size}")

        // With TRAVEL_CHECKPOINTS at -1 (periodic sending off) every point goes in a single block.
        val blockSize = if (Constant.TRAVEL_CHECKPOINTS == -1) Int.MAX_VALUE else Constant.TRAVEL_CHECKPOINTS

        val totalBlocks = (points.size / blockSize) + 1

        // Initialize block list with one empty list per block
        val blocks: ArrayList<ArrayList<TravelPoint>> = arrayListOf()
        for (i in 1..totalBlocks) {
            blocks.add(arrayListOf())
        }

        // Assign points to each block
        var block = 0
        for (point in points) {
            // The next block starts only when the current one is full. totalBlocks is at least the
            // number of blocks needed, so block never passes the last index.
            if (blocks[block].size >= blockSize) {
                Timber.i("[LocationInteractor::sendPoints]: Block $block with ${blocks[block].size} points")
                block++
            }
            blocks[block].add(point)
        }

        Timber.i("[LocationInteractor::sendPoints]: Block $block with ${blocks[block].size} points")

        internalSendPoints(blocks, 0, pointsSent = pointsSent, pointsError = pointsError)
    }

    /**
     * The next call is made from the success callback, one level per block. blocks must hold at
     * least one list, which sendPoints ensures.
     */
    private fun internalSendPoints(blocks: List<List<TravelPoint>>, currentBlock: Int, pointsSent : () -> Unit, pointsError : (code: Int, error: String) -> Unit) {
        Timber.i("[LocationInteractor::internalSendPoints]: Current Block = $currentBlock")

        // Blocks are sent one after another, each only after the previous one succeeds. On a
        // failed block nothing further is sent, and pointsError is called instead of pointsSent.
        sendBlock(blocks[currentBlock], success = {
            val nextBlock = currentBlock + 1

            if (nextBlock < blocks.size) {
                internalSendPoints(blocks, nextBlock, pointsSent, pointsError)
            }
            else {
                pointsSent()
            }
        }, error = { code, error ->
            pointsError(code, error)
        })
    }

    /**
     * Points are marked SENDING before the request so they are no longer READY while it is open.
     * On success they become SENT; on failure they go back to READY, so the next send retries
     * them.
     */
    private fun sendBlock(points: List<TravelPoint>, success : () -> Unit, error : (code: Int, error: String) -> Unit) {
        Timber.i("[LocationInteractor::sendBlock]: Points = ${points.size}")

        // The copy is what gets sent and marked in the callbacks, so later changes to the caller's
        // list do not change which points are updated.
        val safePoints = ArrayList(points)

        travelRepository.updatePointsStatus(points, TravelPointStatus.SENDING)

        routeRepository.sendPoints(safePoints,
            {
                Timber.i("[LocationInteractor::sendBlock]: Success")
                travelRepository.updatePointsStatus(safePoints, TravelPointStatus.SENT)

                success()
            },
            { code: Int, msg: String ->
                Timber.e("[LocationInteractor::sendBlock]: Code = $code; Error = $msg")

                travelRepository.updatePointsStatus(safePoints, TravelPointStatus.READY)
                error(code, msg)
            })
    }

// BD ----------------------------------------------------------------------------------------------------------------

    fun resetPoints() {
        travelRepository.resetPoints()
    }
    /**
     * Restores currentTravelId from a travel still held by travelRepository and returns whether
     * one exists. routeStatus is left unchanged.
     */
    fun checkCreatedRoute(): Boolean {
        val travel = travelRepository.getCurrentTravel()

        if (travel != null) {
            currentTravelId = travel.id
            return true
        }

        return false
    }
// LISTENER ----------------------------------------------------------------------------------------------------------

    interface GenericListener {
        fun onError(message: String)
        fun onNotReachable()
    }

    /**
     * Each callback comes after the status change has taken effect. onPauseRoute can arrive on the
     * pause timer's thread.
     */
    interface LocationListener : GenericListener {
        fun onStartRoute()
        fun onStopRoute()
        fun onPauseRoute()
        fun onContinueRoute()
    }

    /**
     * onNoEnoughPoints comes only from checkPoints. onPointsSent comes after the last block
     * succeeded.
     */
    interface CheckPointsListener : GenericListener {
        fun onPointsSent()
        fun onNoEnoughPoints()
    }

    interface CloseTravelListener : GenericListener {
        fun onTravelClosed()
        fun onNoTravelFound()
    }
}
