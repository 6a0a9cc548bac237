/*
 * Runs the accident alert flow. onAccident stores the cached user and listeners in the shared
 * Instance object and starts a one-second countdown; when it reaches zero, onCountdown sends an
 * alert message and then uploads the processor's recorded points. Points go up one request at a
 * time, first the pointsBefore list through sendWait and then the pointsAfter list through
 * sendAvg, each request started from the previous one's success callback. onFalsePositive skips
 * the alert message and uploads the same points with status possible. Listeners hear every
 * outcome, and only a full success calls reset.
 */
package com.drareza.model.interactor

import com.drareza.Constant
import com.drareza.libects.ECTSPoint
import com.drareza.libects.ECTSProcessor
import com.drareza.model.entity.User
import com.drareza.model.repository.IEctsRepository
import com.drareza.util.Secure
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import timber.log.Timber

/**
 * Every instance shares the state in Instance, while the deviceId given here is the one
 * onCountdown and onFalsePositive send with.
 */
class AccidentInteractor constructor(private val deviceId: String,
                                     private val ectsRepository: IEctsRepository) {

    /**
     * A Kotlin object, so these fields are one set of state for the whole process, written by
     * caller threads and by the Timer thread that runs countdownTick.
     */
    object Instance {
        var user: User? = null

        /**
         * Set true by onAccident and back to false only by reset, which runs after a successful
         * upload; an error leaves it true.
         */
        var isOnAccident = false

        /**
         * Seconds left before the alert goes out; countdownTick lowers it by one each second.
         */
        var countdown: Int = Constant.ECTS_COUNTDOWN

        /**
         * Replaced with a new Timer on each run, because a cancelled java.util.Timer cannot
         * schedule tasks again.
         */
        var timer = Timer()

        var countdownListener: CountdownListener? = null

        var accidentCompleteListener: AccidentCompleteListener? = null

    }


    /**
     * Repository errors arrive here: onNotReachable for Constant.ERROR_NOT_REACHABLE, and
     * onMessageError with the code and text for every other code.
     */
    interface GenericListener {
        fun onMessageError(code: Int, message: String)
        fun onNotReachable()
    }

    interface SendMessageListener: GenericListener {
        fun onMessageSent()
    }

    interface AccidentCompleteListener: GenericListener {
        fun onPossibleAccidentSent()
        fun onAccidentSent()
    }

    interface CountdownListener {
        fun onCountdownStep(countdown: Int)
    }

    init {
        Timber.i("[AccidentInteractor::init]: isOnAccident = ${Instance.isOnAccident}")
    }

    /**
     * Returns to the idle state; Instance.user, the listeners and the timer are left as they are.
     */
    fun reset() {
        Instance.isOnAccident = false
        Instance.countdown = Constant.ECTS_COUNTDOWN

        Timber.i("[AccidentInteractor::reset]: isOnAccident = ${Instance.isOnAccident}")
    }


    /**
     * Posts the alert message with the user's position and maps the repository result onto the
     * listener.
     */
    private fun sendMessage(messageId: String, deviceId: String, user: User,
                            listener: SendMessageListener?) {
        Timber.i("[AccidentInteractor::sendMessage]")

        // Seconds since the epoch, not milliseconds.
        val time = System.currentTimeMillis() / 1000

        // A user without a group sends to the fixed chat id "6246".
        val groupId: String = if (user.group == null) {
            "6246"
        } else {
            user.group!!.id.toString()
        }

        // For example, latitude 40.4 and longitude -3.7 give the text 40.4|-3.7.
        val location = "${user.latitude}|${user.longitude}"

        ectsRepository.sendMessage(messageId, deviceId,
            chatId = groupId,
            time = time,
            type = Constant.ACCIDENT_AUTO,
            text = location,
            latitude = user.latitude,
            longitude = user.longitude,
            successListener = { result ->
                Timber.i("[AccidentInteractor::sendMessage]: Result = $result")

                listener?.onMessageSent()
            },
            errorListener = { code, error ->
                Timber.i("[AccidentInteractor::sendMessage]: Code = $code; Error = $error")

                if (code == Constant.ERROR_NOT_REACHABLE) {
                    listener?.onNotReachable()
                } else {
                    listener?.onMessageError(code, error)
                }
            })
    }

    /**
     * Random is seeded with the time, so the same second and device always give the same input
     * string and therefore the same id.
     */
    private fun generateMessageId(time: Long, deviceId: String): String {
        return Secure.md5("$time${Random(time).nextInt()}$deviceId")
    }

    /**
     * Uploads the points with status possible and an empty message id, with no alert message sent
     * first.
     */
    fun falsePositive(deviceId: String, user: User, listener: AccidentCompleteListener?) {
        Timber.i("[AccidentInteractor::possibleAccident]")

        // Starts the chain with ectsId 0; on success the processor is reset before the listener is
        // told, and this interactor is reset after.
        sendWait(user, true, ECTSProcessor.getInstance().pointsBefore, "", 0, {
            ECTSProcessor.getInstance().reset()

            listener?.onPossibleAccidentSent()

            reset()
        }, { code, message ->
            ECTSProcessor.getInstance().reset()
            listener?.onMessageError(code, message)
        })
    }

    fun accident(deviceId: String, user: User, listener: AccidentCompleteListener?) {
        Timber.i("[AccidentInteractor::accident]")

        // The id comes from this second's timestamp and goes on the message and on every uploaded
        // point, tying the points to it.
        val time = System.currentTimeMillis() / 1000
        val messageId = generateMessageId(time, deviceId)

        // The point upload starts once the alert message has gone out, so a message that fails
        // reaches the caller as an error instead of onAccidentSent.
        sendMessage(messageId, deviceId, user, object : SendMessageListener {
            override fun onMessageSent() {
                sendWait(user, false, ECTSProcessor.getInstance().pointsBefore, messageId, 0, {
                    ECTSProcessor.getInstance().reset()

                    listener?.onAccidentSent()

                    reset()
                }, { code, message ->
                    ECTSProcessor.getInstance().reset()
                    listener?.onMessageError(code, message)
                })
            }

            // ECTSProcessor is reset on every outcome, success or failure, before the listener is
            // called.
            override fun onMessageError(code: Int, message: String) {
                ECTSProcessor.getInstance().reset()
                listener?.onMessageError(code, message)
            }

            override fun onNotReachable() {
                ECTSProcessor.getInstance().reset()
                listener?.onNotReachable()
            }
        })
    }

    /**
     * Sends the first point, and its success callback removes that point and calls sendWait again
     * with the id the server returned, so every later point carries that id. Once a removal
     * empties the list, it moves on to pointsAfter through sendAvg. For example, three
     * before-points make three requests here, then sendAvg's requests follow.
     */
    private fun sendWait(user: User, isFalsePositive: Boolean,  points: MutableList<ECTSPoint>?,
            messageId: String, ectsId: Int?, successListener: (ectsId: Int) -> Unit,
            errorListener: (code: Int, message: String) -> Unit) {
        Timber.i("[AccidentInteractor::sendWait] ${ECTSProcessor.getInstance().gMaxForce}")

        // An empty or null list ends the upload at once with id 0, so pointsAfter is not sent on
        // this path.
        if (points == null || points.isEmpty()) {
            Timber.i("[AccidentInteractor::sendWait]: No points")
            successListener.invoke(0)
        } else {
            Timber.i("[AccidentInteractor::sendWait]: " + "${points.size}")

            // Every request carries the processor's current gMaxForce and dataSpeedAvg plus the
            // user's position; only force, speed and mode come from the point itself.
            val point: ECTSPoint = points[0]
            val ectsProcessor = ECTSProcessor.getInstance()

            ectsRepository.sendPoint(
                id = ectsId,
                gMaxForce = ectsProcessor.gMaxForce,
                speedAvg = ectsProcessor.dataSpeedAvg,
                status = if (isFalsePositive) { "possible" } else { "accident" },
                latitude = user.latitude,
                longitude = user.longitude,
                forceX = point.forceX,
                forceY = point.forceY,
                forceZ = point.forceZ,
                speed = point.speed,
                mode = point.mode,
                messageId = messageId,
                successListener = { ectsId ->
                    Timber.i("[AccidentInteractor::sendWait]: Success: " + "${points.size}")

                    if (points.size > 0) {
                        // Remove the first element
                        points.removeAt(0)

                        if (points.isEmpty()) {
                            Timber.i("[AccidentInteractor::sendWait]: No more points, AVG")

                            val pointsAfter = ectsProcessor.pointsAfter
                            // The ectsId returned for the last before-point is passed on, so the
                            // after-points carry that same id.
                            sendAvg(user, isFalsePositive, pointsAfter, messageId, ectsId,
                                successListener, errorListener)
                        } else {
                            Timber.i("[AccidentInteractor::sendWait]: More points, continue")

                            sendWait(user, isFalsePositive, points, messageId, ectsId, successListener, errorListener)
                        }
                    } else {
                        // Records a non-fatal report with the user id, then ends the chain with id
                        // 0.
                        FirebaseCrashlytics.getInstance().recordException(Throwable("El listado de puntos " +
                                "está vacío antes de completar el envío de puntos (wait): ID ${user.id}"))

                        successListener.invoke(0)
                    }
                },
                errorListener = { code, message ->
                    errorListener.invoke(code, message)
                })
        }
    }

    /**
     * The same one-at-a-time chain as sendWait, but over pointsAfter; its final success hands the
     * last returned ectsId to successListener, and an empty list succeeds with 0.
     */
    private fun sendAvg(user: User, isFalsePositive: Boolean, points: MutableList<ECTSPoint>?,
            messageId: String, ectsId: Int?, successListener: (ectsId: Int) -> Unit,
            errorListener: (code: Int, message: String) -> Unit) {

        if (points == null || points.isEmpty()) {
            Timber.i("[AccidentInteractor::sendAvg]: No points")
            successListener.invoke(0)
        } else {
            Timber.i("[AccidentInteractor::sendAvg]")

            val point: ECTSPoint = points[0]
            val ectsProcessor = ECTSProcessor.getInstance()

            ectsRepository.sendPoint(
                id = ectsId,
                gMaxForce = ectsProcessor.gMaxForce,
                speedAvg = ectsProcessor.dataSpeedAvg,
                status = if (isFalsePositive) { "possible" } else { "accident" },
                latitude = user.latitude,
                longitude = user.longitude,
                forceX = point.forceX,
                forceY = point.forceY,
                forceZ = point.forceZ,
                speed = point.speed,
                mode = point.mode,
                messageId = messageId,
                successListener = { ectsId ->
                    Timber.i("[AccidentInteractor::sendAvg]: Success")

                    if (points.size > 0) {
                        // Remove the first element
                        points.removeAt(0)

                        if (points.isEmpty()) {
                            Timber.i("[AccidentInteractor::sendAvg]: No more points. Finished")

                            successListener.invoke(ectsId)
                        } else {
                            Timber.i("[AccidentInteractor::sendAvg]: More points, continue")

                            sendAvg(user, isFalsePositive, points, messageId, ectsId, successListener,
                                errorListener)
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Throwable("El listado de puntos " +
                                "está vacío antes de completar el envío de puntos (avg): ID ${user.id}"))

                        successListener.invoke(0)
                    }
                },
                errorListener = { code, message ->
                    errorListener.invoke(code, message)
                })
        }
    }

    /**
     * Needs a cached user, since onCountdown later unwraps Instance.user with !!.
     */
    fun onAccident(countdownListener: CountdownListener, completeListener: AccidentCompleteListener?) {
        Timber.i("[AccidentInteractor::onAccident]: User = ${UserInteractor.Cache.getUser()}")

        Instance.user = UserInteractor.Cache.getUser()
        Instance.countdownListener = countdownListener
        Instance.accidentCompleteListener = completeListener

        Instance.isOnAccident = true
        // A new countdown starts in full, even when an earlier accident failed to send and left
        // the countdown at 0.
        Instance.countdown = Constant.ECTS_COUNTDOWN
        Timber.i("[AccidentInteractor::onAccident]: isOnAccident = ${Instance.isOnAccident}")

        // The first tick comes one second after this call.
        runCountdownTimer()
    }

    /**
     * Sends the false-positive upload at once and leaves the countdown timer as it is; a null
     * cached user throws at the !! below.
     */
    fun onFalsePositive(completeListener: AccidentCompleteListener?) {
        Timber.i("[AccidentInteractor::onFalsePositive]: User = ${UserInteractor.Cache.getUser()}")

        Instance.user = UserInteractor.Cache.getUser()

        Instance.accidentCompleteListener = completeListener

        falsePositive(deviceId, Instance.user!!, Instance.accidentCompleteListener)
    }

    /**
     * Runs on the Timer thread, so onCountdownStep and the whole send path run off the caller's
     * thread. Starting at 3, the ticks report 2, 1 and 0 one second apart, and the 0 tick sends
     * the accident.
     */
    private fun countdownTick() {
        Timber.i("[EctsInteractor::countdownTick]: " + Instance.countdown)

        Instance.countdown--

        Instance.countdownListener?.onCountdownStep(Instance.countdown)

        // Uses == 0, so the countdown must start above 0; onAccident starts it in full.
        if (Instance.countdown == 0) {
            onCountdown(false)
        }
    }

    /**
     * Cancels any running countdown first, so calling onAccident twice leaves one timer ticking,
     * not two.
     */
    private fun runCountdownTimer() {
        Timber.i("[EctsInteractor::runCountdownTimer]")
        stopCountdownTimer()

        Instance.timer = Timer()
        Instance.timer.schedule(object : TimerTask() {
            override fun run() {
                countdownTick()
            }
        }, 1000, 1000)
    }

    /**
     * Also called from inside a timer task through onCountdown; cancelling there lets the running
     * task finish and stops later ticks.
     */
    private fun stopCountdownTimer() {
        Timber.i("[EctsInteractor::stopCountdownTimer]")
        try {
            Instance.timer.cancel()
            Instance.timer.purge()
        } catch (e: IllegalStateException) {
            Timber.i("[EctsInteractor::runCountdownTimer]: timer is already cancelled/stopped.")
        }
    }

    /**
     * Stops the countdown, then sends either the accident or the false positive for the stored
     * user and listener; because it is public, a caller can end the countdown early this way.
     */
    fun onCountdown(isFalsePositive: Boolean) {
        Timber.i("[EctsInteractor::onCountdown]")

        stopCountdownTimer()

        if (!isFalsePositive) {
            accident(deviceId, Instance.user!!, Instance.accidentCompleteListener)
        } else {
            falsePositive(deviceId, Instance.user!!, Instance.accidentCompleteListener)
        }
    }
}
